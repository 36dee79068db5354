package no.dravivio.bs.esc;

import java.util.Map;

/**
 * A per-UNI table attribute of the Ethernet service model (e.g. the CE-VLAN ID to EVC mapping):
 * its rows for the current UNI, all rows by UNI, and its check.
 */
public interface ESAttribute {

    /**
     * @return the rows of the current UNI (an AxxIterator of AttributeLists)
     */
    Object getValue();

    /**
     * @return the rows by UNI: UNI MOID to a map of row MOID to row (AttributeList)
     */
    Map getAddMap();

    /**
     * Checks the rows of every UNI; an error text goes to the model.
     *
     * @return true if they are valid
     */
    boolean validate();
}
