package no.dravivio.client.gui.wfwizard;

import no.dravivio.im.common.wfm.Activity;

/**
 * Told of the changes of a workflow wizard's model (on the Swing event thread).
 */
public interface WizardModelListener {
    /** An activity was added after another (null when it is the first). */
    void insert(Activity previous, Activity activity);

    /** An activity was removed. */
    void remove(Activity activity);

    /** The workflow state changed (see the WFEngine.WF_ constants). */
    void workflowStateChanged(String state);

    /** The state of an activity changed. */
    void activityChanged(Activity activity);

    /** Another activity's page is shown. */
    void currentChanged(ActivityItem item);
}
