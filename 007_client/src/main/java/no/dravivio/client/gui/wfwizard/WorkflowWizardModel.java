package no.dravivio.client.gui.wfwizard;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import no.dravivio.common.Logger;
import no.dravivio.common.PluginContainer;
import no.dravivio.common.PluginManager;
import no.dravivio.im.common.wfm.Activity;
import no.dravivio.im.common.wfm.WFEngine;
import no.dravivio.im.common.wfm.WorkflowListener;

/**
 * The steps of a workflow wizard: one item per activity of the engine, each with the page of
 * that activity, in the engine's order; a page with the id {@link #WELCOME} that is no activity
 * comes first, one with the id {@link #SUMMARY} that is no activity last. It follows the engine
 * (as a workflow listener) and tells its listeners on the Swing event thread.
 */
public class WorkflowWizardModel implements WorkflowListener {
    public static final String WELCOME = "WELCOME";
    public static final String SUMMARY = "SUMMARY";

    private static final Logger log = Logger.getLogger();

    private final WFEngine engine;
    private final List<WorkflowPage> pages;
    private final List<ActivityItem> items = new ArrayList<ActivityItem>();
    private final List<WizardModelListener> listeners = new ArrayList<WizardModelListener>();
    private int current = -1;

    public WorkflowWizardModel(WFEngine engine, List<WorkflowPage> pages) {
        this.engine = engine;
        this.pages = new ArrayList<WorkflowPage>(pages);
        WorkflowPage welcome = getPage(WELCOME);
        WorkflowPage summary = getPage(SUMMARY);
        Activity[] activities = engine.getActivities();
        boolean welcomeIsActivity = false, summaryIsActivity = false;
        for (int i = 0; i < activities.length; i++) {
            welcomeIsActivity |= WELCOME.equals(activities[i].getId());
            summaryIsActivity |= SUMMARY.equals(activities[i].getId());
        }
        if (welcome != null && !welcomeIsActivity) {
            items.add(new ActivityItem(null, welcome));
        }
        for (int i = 0; i < activities.length; i++) {
            items.add(new ActivityItem(activities[i], getPage(activities[i].getId())));
        }
        if (summary != null && !summaryIsActivity) {
            items.add(new ActivityItem(null, summary));
        }
    }

    /**
     * Makes the pages of a workflow: the WorkflowPage classes of the package (plugin container
     * "&lt;workflowId&gt;Pages"; no dot, which would make a path of the name where the plugin
     * manager keeps its containers).
     */
    public static List<WorkflowPage> loadPages(String workflowId, String pagesPackage) {
        PluginContainer pc = PluginManager.getInstance().getPluginContainer(workflowId + "Pages",
                WorkflowPage.class.getName(), null, pagesPackage);
        List<WorkflowPage> list = new ArrayList<WorkflowPage>();
        if (pc != null) {
            for (Object o : pc.getPlugins()) {
                if (o instanceof WorkflowPage) {
                    list.add((WorkflowPage) o);
                }
            }
        }
        return list;
    }

    /** The page of an id, or null. */
    public WorkflowPage getPage(String id) {
        for (WorkflowPage p : pages) {
            if (id.equals(p.getId())) {
                return p;
            }
        }
        return null;
    }

    public WFEngine getEngine() {
        return engine;
    }

    public List<ActivityItem> getItems() {
        return new ArrayList<ActivityItem>(items);
    }

    public int getItemCount() {
        return items.size();
    }

    public ActivityItem getItem(int index) {
        return items.get(index);
    }

    public int indexOf(ActivityItem item) {
        return items.indexOf(item);
    }

    public int getCurrentIndex() {
        return current;
    }

    public ActivityItem getCurrentItem() {
        return current >= 0 && current < items.size() ? items.get(current) : null;
    }

    /**
     * Moves to an item: the engine is told of the activity and the listeners of the item.
     */
    public void setCurrent(int index) {
        if (index < 0 || index >= items.size() || index == current) {
            return;
        }
        current = index;
        ActivityItem item = items.get(index);
        if (item.getActivity() != null) {
            try {
                engine.setCurrentActivity(item.getId());
            } catch (RuntimeException e) {
                log.error("Unable to move the workflow to " + item.getId(), e);
            }
        }
        for (WizardModelListener l : new ArrayList<WizardModelListener>(listeners)) {
            l.currentChanged(item);
        }
    }

    /** The next item that may be entered after the current, or -1. */
    public int getNextIndex() {
        for (int i = current + 1; i < items.size(); i++) {
            if (items.get(i).getPage() != null && items.get(i).isEnabled()) {
                return i;
            }
        }
        return -1;
    }

    /** The item with a page before the current, or -1. */
    public int getPreviousIndex() {
        for (int i = current - 1; i >= 0; i--) {
            if (items.get(i).getPage() != null && items.get(i).isEnabled()) {
                return i;
            }
        }
        return -1;
    }

    /** Whether the current step is done, so the next may be entered. */
    public boolean canGoNext() {
        ActivityItem item = getCurrentItem();
        boolean done = item == null || item.getActivity() == null
                || Activity.STATE_OK.equals(item.getState());
        return done && getNextIndex() != -1;
    }

    /** Whether the workflow can be committed now. */
    public boolean canFinish() {
        String state;
        try {
            state = engine.getWorkflowState();
        } catch (RuntimeException e) {
            return false;
        }
        return WFEngine.WF_COMPLETE.equals(state) && engine.isModified();
    }

    public void addModelListener(WizardModelListener l) {
        listeners.add(l);
    }

    public void removeModelListener(WizardModelListener l) {
        listeners.remove(l);
    }

    private void later(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    // ---- WorkflowListener (the engine's changes)

    public void activityAdded(final Activity previous, final Activity activity) {
        later(new Runnable() {
            public void run() {
                int at = items.size();
                if (previous == null) {
                    at = items.isEmpty() || items.get(0).getActivity() != null ? 0 : 1;
                } else {
                    for (int i = 0; i < items.size(); i++) {
                        if (items.get(i).getActivity() != null && items.get(i).getId().equals(previous.getId())) {
                            at = i + 1;
                        }
                    }
                }
                items.add(at, new ActivityItem(activity, getPage(activity.getId())));
                if (at <= current) {
                    current++;
                }
                for (WizardModelListener l : new ArrayList<WizardModelListener>(listeners)) {
                    l.insert(previous, activity);
                }
            }
        });
    }

    public void activityChanged(final Activity activity) {
        later(new Runnable() {
            public void run() {
                for (ActivityItem item : items) {
                    if (item.getActivity() != null && item.getId().equals(activity.getId())) {
                        item.setActivity(activity);
                    }
                }
                for (WizardModelListener l : new ArrayList<WizardModelListener>(listeners)) {
                    l.activityChanged(activity);
                }
            }
        });
    }

    public void currentActivityChanged(String activityId) {
        // the wizard itself moves the engine
    }

    public void workflowStateChanged(final String state) {
        later(new Runnable() {
            public void run() {
                for (WizardModelListener l : new ArrayList<WizardModelListener>(listeners)) {
                    l.workflowStateChanged(state);
                }
            }
        });
    }

    public void attributeChanged(Object context, String attributeId, Object newValue) {
        // pages read their attributes themselves
    }
}
