package no.dravivio.client.appl.ethernet;

import no.dravivio.client.gui.ToolbarConstraints;
import no.dravivio.client.gui.wfwizard.ActivityItem;
import no.dravivio.client.gui.wfwizard.NeWorkflowWizard;
import no.dravivio.client.gui.wfwizard.WorkflowStatus;
import no.dravivio.client.gui.wfwizard.cmd.RefreshAction;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.im.common.feedback.MultiStatusFeedbackDrain;
import no.dravivio.im.common.wfm.Activity;
import no.dravivio.im.common.wfm.WFEngine;
import no.dravivio.mgt.MOID;

/**
 * Wizard window for the Ethernet service workflow (ESC); its pages are taken from the
 * no.dravivio.client.appl.ethernet.pages package.
 */
public class ESCWizard extends NeWorkflowWizard {

    public ESCWizard() {
        super("ESC", "no.dravivio.client.appl.ethernet.pages");
    }

    public void initUI() {
        initUI(ESCWizardApplicationContext.ACTIONS);

        setTitle("Ethernet Service Wizard");
        setLocation(100, 100);
        setSize(823, 617);

        toolbar.add(appContext.getAction(RefreshAction.class));
        addToolbar(toolbar, new ToolbarConstraints(0, 150, true));

        getToolbarContainer().setShowLabels(false);

        getViewMenu(viewMenu);
    }

    /**
     * Also puts "cosfeature" in the context: whether the NE has colour aware bandwidth profiles
     * (feature "mefptc", as the model's UniPtcProfile), which the UNI page shows.
     */
    protected void neSelected(MOID ne) {
        super.neSelected(ne);
        appContext.add("cosfeature", Boolean.valueOf(MgtUtil.getInstance().isFeatureEnabled(ne, "mefptc")));
    }

    /**
     * A step without a page is not listed: the wizard can never show it (the task selection, and
     * the "Create Ethernet Service" task, whose pages are not here).
     */
    protected boolean isListed(ActivityItem item) {
        return item.getPage() != null;
    }

    /**
     * The engine gates the commit per task itself (the other task's activities stay ENABLED, a
     * failing step disables SUMMARY): Commit is on when every step with a page that can be entered
     * is OK and SUMMARY is not disabled.
     */
    protected void updateButtons() {
        super.updateButtons();
        String state = getEngine().getWorkflowState();
        boolean ok = getEngine().isModified() && !WFEngine.WF_COMMITTING.equals(state) && !WFEngine.WF_COMMITTED.equals(state);
        for (ActivityItem item : getModel().getItems()) {
            if (item.getActivity() != null && (item.getId().equals("SUMMARY") ? !item.isEnabled()
                    : item.getPage() != null && item.isEnabled() && !Activity.STATE_OK.equals(item.getState()))) {
                ok = false;
            }
        }
        commitButton.setEnabled(ok);
    }

    /** The ESC model commits only with feedback per operation; its texts go to the status bar. */
    protected boolean commit(WorkflowStatus status) {
        return getEngine().commit(new MultiStatusFeedbackDrain(status));
    }
}
