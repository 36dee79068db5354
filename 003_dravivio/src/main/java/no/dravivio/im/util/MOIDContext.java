package no.dravivio.im.util;

import no.dravivio.common.IContextProvider;
import no.dravivio.common.Logger;
import no.dravivio.im.IMLookup;
import no.dravivio.mgt.MOID;

/**
 * Resolves the ids of a label template ("%index%", "%slot%", "%mo.Name%" ...) against one MOID,
 * on the server side. Ids are matched without regard to case: moid (or mo), oid, class,
 * shortclass, rid, slot, port, index (the object id after ':'), noindex (before ':'), nocontext
 * (after the context '&gt;'), type (the NE type), mo.&lt;attribute&gt;, ne.&lt;id&gt; (the id for
 * the NE root) and child(&lt;type&gt;) (the first child of the type).
 */
public class MOIDContext implements IContextProvider {

    private static Logger log = Logger.getLogger();

    private final MOID moid;

    public MOIDContext(MOID moid) {
        this.moid = moid;
    }

    public String getContext(String id) {
        if (moid == null) {
            return null;
        }
        String lid = id.toLowerCase();
        String oid = (moid.getObjectId() == null) ? "" : moid.getObjectId().toString();
        if (lid.equals("moid") || lid.equals("mo")) {
            return moid.toString();
        } else if (lid.equals("oid")) {
            return oid;
        } else if (lid.equals("class")) {
            return moid.getClassname();
        } else if (lid.equals("shortclass")) {
            return moid.getClassname().substring(moid.getClassname().lastIndexOf('.') + 1);
        } else if (lid.equals("rid")) {
            return String.valueOf(moid.getResourceId());
        } else if (lid.equals("port")) {
            return Integer.toString(IMLookup.getPort(moid));
        } else if (lid.equals("slot")) {
            return Integer.toString(IMLookup.getSlot(moid));
        } else if (lid.equals("nocontext")) {
            int idx = oid.indexOf('>');
            return (idx == -1) ? oid : oid.substring(idx + 1);
        } else if (lid.equals("index")) {
            int idx = oid.indexOf(':');
            return (idx == -1) ? oid : oid.substring(idx + 1);
        } else if (lid.equals("noindex")) {
            int idx = oid.indexOf(':');
            return (idx == -1) ? oid : oid.substring(0, idx);
        } else if (lid.equals("type")) {
            return IMUtil.getInstance().getNeType(moid);
        } else if (lid.startsWith("mo.") || lid.startsWith("moid.")) {
            String attrId = id.substring(id.indexOf('.') + 1);
            try {
                Object o = IMUtil.getInstance().getAttribute(moid, attrId);
                return (o == null) ? null : o.toString();
            } catch (Exception ex) {
                log.warn("Unable to resolve attribute " + attrId + " of " + moid, ex);
            }
        } else if (lid.startsWith("ne.")) {
            MOID ne = IMUtil.getInstance().getNe(moid);
            if (ne != null) {
                return new MOIDContext(ne).getContext(id.substring(id.indexOf('.') + 1));
            }
        } else if (lid.startsWith("child(") && id.indexOf(')') > 6) {
            try {
                MOID[] children = IMUtil.getInstance().getChildren(moid, id.substring(6, id.indexOf(')')));
                if (children != null && children.length > 0) {
                    return children[0].toString();
                }
            } catch (Exception e) {
                log.warn("Unable to resolve " + id + " of " + moid, e);
            }
        }
        return null;
    }
}
