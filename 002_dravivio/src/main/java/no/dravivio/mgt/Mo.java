package no.dravivio.mgt;

/**
 * A managed object: the interface every MBean (and each MBean interface) has.
 */
public interface Mo {

    MOID getId();
}
