package no.dravivio.bs.esc;

/**
 * A model value kept per UNI of an Ethernet service (the current UNI's value is the attribute
 * value).
 */
public interface UNIContextAttribute {

    /**
     * @param uni the UNI (MOID)
     * @return the value of that UNI, null if it has none
     */
    Object getValue(Object uni);
}
