package no.dravivio.im.common.wfm.oldimpl;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.Logger;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.msg.SystemException;
import no.dravivio.im.common.feedback.IMultiStatusFeedback;
import no.dravivio.im.common.wfm.Activity;
import no.dravivio.im.common.wfm.WFEngine;
import no.dravivio.im.common.wfm.WFTable;
import no.dravivio.im.common.wfm.WorkflowListener;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;

/**
 * The workflow engine: runs a {@link WFModel} through its activities.
 * <p>
 * <b>Model.</b> A workflow not about one NE sets its model in its constructor
 * ({@link #setModel}). For an NE workflow setting the attribute "NE" (a MOID) chooses the model:
 * the first class of {@link #getSupportedModels()} whose static getNeTypes() lists the NE's
 * equipment type, plain or with its release ({@link WFModel#getNEType(ManagementServer, MOID)}),
 * else the first class listing "DEFAULT" or having no getNeTypes(); it is made with its no-argument
 * constructor, given the management server and the NE, and initialized. Values set before a model
 * exists are kept and set on the model once it is there.
 * <p>
 * <b>Activities.</b> The activities are the activity groups of the model's attributes, in the
 * order they first appear, plus any asked for by id ({@link #getActivity}) or made current; an NE
 * workflow without a model yet has the activity SELECT_NETWORK_ELEMENT, where its NE is chosen. After
 * every change all activities are validated in their order: each starts ENABLED, one disabled
 * earlier in the same pass stays DISABLED, the others get their state from {@link #validate}
 * (here: OK unless a workflow attribute of the activity is not valid: ModelAttribute.isValid).
 * The workflow state then becomes COMPLETE when every activity is OK or DISABLED (at least one OK,
 * none ERROR), else INCOMPLETE, unless the validation posted a state itself.
 * <p>
 * <b>End.</b> {@link #commit(IStatusFeedback)} commits the model: COMMITTING, then the end state
 * COMMITTED (every activity set to {@link #activityStateAfterCommit()}) or FAILED (the workflow
 * can be changed and committed again). {@link #cancel()} ends in CANCELLED. After COMMITTED or
 * CANCELLED the state only changes through {@link #reset()}.
 */
public class WFEngineImpl implements WFEngine {

    protected static final Logger log = Logger.getLogger();

    /** A model class whose getNeTypes() lists this is chosen for NE types no other class lists. */
    public static final String DEFAULT_NE_TYPE = "DEFAULT";

    private transient ManagementServer managementServer;
    private WFModel model;
    private final List activities = new ArrayList();
    private String currentActivity;
    private volatile String workflowState = WF_INITIAL;
    private volatile boolean commitInProgress;
    private boolean validating;
    private boolean statePosted;
    private final Map pending = new LinkedHashMap();
    private final List propertyListeners = new CopyOnWriteArrayList();
    private final List workflowListeners = new CopyOnWriteArrayList();

    public WFEngineImpl() {
    }

    // ------------------------------------------------------------------ server and model

    /**
     * @return the management server given, else the one of this server (null if none runs)
     */
    public ManagementServer getManagementServer() {
        if (managementServer == null) {
            try {
                managementServer = (ManagementServer) ServiceLocator.getInstance().lookup("ManagementServer", false);
            } catch (RuntimeException e) {
                // none
            }
        }
        return managementServer;
    }

    public void setManagementServer(ManagementServer managementServer) {
        this.managementServer = managementServer;
        if (model != null && managementServer != null) {
            model.setManagementServer(managementServer);
        }
    }

    /**
     * @return the id of the workflow; the simple class name here
     */
    public String getProcessDefinitionName() {
        return getClass().getSimpleName();
    }

    /**
     * @return the model classes of the workflow (see the class comment); here the class of the
     *         model set, if any
     */
    public Class[] getSupportedModels() {
        return model == null ? new Class[0] : new Class[] {model.getClass()};
    }

    /**
     * @return the model, null before one is set or chosen
     */
    public WFModel getModel() {
        return model;
    }

    /**
     * Sets the model: the engine becomes its engine, gives it the management server if it has
     * none, initializes it and validates the activities. Values set before are set on it.
     */
    public void setModel(WFModel newModel) throws MBeanException {
        WFModel old;
        synchronized (this) {
            old = model;
            model = newModel;
        }
        if (old != null && old != newModel) {
            old.setEngine(null);
            try {
                old.cleanUp();
            } catch (RuntimeException e) {
                log.warn("clean up of the old model failed", e);
            }
        }
        if (newModel == null) {
            return;
        }
        newModel.setEngine(this);
        if (getManagementServer() != null) {
            newModel.setManagementServer(getManagementServer());
        }
        newModel.initialize();
        syncActivities();
        applyPending();
        validateAll();
    }

    private void applyPending() {
        Map copy;
        synchronized (this) {
            copy = new LinkedHashMap(pending);
            pending.clear();
        }
        for (Iterator it = copy.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            model.set((String) e.getKey(), e.getValue());
        }
    }

    /**
     * Chooses the model for an NE (see the class comment) and gives it the NE.
     */
    protected void selectModel(MOID ne) throws SystemException {
        Class[] supported = getSupportedModels();
        ManagementServer ms = getManagementServer();
        String type = ms == null ? null : ms.getEquipmentType(ne.getResourceId());
        String versioned = ms == null ? null : WFModel.getNEType(ms, ne);
        Class chosen = null;
        Class fallback = null;
        for (int i = 0; i < supported.length && chosen == null; i++) {
            String[] types = neTypesOf(supported[i]);
            if (types == null) {
                if (fallback == null) {
                    fallback = supported[i];
                }
                continue;
            }
            for (int j = 0; j < types.length; j++) {
                if (type != null && (type.equals(types[j]) || versioned.equals(types[j]))) {
                    chosen = supported[i];
                    break;
                }
                if (DEFAULT_NE_TYPE.equals(types[j]) && fallback == null) {
                    fallback = supported[i];
                }
            }
        }
        if (chosen == null) {
            chosen = fallback;
        }
        if (chosen == null) {
            if (model != null) {
                // the model set by the engine itself stays
                model.setNeMoid(ne);
                return;
            }
            throw new SystemException("The NE type " + type + " is not supported by workflow " + getProcessDefinitionName());
        }
        try {
            if (model != null && model.getClass() == chosen) {
                if (!ne.equals(model.getNeMoid())) {
                    model.setNeMoid(ne);
                    model.reset();
                    model.initialize();
                    syncActivities();
                }
                return;
            }
            WFModel m = (WFModel) chosen.getDeclaredConstructor().newInstance();
            if (ms != null) {
                m.setManagementServer(ms);
            }
            m.setNeMoid(ne);
            setModel(m);
        } catch (SystemException e) {
            throw e;
        } catch (Exception e) {
            throw new SystemException("Could not create the model " + chosen.getName() + " for " + ne, e);
        }
    }

    /**
     * @return the NE types listed by the model class's static getNeTypes(), null if it has none
     */
    protected static String[] neTypesOf(Class modelClass) {
        try {
            Method m = modelClass.getMethod("getNeTypes");
            if (!Modifier.isStatic(m.getModifiers())) {
                return null;
            }
            Object r = m.invoke(null);
            return r instanceof String[] ? (String[]) r : new String[0];
        } catch (NoSuchMethodException e) {
            return null;
        } catch (Exception e) {
            log.warn("getNeTypes of " + modelClass.getName() + " failed", e);
            return new String[0];
        }
    }

    // ------------------------------------------------------------------ attributes

    /**
     * @return the model attribute of that id, null if none
     */
    public ModelAttribute getAttribute(String id) {
        WFModel m = model;
        return m == null ? null : m.getAttribute(id);
    }

    /**
     * @return the model attribute of that context and id, null if none
     */
    public ModelAttribute getAttribute(Object context, String id) {
        WFModel m = model;
        return m == null ? null : m.getAttribute(context, id);
    }

    public Object get(String id) throws SystemException {
        WFModel m = model;
        if (m == null) {
            synchronized (this) {
                return pending.get(id);
            }
        }
        return m.getValue(id);
    }

    public Object get(Object context, String id) throws SystemException {
        WFModel m = model;
        return m == null ? null : m.getValue(context, id);
    }

    public Object fetch(String id, IStatusFeedback fb) throws SystemException {
        ModelAttribute a = requireAttribute(id);
        return a.getValue(fb);
    }

    public Object fetch(String id, IMultiStatusFeedback fb) throws SystemException {
        ModelAttribute a = requireAttribute(id);
        return a.getValue(fb);
    }

    private ModelAttribute requireAttribute(String id) {
        ModelAttribute a = getAttribute(id);
        if (a == null) {
            throw new SystemException("Workflow " + getProcessDefinitionName() + " has no attribute " + id);
        }
        return a;
    }

    /**
     * Sets a model attribute; "NE" first chooses the model (see the class comment).
     */
    public void set(String id, Object value) throws SystemException {
        if (ATT_NE.equals(id) && value instanceof MOID) {
            selectModel((MOID) value);
        }
        WFModel m = model;
        if (m == null) {
            synchronized (this) {
                pending.put(id, value);
            }
            firePropertyChange(null, id, value);
            return;
        }
        m.set(id, value);
    }

    public void set(Object context, String id, Object value) throws SystemException {
        if (context == null) {
            set(id, value);
            return;
        }
        WFModel m = model;
        if (m == null) {
            throw new SystemException("Workflow " + getProcessDefinitionName() + " has no model yet");
        }
        m.set(context, id, value);
    }

    public MOID addRow(String tableId, AttributeList row) throws SystemException {
        ModelAttribute a = requireAttribute(tableId);
        if (!(a instanceof WFTable)) {
            throw new SystemException(tableId + " is no table");
        }
        MOID id = ((WFTable) a).addRow(row);
        modelChanged(a.getContext(), tableId);
        return id;
    }

    public void deleteRow(String tableId, MOID rowId) throws SystemException {
        ModelAttribute a = requireAttribute(tableId);
        if (!(a instanceof WFTable)) {
            throw new SystemException(tableId + " is no table");
        }
        ((WFTable) a).deleteRow(rowId);
        modelChanged(a.getContext(), tableId);
    }

    /**
     * @return true if the attribute was set in the workflow
     */
    public boolean isAttributeSet(String id) {
        ModelAttribute a = getAttribute(id);
        if (a == null) {
            synchronized (this) {
                return pending.get(id) != null;
            }
        }
        return a.isSet() || a.isDirty();
    }

    /**
     * The model reports a changed attribute: listeners are told the value set (not computed: a
     * model's getValue() may compute anew, e.g. the NE list of a scope, dropping its selection),
     * the activities validated.
     */
    public void modelChanged(Object context, String id) {
        Object value = null;
        try {
            ModelAttribute a = getAttribute(context, id);
            value = a == null ? null : a.peekValue();
        } catch (RuntimeException e) {
            if (log.isDebugEnabled()) {
                log.debug("value of " + id + " not readable for the change event", e);
            }
        }
        firePropertyChange(context, id, value);
        validateAll();
    }

    public boolean isModified() {
        WFModel m = model;
        return m != null && m.isModified();
    }

    // ------------------------------------------------------------------ activities

    /**
     * Adds the activity groups of the model that are not activities yet.
     */
    protected void syncActivities() {
        WFModel m = model;
        if (m == null) {
            return;
        }
        for (Iterator it = m.getActivityGroups().iterator(); it.hasNext();) {
            getActivity((String) it.next());
        }
    }

    public Activity[] getActivities() {
        if (model == null && isNeWorkflow()) {
            getActivity(WFModel.ACT_SELECT_NETWORK_ELEMENT);
        }
        synchronized (activities) {
            return (Activity[]) activities.toArray(new Activity[activities.size()]);
        }
    }

    public Activity getActivity(String id) {
        GenericActivity added = null;
        GenericActivity previous = null;
        synchronized (activities) {
            for (Iterator it = activities.iterator(); it.hasNext();) {
                GenericActivity a = (GenericActivity) it.next();
                if (a.getId().equals(id)) {
                    return a;
                }
            }
            added = new GenericActivity(id);
            previous = activities.isEmpty() ? null : (GenericActivity) activities.get(activities.size() - 1);
            activities.add(added);
        }
        for (Iterator it = workflowListeners.iterator(); it.hasNext();) {
            WorkflowListener l = (WorkflowListener) it.next();
            try {
                l.activityAdded(previous, added);
            } catch (RuntimeException e) {
                log.warn("workflow listener failed", e);
            }
        }
        return added;
    }

    /**
     * @return true if a model class of the workflow lists NE types (the NE chooses the model)
     */
    protected boolean isNeWorkflow() {
        Class[] supported = getSupportedModels();
        for (int i = 0; i < supported.length; i++) {
            if (neTypesOf(supported[i]) != null) {
                return true;
            }
        }
        return false;
    }

    private GenericActivity[] genericActivities() {
        synchronized (activities) {
            return (GenericActivity[]) activities.toArray(new GenericActivity[activities.size()]);
        }
    }

    public String getCurrentActivity() {
        return currentActivity;
    }

    public synchronized void setCurrentActivity(String activityId) throws SystemException {
        if (activityId != null) {
            getActivity(activityId);
        }
        String old = currentActivity;
        currentActivity = activityId;
        if (activityId == null ? old != null : !activityId.equals(old)) {
            fireWorkflowProperty(PROP_CURRENT_ACTIVITY, old, activityId);
            for (Iterator it = workflowListeners.iterator(); it.hasNext();) {
                try {
                    ((WorkflowListener) it.next()).currentActivityChanged(activityId);
                } catch (RuntimeException e) {
                    log.warn("workflow listener failed", e);
                }
            }
        }
        validateAll();
    }

    /**
     * Sets every activity after the given one DISABLED.
     */
    public void disableAllActivitiesAfterActivity(String activityId) {
        boolean after = false;
        Activity[] all = getActivities();
        for (int i = 0; i < all.length; i++) {
            if (after) {
                all[i].setState(Activity.STATE_DISABLED);
            } else if (all[i].getId().equals(activityId)) {
                after = true;
            }
        }
    }

    /**
     * Validates one activity (see the class comment): OK unless a workflow attribute of it is not
     * valid (then ENABLED).
     */
    public void validate(Activity act) {
        WFModel m = model;
        if (m == null) {
            act.setState(Activity.STATE_ENABLED);
            return;
        }
        List atts = m.getAttributes(act.getId());
        for (Iterator it = atts.iterator(); it.hasNext();) {
            ModelAttribute a = (ModelAttribute) it.next();
            if (a.isWorkflowAttribute() && !a.isValid()) {
                act.setState(Activity.STATE_ENABLED);
                return;
            }
        }
        act.setState(Activity.STATE_OK);
    }

    /**
     * Called after {@link #validate} of each activity with its attributes (name to attribute);
     * nothing here.
     */
    public void validateWorkflowState(Map map, GenericActivity activity) {
    }

    /**
     * Validates all activities in their order and posts the workflow state (see the class
     * comment). Nothing happens during a commit or after the workflow ended.
     */
    protected void validateAll() {
        GenericActivity[] all;
        Map before = new HashMap();
        synchronized (this) {
            if (validating || commitInProgress || isEnded()) {
                return;
            }
            validating = true;
            statePosted = false;
        }
        try {
            all = genericActivities();
            for (int i = 0; i < all.length; i++) {
                before.put(all[i].getId(), all[i].getState());
                all[i].setState(Activity.STATE_ENABLED);
            }
            for (int i = 0; i < all.length; i++) {
                GenericActivity a = all[i];
                if (a.isDisabled()) {
                    continue;
                }
                try {
                    validate(a);
                    validateWorkflowState(attributeMap(a.getId()), a);
                } catch (RuntimeException e) {
                    log.error("validation of activity " + a.getId() + " failed", e);
                    a.setState(Activity.STATE_ERROR);
                }
            }
            // activities asked for during the pass
            all = genericActivities();
        } finally {
            synchronized (this) {
                validating = false;
            }
        }
        boolean anyOk = false;
        boolean complete = true;
        for (int i = 0; i < all.length; i++) {
            String s = all[i].getState();
            if (Activity.STATE_OK.equals(s)) {
                anyOk = true;
            } else if (!Activity.STATE_DISABLED.equals(s)) {
                complete = false;
            }
            if (!s.equals(before.get(all[i].getId()))) {
                postActivityChange(all[i]);
            }
        }
        if (!statePosted) {
            postWorkflowState(complete && anyOk ? WF_COMPLETE : WF_INCOMPLETE);
        }
    }

    private Map attributeMap(String actGroup) {
        Map m = new LinkedHashMap();
        WFModel wm = model;
        if (wm != null) {
            for (Iterator it = wm.getAttributes(actGroup).iterator(); it.hasNext();) {
                ModelAttribute a = (ModelAttribute) it.next();
                m.put(a.getName(), a);
            }
        }
        return m;
    }

    private boolean isEnded() {
        return WF_COMMITTED.equals(workflowState) || WF_CANCELLED.equals(workflowState);
    }

    // ------------------------------------------------------------------ state and events

    public String getWorkflowState() {
        return workflowState;
    }

    /**
     * Sets the workflow state and tells the listeners.
     */
    public void postWorkflowState(String state) {
        String old;
        synchronized (this) {
            if (validating) {
                statePosted = true;
            }
            old = workflowState;
            if (state == null || state.equals(old)) {
                return;
            }
            workflowState = state;
        }
        fireWorkflowProperty(PROP_WORKFLOW_STATE, old, state);
        for (Iterator it = workflowListeners.iterator(); it.hasNext();) {
            try {
                ((WorkflowListener) it.next()).workflowStateChanged(state);
            } catch (RuntimeException e) {
                log.warn("workflow listener failed", e);
            }
        }
    }

    /**
     * Tells the listeners that the state of an activity changed.
     */
    public void postActivityChange(Activity act) {
        fireWorkflowProperty(PROP_ACTIVITY, null, act);
        for (Iterator it = workflowListeners.iterator(); it.hasNext();) {
            try {
                ((WorkflowListener) it.next()).activityChanged(act);
            } catch (RuntimeException e) {
                log.warn("workflow listener failed", e);
            }
        }
    }

    private void fireWorkflowProperty(String name, Object old, Object value) {
        PropertyChangeEvent e = new PropertyChangeEvent(getProcessDefinitionName(), name, old, value);
        for (Iterator it = propertyListeners.iterator(); it.hasNext();) {
            try {
                ((PropertyChangeListener) it.next()).propertyChange(e);
            } catch (RuntimeException ex) {
                log.warn("property change listener failed", ex);
            }
        }
    }

    /**
     * Tells the listeners that a model attribute changed.
     */
    protected void firePropertyChange(Object context, String id, Object value) {
        PropertyChangeEvent e = new PropertyChangeEvent(context != null ? context : getProcessDefinitionName(), id, null,
                value);
        for (Iterator it = propertyListeners.iterator(); it.hasNext();) {
            try {
                ((PropertyChangeListener) it.next()).propertyChange(e);
            } catch (RuntimeException ex) {
                log.warn("property change listener failed", ex);
            }
        }
        for (Iterator it = workflowListeners.iterator(); it.hasNext();) {
            try {
                ((WorkflowListener) it.next()).attributeChanged(context, id, value);
            } catch (RuntimeException ex) {
                log.warn("workflow listener failed", ex);
            }
        }
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        if (listener != null && !propertyListeners.contains(listener)) {
            propertyListeners.add(listener);
        }
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyListeners.remove(listener);
    }

    public void addWorkflowListener(WorkflowListener listener) {
        if (listener != null && !workflowListeners.contains(listener)) {
            workflowListeners.add(listener);
        }
    }

    public void removeWorkflowListener(WorkflowListener listener) {
        workflowListeners.remove(listener);
    }

    // ------------------------------------------------------------------ summary

    /**
     * @return the changed committable attributes with their new values, after the NE
     *         configuration, as HTML
     */
    public String getModificationSummary() {
        StringBuffer sb = new StringBuffer("<html><body>");
        try {
            Map conf = getNEConfiguration();
            if (!conf.isEmpty()) {
                sb.append("<b>Network element</b><br>");
                for (Iterator it = conf.entrySet().iterator(); it.hasNext();) {
                    Map.Entry e = (Map.Entry) it.next();
                    sb.append(e.getKey()).append(": ").append(e.getValue()).append("<br>");
                }
                sb.append("<br>");
            }
            WFModel m = model;
            List changed = m == null ? new ArrayList() : m.getModifiedAttributes();
            if (changed.isEmpty()) {
                sb.append("No changes to commit");
            } else {
                sb.append("<b>Changes</b><br>");
                for (Iterator it = changed.iterator(); it.hasNext();) {
                    ModelAttribute a = (ModelAttribute) it.next();
                    if (a.isWorkflowAttribute()) {
                        continue;
                    }
                    sb.append(a.getContext() == null ? "" : a.getContext() + " ").append(a.getLabel()).append(": ")
                            .append(Committable.prettyPrint(a.getModifiedValue())).append("<br>");
                }
            }
        } catch (RuntimeException e) {
            log.error("Could not generate summary", e);
            sb.append(generateError());
        }
        sb.append("</body></html>");
        return sb.toString();
    }

    /**
     * @return the text put in a summary that could not be made
     */
    public String generateError() {
        return "<br><b>The summary could not be generated. Please see the log for details.</b>";
    }

    public Map getNEConfiguration() {
        WFModel m = model;
        return m == null ? new LinkedHashMap() : getNEConfiguration(m);
    }

    /**
     * @return label to value of the model's NE: the NE and its type (a new, changeable map)
     */
    protected Map getNEConfiguration(WFModel model) {
        Map m = new LinkedHashMap();
        if (model.getNeMoid() != null) {
            m.put("Network Element", Committable.prettyPrint(model.getNeMoid()));
            String type = model.getNEType();
            if (type != null) {
                m.put("NE Type", type);
            }
        }
        return m;
    }

    // ------------------------------------------------------------------ commit and end

    public boolean isCommitInProgress() {
        return commitInProgress;
    }

    /**
     * @return the state of every activity after a successful commit; OK here
     */
    protected String activityStateAfterCommit() {
        return Activity.STATE_OK;
    }

    private WFModel startCommit() {
        synchronized (this) {
            if (commitInProgress) {
                throw new SystemException("A commit of workflow " + getProcessDefinitionName() + " is in progress");
            }
            if (isEnded()) {
                throw new SystemException("Workflow " + getProcessDefinitionName() + " has ended (" + workflowState + ")");
            }
            if (model == null) {
                throw new SystemException("Workflow " + getProcessDefinitionName() + " has no model to commit");
            }
            commitInProgress = true;
        }
        postWorkflowState(WF_COMMITTING);
        return model;
    }

    private boolean endCommit(boolean ok) {
        synchronized (this) {
            commitInProgress = false;
        }
        if (ok) {
            String s = activityStateAfterCommit();
            Activity[] all = getActivities();
            for (int i = 0; i < all.length; i++) {
                if (!s.equals(all[i].getState())) {
                    all[i].setState(s);
                    postActivityChange(all[i]);
                }
            }
            postWorkflowState(WF_COMMITTED);
        } else {
            postWorkflowState(WF_FAILED);
        }
        return ok;
    }

    public boolean commit(IStatusFeedback fb) {
        WFModel m = startCommit();
        boolean ok = false;
        try {
            ok = m.commit(fb);
        } catch (RuntimeException e) {
            log.error("commit of workflow " + getProcessDefinitionName() + " failed", e);
            m.setCommitException(e);
        } finally {
            ok = endCommit(ok);
        }
        return ok;
    }

    public boolean commit(IMultiStatusFeedback fb) {
        WFModel m = startCommit();
        boolean ok = false;
        try {
            ok = m.commit(fb);
        } catch (RuntimeException e) {
            log.error("commit of workflow " + getProcessDefinitionName() + " failed", e);
            m.setCommitException(e);
        } finally {
            ok = endCommit(ok);
        }
        return ok;
    }

    public void cancel() {
        boolean open;
        synchronized (this) {
            open = !commitInProgress && !isEnded();
        }
        if (open) {
            postWorkflowState(WF_CANCELLED);
        }
        cleanUp();
    }

    public void reset() {
        WFModel m = model;
        synchronized (this) {
            workflowState = WF_INITIAL;
            currentActivity = null;
            pending.clear();
        }
        if (m != null) {
            m.reset();
            try {
                m.initialize();
            } catch (MBeanException e) {
                throw new SystemException("Could not initialize the model of workflow " + getProcessDefinitionName(), e);
            }
            syncActivities();
        }
        validateAll();
    }

    public void cleanUp() {
        WFModel m = model;
        if (m != null) {
            try {
                m.cleanUp();
            } catch (RuntimeException e) {
                log.warn("clean up of the model failed", e);
            }
        }
    }

    public String toString() {
        return getClass().getName() + "[" + getProcessDefinitionName() + ", " + workflowState + ", current "
                + currentActivity + "]";
    }
}
