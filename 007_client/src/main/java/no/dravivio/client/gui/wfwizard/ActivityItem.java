package no.dravivio.client.gui.wfwizard;

import javax.swing.Icon;

import no.dravivio.im.common.wfm.Activity;

/**
 * An activity of a workflow together with the page that edits it (null for an activity without
 * page).
 */
public class ActivityItem {
    private Activity activity;
    private final WorkflowPage page;

    public ActivityItem(Activity activity, WorkflowPage page) {
        this.activity = activity;
        this.page = page;
    }

    public Activity getActivity() {
        return activity;
    }

    void setActivity(Activity activity) {
        this.activity = activity;
    }

    public WorkflowPage getPage() {
        return page;
    }

    /** The id of the activity (of the page when there is no activity). */
    public String getId() {
        return activity != null ? activity.getId() : page.getId();
    }

    public String getName() {
        if (page != null && page.getName() != null) {
            return page.getName();
        }
        return activity != null ? activity.getName() : getId();
    }

    public Icon getIcon() {
        return page != null ? page.getSmallIcon() : null;
    }

    /** The activity state (OK for a page without activity). */
    public String getState() {
        return activity != null ? activity.getState() : Activity.STATE_OK;
    }

    /** Whether the activity may be entered. */
    public boolean isEnabled() {
        return !Activity.STATE_DISABLED.equals(getState());
    }

    public String toString() {
        return getName();
    }
}
