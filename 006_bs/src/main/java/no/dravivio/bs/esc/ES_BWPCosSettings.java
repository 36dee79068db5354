package no.dravivio.bs.esc;

/**
 * The bandwidth profiles per class of service of the UNIs of an Ethernet service.
 */
public interface ES_BWPCosSettings extends ESAttribute {
}
