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
 * Shows the Ethernet-over-SDH usage report of the NE chosen in the cross-connect client (fabric
 * query XCFabricMBean.TYPE_EOS_USAGE); enabled for NEs with feature "eos_v2".
 */
public class EoSUsageReportAction extends AxxAction implements XcClientConstants {
    private static final long serialVersionUID = 1L;

    public static final String ID = "EoSUsageReport";

    public EoSUsageReportAction() {
        super(ID, STR_EOS, "Report.gif", STR_EOS_DESCR, null, STR_EOS_MNEMONIC);
    }

    public AxxResult execute(AxxParam param) {
        final XcSearchPanel searchPanel = (XcSearchPanel) appContext.get(XcSearchPanel.class);
        final XCFabricMBean fabric = searchPanel != null ? searchPanel.getFabric() : null;
        if (fabric == null) {
            return AxxResult.error("No network element chosen");
        }
        final String title = TranslationManager.getInstance().getString(STR_EOS);
        Operation op = new Operation() {
            public Object execute() {
                try {
                    XcReport.show(appContext, title,
                            XcReport.read(fabric, new int[] {XCFabricMBean.TYPE_EOS_USAGE}));
                } catch (Throwable t) {
                    appContext.error("Unable to read the EoS usage", t);
                    appContext.showErrorDialog(title, "Unable to read the EoS usage: " + t.getMessage());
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
