package no.dravivio.im.common.wfm.oldimpl;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.Logger;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.im.common.feedback.IMultiStatusFeedback;
import no.dravivio.mgt.ManagementServer;

import org.apache.commons.collections.Transformer;

/**
 * A named value of a workflow model. It belongs to an activity group (the activity whose page
 * edits it) and, optionally, to a context (e.g. the slot of a per-slot attribute; name and context
 * together identify it in the model). The value starts as the default given; setting it marks the
 * attribute dirty (changed in the workflow). A workflow attribute is state of the workflow itself
 * (e.g. the NE chosen), not data to commit; an activity is complete only when its workflow
 * attributes have a value.
 * <p>
 * Subclasses compute their value (override getValue) or commit it (see {@link Committable}).
 */
public class ModelAttribute {

    protected static final Logger log = Logger.getLogger();

    private final String name;
    private Object context;
    private String actGroup;
    private Object defData;
    private Object value;
    private boolean dirty;
    private boolean valueSet;
    private boolean workflowAttribute;
    private transient WFModel model;
    private transient ManagementServer managementServer;
    private Transformer transformer;

    /**
     * An attribute of no activity, without default.
     */
    public ModelAttribute(String name) {
        this(name, null, null, null, false);
    }

    /**
     * An attribute of no activity with a default value.
     */
    public ModelAttribute(String name, Object defData) {
        this(name, null, null, defData, false);
    }

    /**
     * An attribute of no activity, without default.
     *
     * @param isWorkflowAttribute true for state of the workflow itself
     */
    public ModelAttribute(String name, boolean isWorkflowAttribute) {
        this(name, null, null, null, isWorkflowAttribute);
    }

    /**
     * @param name the attribute id
     * @param actGroup the activity that edits it
     * @param defData the default value
     */
    public ModelAttribute(String name, String actGroup, Object defData) {
        this(name, null, actGroup, defData, false);
    }

    /**
     * @param isWorkflowAttribute true for state of the workflow itself
     */
    public ModelAttribute(String name, String actGroup, Object defData, boolean isWorkflowAttribute) {
        this(name, null, actGroup, defData, isWorkflowAttribute);
    }

    /**
     * An attribute of a context (e.g. a slot).
     */
    public ModelAttribute(String name, Object context, String actGroup, Object defData) {
        this(name, context, actGroup, defData, false);
    }

    /**
     * An attribute of a context (e.g. a slot).
     */
    public ModelAttribute(String name, Object context, String actGroup, Object defData, boolean isWorkflowAttribute) {
        if (name == null) {
            throw new IllegalArgumentException("attribute name is null");
        }
        this.name = name;
        this.context = context;
        this.actGroup = actGroup;
        this.defData = defData;
        this.value = defData;
        this.workflowAttribute = isWorkflowAttribute;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the context, null if the attribute has none
     */
    public Object getContext() {
        return context;
    }

    public void setContext(Object context) {
        this.context = context;
    }

    /**
     * @return the activity that edits the attribute, null if none
     */
    public String getActGroup() {
        return actGroup;
    }

    public void setActGroup(String actGroup) {
        this.actGroup = actGroup;
    }

    /**
     * @return the model the attribute was added to, null before
     */
    public WFModel getModel() {
        return model;
    }

    /**
     * Called when the attribute is added to a model.
     */
    public void setModel(WFModel model) {
        this.model = model;
    }

    /**
     * @return the management server set, else the one of the model (or of this server when the attribute is in no
     *         model), null if none is running
     */
    public ManagementServer getManagementServer() {
        if (managementServer != null) {
            return managementServer;
        }
        if (model != null && model.getManagementServer() != null) {
            return model.getManagementServer();
        }
        try {
            return (ManagementServer) ServiceLocator.getInstance().lookup("ManagementServer", false);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Sets the management server the attribute uses (instead of its model's).
     */
    public void setManagementServer(ManagementServer managementServer) {
        this.managementServer = managementServer;
    }

    /**
     * @return the value (the default until set), passed through the transformer if one is set (an
     *         iterator value row by row)
     */
    public Object getValue() {
        return applyTransformer(value);
    }

    /**
     * The value of an attribute that takes long to compute, reporting progress; here the same as
     * getValue().
     */
    public Object getValue(IStatusFeedback fb) {
        return getValue();
    }

    /**
     * The value of an attribute that takes long to compute, reporting progress per operation; here
     * the same as getValue().
     */
    public Object getValue(IMultiStatusFeedback fb) {
        return getValue();
    }

    /**
     * Sets the value; the attribute becomes dirty.
     */
    public void setValue(Object data) {
        this.value = data;
        this.valueSet = true;
        this.dirty = true;
    }

    /**
     * @return the value as set in the workflow (what a commit writes)
     */
    public Object getModifiedValue() {
        return value;
    }

    /**
     * @return the default value
     */
    public Object getDefaultValue() {
        return defData;
    }

    /**
     * @return the stored value, without computing or transforming
     */
    protected Object peekValue() {
        return value;
    }

    /**
     * @return true when the attribute holds what its activity needs: here a value (a model's
     *         attribute may ask more, e.g. a selection)
     */
    public boolean isValid() {
        return peekValue() != null;
    }

    /**
     * @return true if the value was changed in the workflow and not committed
     */
    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * @return true once a value was set in the workflow (until clear)
     */
    public boolean isSet() {
        return valueSet;
    }

    /**
     * @return true for state of the workflow itself, not data to commit
     */
    public boolean isWorkflowAttribute() {
        return workflowAttribute;
    }

    public void setWorkflowAttribute(boolean workflowAttribute) {
        this.workflowAttribute = workflowAttribute;
    }

    /**
     * @return true if the model commits this attribute; false here (see {@link Committable})
     */
    public boolean isCommittable() {
        return false;
    }

    /**
     * @return the text shown for the attribute; its name here
     */
    public String getLabel() {
        return name;
    }

    /**
     * Drops the value set in the workflow: back to the default, not dirty.
     */
    public void clear() {
        this.value = defData;
        this.valueSet = false;
        this.dirty = false;
    }

    /**
     * Releases what the attribute holds when the workflow ends; clears it here.
     */
    public void cleanUp() {
        clear();
    }

    /**
     * Sets a transformer applied to the value when read.
     */
    public void setTransformer(Transformer transformer) {
        this.transformer = transformer;
    }

    public Transformer getTransformer() {
        return transformer;
    }

    /**
     * The value passed through the transformer (an AxxIterator row by row); unchanged without one.
     */
    protected Object applyTransformer(Object v) {
        if (transformer == null || v == null) {
            return v;
        }
        if (v instanceof AxxIterator) {
            return new AxxIteratorWrapper((AxxIterator) v, transformer);
        }
        return transformer.transform(v);
    }

    /**
     * Tells the model (and through it the engine and its listeners) that this attribute changed.
     */
    protected void fireChanged() {
        if (model != null) {
            model.fireModelChanged(context, name);
        }
    }

    public String toString() {
        return getClass().getName() + "[" + (context == null ? "" : context + "/") + name + "=" + value
                + (dirty ? ", dirty" : "") + "]";
    }
}
