package no.dravivio.mgt.rule.inf;

import no.dravivio.mgt.MOID;

/**
 * What a business rule is evaluated in: the contexts (e.g. the rows of a table or the objects of
 * a form) and the values and MOIDs they stand for.
 */
public interface IContextProvider {

    /**
     * @return the context ids, or null
     */
    Object[] getContexts();

    /**
     * @return the value of the attribute in the context
     */
    Object getValue(Object contextId, String attributeName);

    /**
     * @return the MOID the context stands for, or null
     */
    MOID getMOID(Object contextId);
}
