package no.dravivio.client.appl.mgttree.cmd;

import no.dravivio.client.appl.mgttree.ManagementTreePanel;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.common.val.AxxString;
import no.dravivio.mgt.MOID;

/**
 * Selects a managed object in the management tree: "ManagementTree.Select(moid:'..',
 * trigger:false)". With trigger true (the default) the select script of the tree runs for it.
 */
public class Select extends AxxAction {
    private static final long serialVersionUID = 1L;

    public Select() {
        super("Select", "$ManagementTree.SELECT", "$ManagementTree.SELECT_DESCR");
    }

    public AxxResult execute(AxxParam params) {
        ManagementTreePanel panel = (ManagementTreePanel) appContext.get(ManagementTreePanel.class);
        SelectParam p = (SelectParam) params;
        String moid = p.moid.value();
        if (panel == null || moid == null || moid.length() == 0) {
            return ERROR;
        }
        panel.setSelectedMoid(MOID.createMOID(moid), !"false".equalsIgnoreCase(p.trigger.value()));
        return OK;
    }

    /**
     * The object to select and whether selecting it runs the select script.
     */
    public static class SelectParam extends AxxParam {
        public AxxString moid = AxxString.create(null, null, "The managed object to select");
        public AxxString trigger = AxxString.create("true", null, "Run the select script (true/false)");
    }
}
