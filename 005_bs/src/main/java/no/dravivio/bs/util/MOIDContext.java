/*
 * Resolves named placeholders for one managed object so that ContextManager can fill label
 * templates, as BSUtil.getLabel does. getContext matches keys without regard to case. It answers
 * from the MOID's own parts, from slices of its object id string, or from server data reached
 * through BSUtil. Keys starting with "ne." are answered by a second context built for the object's
 * network element. Unknown keys, a missing MOID or a failed lookup give null.
 */
package no.dravivio.bs.util;

import no.dravivio.common.IContextProvider;
import no.dravivio.common.Logger;
import no.dravivio.im.IMLookup;
import no.dravivio.mgt.MOID;

public class MOIDContext implements IContextProvider {
    private static Logger log = Logger.getLogger(MOIDContext.class);
    /**
     * Null until set through the constructor or setMOID; while it is null, every key resolves to
     * null.
     */
    private MOID moid;
    
    public MOIDContext() {
    }

    public MOIDContext(MOID moid) {
        this.moid = moid;
    }

    public String getContext(String id) {
        if (moid != null) {
            String lid = id.toLowerCase();
            if (lid.equals("moid") || lid.equals("mo")) {
                return moid.toString();
            } else if (lid.equals("oid")) {
                return moid.getObjectId().toString();
            } else if (lid.equals("class")) {
                return moid.getClassname();
            } else if (lid.equals("shortclass")) {
                // Returns the text after the last dot, e.g. "a.b.Card" gives "Card".
                return moid.getClassname().substring(moid.getClassname().lastIndexOf('.')+1);
            } else if (lid.equals("rid")) {
                return moid.getResourceId().toString();
            } else if (lid.equals("port")) {
                int port = IMLookup.getPort(moid);
                return Integer.toString(port);
            } else if (lid.equals("slot")) {
                int slot = IMLookup.getSlot(moid);
                return Integer.toString(slot);
            } else if (lid.equals("nocontext")) {
                // Drops everything up to and including the first '>', e.g. "x>y:2" gives "y:2";
                // ids without '>' are returned whole.
                String str = moid.getObjectId().toString();
                int idx = str.indexOf('>');
                if (idx != -1) {
                    str = str.substring(idx+1);
                }
                return str;
            } else if (lid.equals("index")) {
                // The index and noindex keys split at the first ':', e.g. "port:3" gives "3" and
                // "port" respectively.
                String str = moid.getObjectId().toString();
                int idx = str.indexOf(':');
                if (idx != -1) {
                    str = str.substring(idx+1);
                }
                return str;
            } else if (lid.equals("noindex")) {
                String str = moid.getObjectId().toString();
                int idx = str.indexOf(':');
                if (idx != -1) {
                    str = str.substring(0, idx);
                }
                return str;
            } else if (lid.equals("dcc")) {
                // The prefix depends on a trailing ".2": "s:1.2" gives "dccM:1.2" and "s:1.1"
                // gives "dccR:1.1". Without a colon the index is 0, so the whole id follows the
                // prefix.
                String str = moid.getObjectId().toString();
                int idx = Math.max(str.indexOf(':'), 0);
                if (str.endsWith(".2")) {
                    str = "dccM"+str.substring(idx);
                } else {
                    str = "dccR"+str.substring(idx);
                }
                return str;
            } else if (lid.startsWith("mo.") || lid.startsWith("moid.")) {
                // The attribute path keeps the caller's original case and may itself be dotted, in
                // which case getAttribute follows it through references. A read failure is logged
                // and the key resolves to null.
                String attrId = id.substring(id.indexOf('.')+1); 
                try {
                    Object o = BSUtil.getInstance().getAttribute(moid, attrId);
                    if (o == null) {
                        return null;
                    }
                    return o.toString();
                } catch (Exception ex) {
                    log.warn("Unable to resolve attribute: "+attrId, ex);
                }
            } else if (lid.equals("type")) {
                return BSUtil.getInstance().getNeType(moid);
            } else if (lid.startsWith("ne.")) {
                // The remainder is resolved as a key of the element's own context, so "ne.rid"
                // gives the element's resource id.
                String restId = id.substring(id.indexOf('.')+1);
                MOID neMoid = BSUtil.getInstance().getNe(moid);
                if (neMoid != null) {
                    MOIDContext c = new MOIDContext(neMoid);
                    return c.getContext(restId);
                }
            } else if (lid.startsWith("child(")) { 
                // The text between "child(" and the first ')' is used as the child type, and the
                // first child's MOID string is returned.
                String relationData = id.substring(6, id.indexOf(')'));
                MOID moid = resolveRelation(relationData);
                if (moid != null) {
                    return moid.toString();
                }
            }
        }
        return null;
    }

    /**
     * Uses the field MOID as the parent. Logs and returns null when there are no children or the
     * lookup fails.
     */
    private MOID resolveRelation(String relationData) {
        MOID m = null;
        try {
            MOID[] list = BSUtil.getInstance().getChildren(moid, relationData);
            if (list != null && list.length > 0) {
                m = list[0];
            } else {
                log.error("Unable to resolve child relation!");
            }
        } catch (Exception e) {
            log.error("Unable to resolve child relation!", e);
        }
        return m;
    }

    public void setMOID(MOID moid) {
        this.moid = moid;
    }
}
