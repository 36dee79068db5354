package no.dravivio.bs.esc;

import java.util.Map;

/**
 * The UNIs selected for an Ethernet service, one row each, with the settings of the UNI in the
 * service (target rate limitation, profiles).
 */
public interface UNISelectionTable {

    /**
     * @return the rows (an AxxIterator of AttributeLists)
     */
    Object getValue();

    /**
     * @return the selected rows: row MOID to row (AttributeList)
     */
    Map getAddMap();

    /**
     * Checks the selection (UNI page); an error text goes to the model.
     *
     * @return true if it is valid
     */
    boolean validateForUNI();

    /**
     * Checks the bandwidth profiles of the selection (bandwidth page).
     *
     * @return true if they are valid
     */
    boolean validateForBWP();
}
