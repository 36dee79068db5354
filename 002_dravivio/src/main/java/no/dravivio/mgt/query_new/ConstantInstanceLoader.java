package no.dravivio.mgt.query_new;

import java.util.StringTokenizer;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.query.QueryPath;

/**
 * An instance loader with a fixed set of MBeans: by default the object ids listed (space or comma
 * separated) in the definition's attribute "instances".
 */
public class ConstantInstanceLoader extends AbstractInstanceLoader {

    protected MOIDList readSource(QueryPath qp) {
        return getAllInstances();
    }

    protected MOIDList getAllInstances() {
        MOIDList result = new MOIDList();
        Object ids = getAttributes().getValue("instances");
        if (ids != null) {
            StringTokenizer st = new StringTokenizer(ids.toString(), ", ");
            while (st.hasMoreTokens()) {
                result.add(new MOID(getClassName(), st.nextToken(), getRID()));
            }
        }
        return result;
    }
}
