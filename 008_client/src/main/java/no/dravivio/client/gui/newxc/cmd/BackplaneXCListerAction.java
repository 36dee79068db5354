package no.dravivio.client.gui.newxc.cmd;

import no.dravivio.client.appl.xc.XcClientConstants;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.newxc.XcSearchPanel;
import no.dravivio.common.OpThread;
import no.dravivio.common.Operation;
import no.dravivio.common.lang.TranslationManager;
import no.dravivio.im.common.xc.XCFabricMBean;

/**
 * Lists the backplane (internal) cross connects of the NE chosen in the cross-connect client:
 * SDH and Ethernet to the internal point (fabric queries TYPE_INT_SDH2INT_PPXC and
 * TYPE_INT_ETH2INT_PPXC).
 */
public class BackplaneXCListerAction extends AxxAction implements XcClientConstants {
    private static final long serialVersionUID = 1L;

    public static final String ID = "BackplaneXCLister";

    public BackplaneXCListerAction() {
        super(ID, STR_BACKPLANE, null, STR_BACKPLANE_DESCR, null, STR_BACKPLANE_MNEMONIC);
    }

    public AxxResult execute(AxxParam param) {
        XcSearchPanel searchPanel = (XcSearchPanel) appContext.get(XcSearchPanel.class);
        final XCFabricMBean fabric = searchPanel != null ? searchPanel.getFabric() : null;
        if (fabric == null) {
            return AxxResult.error("No network element chosen");
        }
        final String title = TranslationManager.getInstance().getString(STR_BACKPLANE);
        Operation op = new Operation() {
            public Object execute() {
                try {
                    XcReport.show(appContext, title, XcReport.read(fabric, new int[] {
                        XCFabricMBean.TYPE_INT_SDH2INT_PPXC, XCFabricMBean.TYPE_INT_ETH2INT_PPXC}));
                } catch (Throwable t) {
                    appContext.error("Unable to list the backplane cross connects", t);
                    appContext.showErrorDialog(title, "Unable to list the backplane cross connects: "
                            + t.getMessage());
                }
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
