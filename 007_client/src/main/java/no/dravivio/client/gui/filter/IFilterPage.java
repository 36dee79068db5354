package no.dravivio.client.gui.filter;

import java.util.Map;

/**
 * A page of a filter window. Its values are the filter: a map from field name to the list of
 * chosen values (with operators and connectives between them).
 */
public interface IFilterPage {

    void setValues(Map values);

    Map getValues();

    /**
     * The field selected on the page, or null.
     */
    Object getSelectedId();

    /**
     * Offers these values for the selected field; null offers none.
     */
    void setPossibleValues(String[] values);
}
