package no.dravivio.im.common.fabric;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.expr.IWhere;

/**
 * Queries the entities of one type.
 */
public interface IQuery {

    /**
     * @param type the entity type
     * @param select the attributes wanted, or null for the type's default columns
     * @param where the constraint, an AttributeList or another IWhere
     * @return an iterator of AttributeLists (or MoAttributeLists), one per entity
     */
    AxxIterator query(int type, String[] select, IWhere where);
}
