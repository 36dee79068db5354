package no.dravivio.im.common.wfm;

import java.beans.PropertyChangeListener;
import java.util.Map;

import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.msg.SystemException;
import no.dravivio.im.common.feedback.IMultiStatusFeedback;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

/**
 * A running workflow (a wizard's server side): a model of named attributes, edited step by step
 * through the activities, and committed at the end. Obtained from the WorkflowFactory
 * (WFFactoryMBean.createWorkflowEngine); the client reaches it as a remote object.
 * <p>
 * Life cycle (see {@link #getWorkflowState()}): INCOMPLETE while some activity is not OK, COMPLETE
 * when all are, COMMITTING during {@link #commit(IStatusFeedback)}, then the end state COMMITTED
 * (or FAILED); CANCELLED after {@link #cancel()}.
 * <p>
 * Changes are reported as PropertyChangeEvents: for a model attribute the property name is the
 * attribute id, the source its context (the process definition name when it has none) and the new
 * value its value; for the workflow itself the names PROP_WORKFLOW_STATE, PROP_CURRENT_ACTIVITY
 * and PROP_ACTIVITY (new value the Activity) with the process definition name as source.
 */
public interface WFEngine {

    String WF_INITIAL = "INITIAL";
    String WF_INCOMPLETE = "INCOMPLETE";
    String WF_COMPLETE = "COMPLETE";
    String WF_COMMITTING = "COMMITTING";
    String WF_COMMITTED = "COMMITTED";
    String WF_FAILED = "FAILED";
    String WF_CANCELLED = "CANCELLED";

    String PROP_WORKFLOW_STATE = "wfm.WorkflowState";
    String PROP_CURRENT_ACTIVITY = "wfm.CurrentActivity";
    String PROP_ACTIVITY = "wfm.Activity";

    /** The attribute holding the NE (a MOID) of an NE workflow; setting it selects the model. */
    String ATT_NE = "NE";

    /**
     * @return the id of the workflow, e.g. "COM"
     */
    String getProcessDefinitionName();

    /**
     * @return the activities in their order
     */
    Activity[] getActivities();

    /**
     * @return the activity of that id (added at the end if the workflow did not have it)
     */
    Activity getActivity(String id);

    /**
     * @return the id of the activity the client is at, null before the first
     */
    String getCurrentActivity();

    /**
     * The client moves to an activity; the activities are validated again.
     */
    void setCurrentActivity(String activityId) throws SystemException;

    /**
     * @return the value of a model attribute, null if the model has no such attribute
     */
    Object get(String id) throws SystemException;

    /**
     * @return the value of a model attribute of a context (e.g. a slot), null if there is none
     */
    Object get(Object context, String id) throws SystemException;

    /**
     * Reads an attribute whose value takes long to compute (e.g. a discovery), reporting progress.
     */
    Object fetch(String id, IStatusFeedback fb) throws SystemException;

    /**
     * Reads an attribute whose value takes long to compute, reporting progress per operation.
     */
    Object fetch(String id, IMultiStatusFeedback fb) throws SystemException;

    /**
     * Sets a model attribute (for a table attribute: an AttributeList with the "Id" of the row and
     * the changed columns). The activities are validated again.
     */
    void set(String id, Object value) throws SystemException;

    /**
     * Sets a model attribute of a context.
     */
    void set(Object context, String id, Object value) throws SystemException;

    /**
     * Adds a row to a table attribute.
     *
     * @return the id of the new row
     */
    MOID addRow(String tableId, AttributeList row) throws SystemException;

    /**
     * Deletes a row of a table attribute.
     */
    void deleteRow(String tableId, MOID rowId) throws SystemException;

    /**
     * @return true if the model has changes to commit
     */
    boolean isModified();

    /**
     * @return the changes to commit, as HTML
     */
    String getModificationSummary();

    /**
     * @return the configuration of the NE of the workflow, label to value, for the summary
     */
    Map getNEConfiguration();

    /**
     * @return one of the WF_ constants
     */
    String getWorkflowState();

    /**
     * Commits the model.
     *
     * @return true if all changes were committed
     */
    boolean commit(IStatusFeedback fb);

    /**
     * Commits the model, reporting per operation.
     *
     * @return true if all changes were committed
     */
    boolean commit(IMultiStatusFeedback fb);

    /**
     * Ends the workflow without committing.
     */
    void cancel();

    /**
     * Drops all changes and starts the workflow again.
     */
    void reset();

    /**
     * Releases the model; the engine is not used afterwards.
     */
    void cleanUp();

    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);

    void addWorkflowListener(WorkflowListener listener);

    void removeWorkflowListener(WorkflowListener listener);
}
