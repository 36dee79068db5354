package no.dravivio.client.gui.wfwizard.cmd;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.wfwizard.ActivityItem;
import no.dravivio.client.gui.wfwizard.IWorkflowWizard;

/**
 * Reads the data of the workflow page shown again.
 */
public class RefreshAction extends AxxAction {
    private static final long serialVersionUID = 1L;

    public RefreshAction() {
        super("Refresh", "$REFRESH", "Refresh.gif", "Read the data of this step again", "F5", 'R');
    }

    public AxxResult execute(AxxParam params) {
        IWorkflowWizard wizard = (IWorkflowWizard) appContext.get(IWorkflowWizard.class);
        if (wizard == null && appContext.getDesktopWindow() instanceof IWorkflowWizard) {
            wizard = (IWorkflowWizard) appContext.getDesktopWindow();
        }
        ActivityItem item = wizard != null && wizard.getModel() != null ? wizard.getModel().getCurrentItem() : null;
        if (item == null || item.getPage() == null) {
            return ERROR;
        }
        item.getPage().refresh();
        return OK;
    }
}
