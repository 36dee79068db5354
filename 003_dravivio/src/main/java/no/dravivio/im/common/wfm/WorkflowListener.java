package no.dravivio.im.common.wfm;

/**
 * Told of the changes of a workflow engine (registered with WFEngine.addWorkflowListener; passed
 * to the server as a remote callback object).
 */
public interface WorkflowListener {

    /**
     * An activity was added to the workflow (after the given one, null when it is the first).
     */
    void activityAdded(Activity previous, Activity activity);

    /**
     * The state of an activity changed.
     */
    void activityChanged(Activity activity);

    /**
     * The client moved to another activity.
     */
    void currentActivityChanged(String activityId);

    /**
     * The workflow state changed (see the WFEngine.WF_ constants).
     */
    void workflowStateChanged(String state);

    /**
     * A model attribute changed.
     *
     * @param context the context of the attribute, null if it has none
     * @param attributeId the attribute
     * @param newValue its value
     */
    void attributeChanged(Object context, String attributeId, Object newValue);
}
