package no.dravivio.client.gui.wizard;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import no.dravivio.bs.BSLookup;
import no.dravivio.client.gui.AppOperation;
import no.dravivio.client.gui.wfwizard.ActivityItem;
import no.dravivio.client.gui.wfwizard.IWorkflowWizard;
import no.dravivio.client.gui.wfwizard.WizardModelAdapter;
import no.dravivio.client.gui.wfwizard.WorkflowPage;
import no.dravivio.client.gui.wfwizard.WorkflowStatus;
import no.dravivio.client.gui.wfwizard.WorkflowWizardModel;
import no.dravivio.client.gui.wfwizard.pages.SimpleSummaryPage;
import no.dravivio.im.common.wfm.Activity;
import no.dravivio.im.common.wfm.WFEngine;

/**
 * A wizard dialog over a workflow: its pages are the {@link WorkflowPage}s of a package, in the
 * order of the workflow's activities (see {@link WorkflowWizardModel}). Next is enabled when the
 * activity shown is done, Finish on the last page when the workflow is complete; Finish commits
 * the workflow (the progress shown by a summary page, if the last page is one), then
 * {@link #workflowFinished(WorkflowStatus)} is called.
 */
public class WorkflowWizardDialog extends Wizard implements IWorkflowWizard {
    private final String workflowId;
    private final String pagesPackage;
    private WFEngine engine;
    private WorkflowWizardModel model;
    private final List<WorkflowPage> workflowPages = new ArrayList<WorkflowPage>();

    /** Shows a workflow page in the wizard. */
    private final class Adapter extends WizardPage {
        private static final long serialVersionUID = 1L;
        private final ActivityItem item;

        Adapter(ActivityItem item) {
            super(item.getPage().getName(), item.getPage().getDescription());
            this.item = item;
            setLayout(new BorderLayout());
            setOpaque(false);
        }

        protected void pageWillBecomeVisible(int step) {
            if (getComponentCount() == 0) {
                add(item.getPage().getComponent(), BorderLayout.CENTER);
            }
            model.setCurrent(model.indexOf(item));
            item.getPage().pageWillBecomeVisible();
        }

        protected void pageWillBecomeInvisible(int step) {
            item.getPage().pageWillBecomeInvisible();
        }
    }

    /**
     * @param workflowId the workflow, such as "PUB"
     * @param pagesPackage the package of its pages
     */
    public WorkflowWizardDialog(String workflowId, String pagesPackage) {
        super(workflowId, null, false);
        this.workflowId = workflowId;
        this.pagesPackage = pagesPackage;
    }

    public WFEngine getEngine() {
        return engine;
    }

    public WorkflowWizardModel getModel() {
        return model;
    }

    /** The picture of the dialog. */
    public void setIcon(ImageIcon icon) {
        setImage(icon);
    }

    public void initUI() {
        super.initUI();
        try {
            engine = BSLookup.getWorkflowEngine(workflowId);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to start the workflow " + workflowId, e);
        }
        workflowPages.addAll(WorkflowWizardModel.loadPages(workflowId, pagesPackage));
        for (WorkflowPage p : workflowPages) {
            p.setWizard(this);
        }
        model = new WorkflowWizardModel(engine, workflowPages);
        engine.addWorkflowListener(model);
        model.addModelListener(new WizardModelAdapter() {
            public void activityChanged(Activity activity) {
                updateButtons();
            }

            public void workflowStateChanged(String state) {
                updateButtons();
            }
        });
        List<WizardPage> list = new ArrayList<WizardPage>();
        for (ActivityItem item : model.getItems()) {
            if (item.getPage() != null) {
                list.add(new Adapter(item));
            }
        }
        setPages(list.toArray(new WizardPage[0]));
    }

    protected void updateButtons() {
        if (model == null) {
            super.updateButtons();
            return;
        }
        WizardPage[] pages = getPages();
        int step = getStep();
        boolean last = step >= pages.length - 1;
        getBackButton().setEnabled(step > 0);
        getNextButton().setEnabled(!last && model.canGoNext());
        getFinishButton().setEnabled(last && model.canFinish());
    }

    /**
     * Commits the workflow on the application's thread.
     */
    protected void finish() {
        getBackButton().setEnabled(false);
        getNextButton().setEnabled(false);
        getFinishButton().setEnabled(false);
        ActivityItem item = model.getCurrentItem();
        final WorkflowStatus status = item != null && item.getPage() instanceof SimpleSummaryPage
                ? ((SimpleSummaryPage) item.getPage()).getStatus() : new WorkflowStatus(null, null);
        getApplicationContext().addOp(new AppOperation() {
            public Object execute() {
                boolean ok = engine.commit(status);
                status.setOk(ok);
                javax.swing.SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        workflowFinished(status);
                    }
                });
                return ok ? SUCCESS : ERROR;
            }
        });
    }

    /**
     * The commit has ended: Cancel becomes Close; after a failed commit Back is enabled again.
     */
    protected void workflowFinished(WorkflowStatus status) {
        getCancelButton().setText("Close");
        getBackButton().setEnabled(!status.isOk());
        if (!status.isOk()) {
            showErrorDialog("The workflow could not be completed.\nSee the log for more details.");
        }
    }

    public void cleanUp() {
        super.cleanUp();
        for (WorkflowPage p : workflowPages) {
            p.cleanUp();
        }
        if (engine != null) {
            try {
                engine.removeWorkflowListener(model);
                engine.cleanUp();
            } catch (RuntimeException e) {
                log.warn("Unable to end the workflow " + workflowId, e);
            }
        }
    }
}
