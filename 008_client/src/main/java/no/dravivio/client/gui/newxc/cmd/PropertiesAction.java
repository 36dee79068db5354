package no.dravivio.client.gui.newxc.cmd;

import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.attributes.AttributeSheet;
import no.dravivio.client.gui.newxc.XcSearchPanel;
import no.dravivio.common.OpThread;
import no.dravivio.common.Operation;
import no.dravivio.im.common.xc.PortInfo;
import no.dravivio.mgt.MOID;

/**
 * Shows the attributes of the port queried in the cross-connect client; enabled once a port is
 * queried.
 */
public class PropertiesAction extends AxxAction {
    private static final long serialVersionUID = 1L;

    public static final String ID = "Properties";

    private AttributeSheet sheet;

    public PropertiesAction() {
        super(ID, "$PROPERTIES", "Properties.gif", "$PROPERTIES_DESCR", "alt ENTER", "$PROPERTIES_MNEMONIC");
    }

    public AxxResult execute(AxxParam param) {
        XcSearchPanel searchPanel = (XcSearchPanel) appContext.get(XcSearchPanel.class);
        PortInfo port = searchPanel != null ? searchPanel.getPort() : null;
        if (port == null || port.getPortId() == null) {
            return AxxResult.error("No port chosen");
        }
        final MOID moid = port.getPortId();
        final DesktopWindow app = appContext.getDesktopWindow();
        if (sheet == null) {
            sheet = new AttributeSheet("Port properties", app, false);
        }
        Operation op = new Operation() {
            public Object execute() {
                sheet.setSources(null, new MOID[][] {{moid}});
                sheet.setVisible(true);
                return SUCCESS;
            }
        };
        OpThread opThread = (OpThread) appContext.get(OpThread.class);
        if (opThread != null) {
            opThread.addOp(op);
        } else {
            op.execute();
        }
        return AxxResult.OK;
    }
}
