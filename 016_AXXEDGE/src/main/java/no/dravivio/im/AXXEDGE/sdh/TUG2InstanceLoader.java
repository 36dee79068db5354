/*
 * Builds the list of TUG2 identifiers for one resource, either from the network element or from
 * the stored database. readFromNE walks every TUG3 row, keeps those whose Structure equals the
 * TU12 value, and derives seven TUG2 ids from each TUG3 index. readFromDB finds the stored objects
 * of the requested class and, when the query yields an index filter, keeps only those whose index
 * begins with that filter.
 */
package no.dravivio.im.AXXEDGE.sdh;

import java.util.Iterator;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.expr.IWhere;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.ManagedResourceWhere;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query_new.GenericInstanceLoader;

/**
 * Implementation of query of TUG objects. We just use a query on TU12Structure
 * to load
 * the correct TUG2s, if specified. Else it will load
 * everything pr. TUG.
 * 
 */
public class TUG2InstanceLoader extends GenericInstanceLoader {
    private static final String CN_TUG3 = "no.dravivio.im.AXXEDGE.sdh.TUG3";

    private static final String CN_TUG2 = "no.dravivio.im.AXXEDGE.sdh.TUG2";

    private static final String CID_TUG2 = "tug2";

    /**
     * Structure value of a TUG3 that carries TUG2s; any other value adds nothing for that TUG3.
     */
    private static final int EV_TUG_STRUCTURE__TU12 = 3;

    protected MOIDList readFromNE(String cn, QueryPath qp) {
        IWhere where = null;
        if (qp != null)
            where = createWhereStatement(qp);
        MOIDList rc = new MOIDList();
        // With a null query path the where clause stays null, so every TUG3 row is iterated.
        AxxIterator iter = getManagedResource().getIterator(CN_TUG3,
                null, where, null);
        while (iter.hasNext()) {
            // Rows arrive in batches of up to 25, each a MoAttributeList holding the TUG3 MOID.
            Object[] next_n = iter.next_n(25);
            for (int i = 0; i < next_n.length; i++) {
                MOID tug3 = ((MoAttributeList) next_n[i]).getMOID();
                Integer struct = (Integer) getManagedResource().getAttribute(
                        tug3, "Structure");
                // only TUG3s with TU12 structure carry TUG2s
                if (struct != null
                        && struct.intValue() == EV_TUG_STRUCTURE__TU12) {
                    String baseIdx = MOIDUtil.getIndexPart(tug3);
                    // Drops the last three characters, then appends 1 to 7 and ".0"; for example,
                    // index "ab.0.0" becomes "ab." and yields "ab.1.0" through "ab.7.0".
                    baseIdx = baseIdx.substring(0, baseIdx.length() - 3);
                    for (int j = 1; j <= 7; j++) {
                        String tug2idx = baseIdx + j + ".0";
                        rc.add(new MOID(CN_TUG2, CID_TUG2 + ":" + tug2idx,
                                getRID()));
                    }
                }
            }
        }
        iter.close();
        return rc;
    }

    protected MOIDList readFromDB(String cn, QueryPath qp) {
        MOIDList rc = new MOIDList();
        String moid_filter = null;
        if (qp != null) {
            ManagedResourceWhere where = (ManagedResourceWhere) createWhereStatement(qp);
            if (where != null)
                moid_filter = where.getIndexFilter();
        }

        MOID search = new MOID(cn, null, getRID());
        MOIDList result = getMBeanContainerDB().find(search, qp);
        if (moid_filter != null) {
            // Cuts the filter at its first ".0", so "x.3.0" becomes the prefix "x.3".
            int index = moid_filter.indexOf(".0");
            if (index != -1)
                moid_filter = moid_filter.substring(0, index);
            Iterator iter = result.iterator();
            while (iter.hasNext()) {
                MOID next = (MOID) iter.next();
                String idx = MOIDUtil.getIndexPart(next);
                // keep only the entries whose index starts with the filter
                if (idx != null && idx.startsWith(moid_filter))
                    rc.add(next);
            }
        } else {
            // Without an index filter, every object found for the class is returned.
            rc.addAll(result);
        }
        return rc;
    }
}
