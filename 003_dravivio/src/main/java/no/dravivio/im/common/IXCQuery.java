package no.dravivio.im.common;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.expr.IWhere;

/**
 * Query interface of the cross-connection fabric of older NE types.
 */
public interface IXCQuery {

    /**
     * @param select the attributes wanted
     * @param where the conditions (e.g. an AttributeList with XcType and A)
     * @return an iterator of AttributeLists, one per cross-connection
     */
    AxxIterator query(String[] select, IWhere where);
}
