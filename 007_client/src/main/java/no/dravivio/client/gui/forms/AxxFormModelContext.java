package no.dravivio.client.gui.forms;

import no.dravivio.client.gui.addressing.Address;
import no.dravivio.client.gui.addressing.MOIDPath;
import no.dravivio.common.IContextProvider;
import no.dravivio.mgt.MOID;

/**
 * The "form" context of a form model, for commands and texts of the form:
 * <ul>
 * <li><code>address</code>: the address the form was opened with;</li>
 * <li><code>address.path</code>: the object path of that address (else its object);</li>
 * <li><code>address.path.&lt;id&gt;</code>: that path with the object held by node &lt;id&gt;
 * added;</li>
 * <li><code>moid</code>: the object of the form;</li>
 * <li><code>&lt;id&gt;</code>: the value of node &lt;id&gt;, else the root property of that
 * name.</li>
 * </ul>
 */
public class AxxFormModelContext implements IContextProvider {

    private static final String ADDRESS = "address";
    private static final String PATH = "address.path";

    private AxxFormModel model;

    public AxxFormModelContext(AxxFormModel model) {
        this.model = model;
    }

    public String getContext(String id) {
        if (id == null) {
            return null;
        }
        Address address = model.getAddress();
        if (id.equals(ADDRESS)) {
            return address != null ? address.toString() : null;
        }
        if (id.equals(PATH) || id.startsWith(PATH + ".")) {
            MOIDPath path = address != null ? address.getMOIDPath() : null;
            path = path != null ? path.getClone() : new MOIDPath();
            if (path.getSize() == 0 && model.getMOID() != null) {
                path.add(model.getMOID());
            }
            if (id.length() > PATH.length()) {
                MOID target = nodeMoid(id.substring(PATH.length() + 1));
                if (target == null) {
                    return null;
                }
                path.add(target);
            }
            return path.toString();
        }
        if (id.equals("moid")) {
            MOID moid = model.getMOID();
            return moid != null ? moid.toString() : null;
        }
        AxxFormNode node = model.getNode(id);
        if (node != null && node.getValue() != null) {
            return node.getValue().toString();
        }
        Object p = model.getRoot() != null ? model.getRoot().getProperty(id) : null;
        return p != null ? p.toString() : null;
    }

    private MOID nodeMoid(String id) {
        AxxFormNode node = model.getNode(id);
        if (node == null) {
            return null;
        }
        Object v = node.getValue();
        if (v instanceof MOID) {
            return (MOID) v;
        }
        if (v != null && MOID.isMOID(v.toString())) {
            return MOID.createMOID(v.toString());
        }
        return null;
    }
}
