package no.dravivio.im.AXXEDGE.es;

/**
 * Declares no members, so it adds nothing beyond its type name.
 */
public class EthernetServicesSynchLoader {
}
