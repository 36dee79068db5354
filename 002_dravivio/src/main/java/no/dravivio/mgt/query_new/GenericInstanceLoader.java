package no.dravivio.mgt.query_new;

import no.dravivio.common.AxxIterator;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.query.QueryPath;

/**
 * An instance loader whose source is what the NE has: the rows the resource reads for the class,
 * selected by the query.
 */
public class GenericInstanceLoader extends AbstractInstanceLoader {

    protected MOIDList readSource(QueryPath qp) {
        return isFeaturesOk() ? readFromNE(getClassName(), qp) : new MOIDList();
    }

    /**
     * The MBeans of the class the NE has (the rows of its table, found by its first column: the
     * class's mapping oid names an "...Entry").
     */
    protected MOIDList readFromNE(String cn, QueryPath qp) {
        MOIDList result = new MOIDList();
        AxxIterator iter = getManagedResource().getIterator(cn, getNeQueryContext(), createWhereStatement(qp),
                new String[0]);
        try {
            while (iter.hasNext()) {
                Object[] rows = iter.next_n(25);
                for (int i = 0; i < rows.length; i++) {
                    result.add(((MoAttributeList) rows[i]).getMOID());
                }
            }
        } finally {
            iter.close();
        }
        return result;
    }

    /**
     * The context (object id prefix) of the class on the NE, or null.
     */
    protected String getNeQueryContext() {
        return null;
    }
}
