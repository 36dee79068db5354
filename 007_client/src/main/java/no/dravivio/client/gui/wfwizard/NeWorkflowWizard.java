package no.dravivio.client.gui.wfwizard;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import no.dravivio.bs.BSLookup;
import no.dravivio.client.gui.AppOperation;
import no.dravivio.client.gui.template.CommonWindow;
import no.dravivio.im.common.wfm.Activity;
import no.dravivio.im.common.wfm.WFEngine;
import no.dravivio.im.common.wfm.WorkflowListener;
import no.dravivio.mgt.MOID;

/**
 * A window leading the user through a workflow about a network element: the steps (activities)
 * listed on the left (a step in error in red), the page of the chosen step in the middle, and
 * Back, Next and Commit below.
 * The network element chosen in the workflow (its "NE" attribute) is made the active MOID of the
 * window's context and its object "NE", where the pages find it.
 */
public class NeWorkflowWizard extends CommonWindow implements IWorkflowWizard {
    private final String workflowId;
    private final String pagesPackage;
    private WFEngine engine;
    private WorkflowWizardModel model;
    private List<WorkflowPage> pages;

    private final DefaultListModel listModel = new DefaultListModel();
    private final JList steps = new JList(listModel);
    private final ActivityPage activityPage = new ActivityPage();
    protected final JButton backButton = new JButton("< Back");
    protected final JButton nextButton = new JButton("Next >");
    protected final JButton commitButton = new JButton("Commit");
    private boolean selecting = false;

    private final WorkflowListener neListener = new WorkflowListener() {
        public void activityAdded(Activity previous, Activity activity) {
        }

        public void activityChanged(Activity activity) {
        }

        public void currentActivityChanged(String activityId) {
        }

        public void workflowStateChanged(String state) {
        }

        public void attributeChanged(Object context, String attributeId, final Object newValue) {
            if (WFEngine.ATT_NE.equals(attributeId) && context == null && newValue instanceof MOID) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        neSelected((MOID) newValue);
                    }
                });
            }
        }
    };

    private final WizardModelListener modelListener = new WizardModelAdapter() {
        public void insert(Activity previous, Activity activity) {
            fillList();
        }

        public void activityChanged(Activity activity) {
            steps.repaint();
            updateButtons();
        }

        public void workflowStateChanged(String state) {
            updateButtons();
        }
    };

    /**
     * @param workflowId the workflow, such as "COM"
     * @param pagesPackage the package of the workflow's pages
     */
    public NeWorkflowWizard(String workflowId, String pagesPackage) {
        this.workflowId = workflowId;
        this.pagesPackage = pagesPackage;
    }

    public WFEngine getEngine() {
        return engine;
    }

    public WorkflowWizardModel getModel() {
        return model;
    }

    public String getWorkflowId() {
        return workflowId;
    }

    public void initUI(String[] actions) {
        super.initUI(actions);
        try {
            engine = BSLookup.getWorkflowEngine(workflowId);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to start the workflow " + workflowId, e);
        }
        pages = WorkflowWizardModel.loadPages(workflowId, pagesPackage);
        for (WorkflowPage p : pages) {
            p.setWizard(this);
        }
        model = new WorkflowWizardModel(engine, pages);
        model.addModelListener(modelListener);
        engine.addWorkflowListener(model);
        engine.addWorkflowListener(neListener);
        appContext.setActive(IWorkflowWizard.class, this);

        steps.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        steps.setCellRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            public Component getListCellRendererComponent(JList list, Object value, int index, boolean sel,
                    boolean focus) {
                super.getListCellRendererComponent(list, value, index, sel, focus);
                ActivityItem item = (ActivityItem) value;
                setIcon(item.getIcon());
                setEnabled(item.isEnabled());
                if (Activity.STATE_ERROR.equals(item.getState())) {
                    setForeground(Color.red);
                }
                return this;
            }
        });
        steps.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (!selecting && !e.getValueIsAdjusting() && steps.getSelectedIndex() >= 0) {
                    ActivityItem item = (ActivityItem) steps.getSelectedValue();
                    if (item.isEnabled() && item.getPage() != null) {
                        show(model.indexOf(item));
                    } else {
                        select(model.getCurrentIndex());
                    }
                }
            }
        });
        JScrollPane list = new JScrollPane(steps);
        list.setBorder(BorderFactory.createEmptyBorder());

        backButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                show(model.getPreviousIndex());
            }
        });
        nextButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                show(model.getNextIndex());
            }
        });
        commitButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                commit();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(backButton);
        buttons.add(nextButton);
        buttons.add(commitButton);

        JPanel center = new JPanel(new BorderLayout());
        center.add(activityPage, BorderLayout.CENTER);
        center.add(buttons, BorderLayout.SOUTH);

        setLayout(new BorderLayout());
        add(list, BorderLayout.WEST);
        add(center, BorderLayout.CENTER);
        fillList();
        show(0);
    }

    private void fillList() {
        listModel.clear();
        for (ActivityItem item : model.getItems()) {
            if (isListed(item)) {
                listModel.addElement(item);
            }
        }
        select(model.getCurrentIndex());
    }

    /** Whether the step is in the list of steps: every step here. */
    protected boolean isListed(ActivityItem item) {
        return true;
    }

    private void select(int index) {
        selecting = true;
        steps.setSelectedIndex(index < 0 ? index : listModel.indexOf(model.getItem(index)));
        selecting = false;
    }

    /** The workflow's NE is chosen: it is put in the context (on the event thread). */
    protected void neSelected(MOID ne) {
        appContext.setActive(MOID.class, ne);
        appContext.add(WFEngine.ATT_NE, ne);
    }

    /** Shows the page of the step with the index. */
    public void show(int index) {
        if (index < 0 || index >= model.getItemCount() || model.getItem(index).getPage() == null) {
            return;
        }
        ActivityItem old = model.getCurrentItem();
        if (old != null && old.getPage() != null) {
            old.getPage().pageWillBecomeInvisible();
        }
        model.setCurrent(index);
        WorkflowPage page = model.getItem(index).getPage();
        activityPage.setPage(page);
        page.pageWillBecomeVisible();
        select(index);
        updateButtons();
    }

    /** Sets the buttons for the step shown. */
    protected void updateButtons() {
        backButton.setEnabled(model.getPreviousIndex() != -1);
        nextButton.setEnabled(model.canGoNext());
        commitButton.setEnabled(model.canFinish());
    }

    /**
     * Commits the workflow on the application's thread; the progress goes to the status bar.
     */
    protected void commit() {
        commitButton.setEnabled(false);
        final WorkflowStatus status = new WorkflowStatus(null, null) {
            public void setStatusText(String s) {
                NeWorkflowWizard.this.setStatusText(s);
            }

            public void setStatusProgress(int value) {
                NeWorkflowWizard.this.setStatusProgress(value);
            }
        };
        appContext.addOp(new AppOperation() {
            public Object execute() {
                boolean ok = commit(status);
                status.setOk(ok);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        workflowFinished(status);
                    }
                });
                return ok ? SUCCESS : ERROR;
            }
        });
    }

    /** Commits the workflow with the status as its feedback; true if it went well. */
    protected boolean commit(WorkflowStatus status) {
        return engine.commit(status);
    }

    /** The commit has ended; its status tells whether it went well. */
    protected void workflowFinished(WorkflowStatus status) {
        if (!status.isOk()) {
            showErrorDialog("The changes could not all be committed.\nSee the log for more details.");
        }
        updateButtons();
    }

    public void cleanUp() {
        super.cleanUp();
        if (pages != null) {
            for (WorkflowPage p : pages) {
                p.cleanUp();
            }
        }
        if (engine != null) {
            try {
                engine.removeWorkflowListener(model);
                engine.removeWorkflowListener(neListener);
                engine.cleanUp();
            } catch (RuntimeException e) {
                log.warn("Unable to end the workflow " + workflowId, e);
            }
        }
    }
}
