package no.dravivio.mgt.query_new;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.query.QueryPath;

/**
 * A generic instance loader that gives the MBeans read from the NE its own class and, when it has
 * one, its NE query context ("&lt;ctx&gt;") in front of their object ids. When the definition has
 * the attribute "oid", the object id is "[&lt;ctx&gt;]&lt;oid&gt;:&lt;index&gt;", the index being
 * the part of the object id read after its last ':' (e.g. oid "sdh" gives "sdh:2.1").
 */
public class OverrideOIDInstanceLoader extends GenericInstanceLoader {

    protected MOIDList readFromNE(String cn, QueryPath qp) {
        MOIDList result = new MOIDList();
        String ctx = getNeQueryContext();
        String prefix = ctx == null ? "" : (ctx.startsWith("<") ? ctx : "<" + ctx + ">");
        Object name = getAttributes().getValue("oid");
        for (Object mObj : super.readFromNE(cn, qp)) {
            MOID m = (MOID) mObj;
            String oid = m.getObjectId() == null ? "" : m.getObjectId().getId();
            if (name != null) {
                oid = name + ":" + oid.substring(oid.lastIndexOf(':') + 1);
            }
            if (!oid.startsWith(prefix)) {
                oid = prefix + oid;
            }
            result.add(new MOID(getClassName(), oid, getRID()));
        }
        return result;
    }
}
