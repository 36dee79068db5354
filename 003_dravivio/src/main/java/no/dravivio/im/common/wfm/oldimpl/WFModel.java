package no.dravivio.im.common.wfm.oldimpl;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.Logger;
import no.dravivio.common.feature.FeatureList;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.msg.SystemException;
import no.dravivio.im.common.feedback.IMultiStatusFeedback;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;

/**
 * The data of a workflow: an ordered set of {@link ModelAttribute}s, each identified by its name
 * and context (null for most). Subclasses add their attributes in {@link #initAttributes()}, which
 * runs once the model has its management server and, for an NE workflow, its NE (see
 * {@link #initialize()}). An NE model's base attributes hold the NE itself ("NE", activity
 * SELECT_NETWORK_ELEMENT).
 * <p>
 * {@link #commit(IStatusFeedback)} commits every dirty committable attribute; models with a commit
 * of their own override it.
 */
public class WFModel {

    protected static final Logger log = Logger.getLogger();

    /** The attribute holding the NE. */
    public static final String ATT_NE = "NE";

    /** The activity choosing the NE. */
    public static final String ACT_SELECT_NETWORK_ELEMENT = "SELECT_NETWORK_ELEMENT";

    private final List attributes = new ArrayList();
    /** The management server of the model (see {@link #getManagementServer()}). */
    protected transient ManagementServer server;
    private MOID neMoid;
    private String neType;
    private transient WFEngineImpl engine;
    private Exception commitException;

    public WFModel() throws MBeanException {
    }

    /**
     * Adds the attributes of the model. Here the NE attribute of an NE workflow.
     */
    protected void initAttributes() throws MBeanException {
        add(new ModelAttribute(ATT_NE, ACT_SELECT_NETWORK_ELEMENT, neMoid, true));
    }

    /**
     * Adds the attributes unless the model has some already.
     */
    public synchronized void initialize() throws MBeanException {
        if (attributes.isEmpty()) {
            initAttributes();
        }
    }

    /**
     * @return true once the model has attributes
     */
    public synchronized boolean isInitialized() {
        return !attributes.isEmpty();
    }

    // ------------------------------------------------------------------ attributes

    private int indexOf(Object context, String name) {
        for (int i = 0; i < attributes.size(); i++) {
            ModelAttribute a = (ModelAttribute) attributes.get(i);
            if (a.getName().equals(name) && (context == null ? a.getContext() == null : context.equals(a.getContext()))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Adds an attribute; it replaces one of the same name and context (keeping its place).
     */
    public synchronized void add(ModelAttribute att) {
        att.setModel(this);
        int i = indexOf(att.getContext(), att.getName());
        if (i >= 0) {
            attributes.set(i, att);
        } else {
            attributes.add(att);
        }
    }

    /**
     * Adds an attribute at the end; one of the same name and context is removed first.
     */
    public synchronized void addToEnd(ModelAttribute att) {
        att.setModel(this);
        int i = indexOf(att.getContext(), att.getName());
        if (i >= 0) {
            attributes.remove(i);
        }
        attributes.add(att);
    }

    /**
     * Adds an attribute for a column of a table row.
     *
     * @param row the row
     * @param name the attribute id
     * @param group the activity that edits it
     * @param imAttName the column
     */
    public void add(IMTableRow row, String name, String group, String imAttName) {
        row.setModel(this);
        add(new IMTableRow.ColumnAttribute(name, group, row, imAttName));
    }

    /**
     * Adds an attribute for a column of a table row at the end (one of the same name is removed
     * first).
     */
    public void addToEnd(IMTableRow row, String name, String group, String imAttName) {
        row.setModel(this);
        addToEnd(new IMTableRow.ColumnAttribute(name, group, row, imAttName));
    }

    /**
     * Adds one attribute per context, all of one name: attribute i has context contexts[i] and root
     * roots[i]. The class needs a constructor (String name, Object context, String group, MOID root,
     * String imAttPath), like IMAttribute's.
     *
     * @throws SystemException when an attribute cannot be made
     */
    public void addAllAttributes(String name, Object[] contexts, String group, MOID[] roots, String imAttPath, Class cls) {
        for (int i = 0; i < contexts.length; i++) {
            add((ModelAttribute) construct(cls, new Class[] {String.class, Object.class, String.class, MOID.class, String.class},
                    new Object[] {name, contexts[i], group, roots[i], imAttPath}));
        }
    }

    /**
     * Adds one table attribute per context, all of one name. The class needs a constructor (String
     * name, Object context, String group, MOID root, String imAttPath, String[] columns, String
     * rowClass), like IMTable's.
     */
    public void addAllTables(String name, Object[] contexts, String group, MOID[] roots, String imAttPath,
            String[] columns, String rowClass, Class cls) {
        for (int i = 0; i < contexts.length; i++) {
            add((ModelAttribute) construct(cls, new Class[] {String.class, Object.class, String.class, MOID.class, String.class,
                    String[].class, String.class}, new Object[] {name, contexts[i], group, roots[i], imAttPath, columns, rowClass}));
        }
    }

    /**
     * Builds an attribute by reflection; an inner class of a model gets this model as its outer
     * instance.
     *
     * @throws SystemException when the class has no such constructor or it fails
     */
    private Object construct(Class cls, Class[] sig, Object[] args) {
        try {
            Constructor c;
            Object[] a = args;
            try {
                c = cls.getDeclaredConstructor(sig);
            } catch (NoSuchMethodException e) {
                Class outer = cls.getEnclosingClass();
                if (outer == null || !outer.isInstance(this)) {
                    throw e;
                }
                Class[] sig2 = new Class[sig.length + 1];
                sig2[0] = outer;
                System.arraycopy(sig, 0, sig2, 1, sig.length);
                c = cls.getDeclaredConstructor(sig2);
                a = new Object[args.length + 1];
                a[0] = this;
                System.arraycopy(args, 0, a, 1, args.length);
            }
            c.setAccessible(true);
            return c.newInstance(a);
        } catch (Exception e) {
            throw new SystemException("Could not create attribute of class " + cls.getName(), e);
        }
    }

    /**
     * Removes the attribute of that name without context (or, if there is none, the first of that
     * name).
     *
     * @return the attribute removed, null if none
     */
    public synchronized ModelAttribute removeAttribute(String name) {
        int i = indexOf(null, name);
        if (i < 0) {
            i = indexOfName(name);
        }
        return i < 0 ? null : (ModelAttribute) attributes.remove(i);
    }

    /**
     * Removes the attribute of that name and context.
     *
     * @return the attribute removed, null if none
     */
    public synchronized ModelAttribute removeAttribute(Object context, String name) {
        int i = indexOf(context, name);
        return i < 0 ? null : (ModelAttribute) attributes.remove(i);
    }

    private int indexOfName(String name) {
        for (int i = 0; i < attributes.size(); i++) {
            if (((ModelAttribute) attributes.get(i)).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the attribute of that name without context (or, if there is none, the first of that
     *         name), null if none
     */
    public synchronized ModelAttribute getAttribute(String name) {
        int i = indexOf(null, name);
        if (i < 0) {
            i = indexOfName(name);
        }
        return i < 0 ? null : (ModelAttribute) attributes.get(i);
    }

    /**
     * @return the attribute of that name and context (or one added by the full name
     *         "&lt;context&gt;.&lt;name&gt;"), null if none
     */
    public synchronized ModelAttribute getAttribute(Object context, String name) {
        if (context == null) {
            return getAttribute(name);
        }
        int i = indexOf(context, name);
        if (i < 0) {
            i = indexOf(null, context + "." + name);
        }
        return i < 0 ? null : (ModelAttribute) attributes.get(i);
    }

    /**
     * @return all attributes in their order
     */
    public synchronized ModelAttribute[] getAttributes() {
        return (ModelAttribute[]) attributes.toArray(new ModelAttribute[attributes.size()]);
    }

    /**
     * @return the attributes of an activity, in their order
     */
    public synchronized List getAttributes(String actGroup) {
        List l = new ArrayList();
        for (Iterator it = attributes.iterator(); it.hasNext();) {
            ModelAttribute a = (ModelAttribute) it.next();
            if (actGroup == null ? a.getActGroup() == null : actGroup.equals(a.getActGroup())) {
                l.add(a);
            }
        }
        return l;
    }

    /**
     * @return the activity groups of the attributes, in the order they first appear
     */
    public synchronized List getActivityGroups() {
        List l = new ArrayList();
        for (Iterator it = attributes.iterator(); it.hasNext();) {
            String g = ((ModelAttribute) it.next()).getActGroup();
            if (g != null && !l.contains(g)) {
                l.add(g);
            }
        }
        return l;
    }

    /**
     * @return the value of an attribute, null if the model has none of that name
     */
    public Object getValue(String name) {
        ModelAttribute a = getAttribute(name);
        return a == null ? null : a.getValue();
    }

    /**
     * @return the value of an attribute of a context, null if there is none
     */
    public Object getValue(Object context, String name) {
        ModelAttribute a = getAttribute(context, name);
        return a == null ? null : a.getValue();
    }

    /**
     * Sets an attribute (one of no activity is added for a name the model does not have). Setting
     * "NE" also sets the NE of the model.
     */
    public void set(String id, Object value) {
        set(null, id, value);
    }

    /**
     * Sets an attribute.
     *
     * @param notify false to set it without telling the engine (no validation, no events)
     */
    public void set(String id, Object value, boolean notify) {
        if (notify) {
            set(null, id, value);
        } else {
            setQuietly(null, id, value);
        }
    }

    private ModelAttribute setQuietly(Object context, String id, Object value) {
        if (context == null && ATT_NE.equals(id) && (value == null || value instanceof MOID)) {
            setNeMoid((MOID) value);
        }
        ModelAttribute a = getAttribute(context, id);
        if (a == null || (context != null && !context.equals(a.getContext()))) {
            if (log.isDebugEnabled()) {
                log.debug("model " + getClass().getName() + " has no attribute " + id + (context == null ? "" : " of " + context)
                        + ": added");
            }
            a = new ModelAttribute(id, context, null, null, true);
            add(a);
        }
        a.setValue(value);
        return a;
    }

    /**
     * Sets an attribute of a context (one of no activity is added if there is none).
     */
    public void set(Object context, String id, Object value) {
        setQuietly(context, id, value);
        fireModelChanged(context, id);
    }

    // ------------------------------------------------------------------ NE and server

    /**
     * @return the NE of the workflow, null if none
     */
    public MOID getNeMoid() {
        return neMoid;
    }

    public void setNeMoid(MOID neMoid) {
        if (neMoid == null ? this.neMoid != null : !neMoid.equals(this.neMoid)) {
            this.neType = null;
        }
        this.neMoid = neMoid;
    }

    /**
     * @return the resource of the NE, null if none
     */
    public RID getResourceId() {
        return neMoid == null ? null : neMoid.getResourceId();
    }

    /**
     * @return the resource of the NE, null if none
     */
    public RID getRID() {
        return getResourceId();
    }

    /**
     * @return the equipment type of the NE with its release (e.g. "AXXEDGE_2_0", see
     *         {@link #getNEType(ManagementServer, MOID)}), null if unknown
     */
    public String getNEType() {
        if (neType == null && neMoid != null && getManagementServer() != null) {
            neType = getNEType(getManagementServer(), neMoid);
        }
        return neType;
    }

    /**
     * The equipment type joined with the NE's release, as the models name their NE types:
     * "&lt;type&gt;_&lt;major&gt;_&lt;minor&gt;" of the highest release feature
     * "&lt;type&gt;_&lt;major&gt;_&lt;minor&gt;" (lower case, e.g. "axxedge_2_0") enabled on the NE.
     *
     * @return that, the plain equipment type if the NE has no release feature, null if unknown
     */
    public static String getNEType(ManagementServer ms, MOID ne) {
        String type = ms.getEquipmentType(ne.getResourceId());
        FeatureList features = type == null ? null : ms.getFeatures(ne, true);
        if (features == null) {
            return type;
        }
        String prefix = type.toLowerCase() + "_";
        String release = null;
        for (Iterator it = features.keySet().iterator(); it.hasNext();) {
            String key = (String) it.next();
            String r = key.startsWith(prefix) ? key.substring(prefix.length()) : "";
            if (r.matches("\\d+_\\d+") && (release == null || releaseOrder(r) > releaseOrder(release))) {
                release = r;
            }
        }
        return release == null ? type : type + "_" + release;
    }

    private static int releaseOrder(String release) {
        int sep = release.indexOf('_');
        return Integer.parseInt(release.substring(0, sep)) * 1000 + Integer.parseInt(release.substring(sep + 1));
    }

    /**
     * @return true if the feature is enabled on the NE
     */
    public boolean isFeatureEnabled(String feature) {
        ManagementServer ms = getManagementServer();
        return neMoid != null && ms != null && ms.isEnabled(neMoid, feature);
    }

    /**
     * @return the management server given, else the one of this server (null if none runs)
     */
    public ManagementServer getManagementServer() {
        if (server == null) {
            try {
                server = (ManagementServer) ServiceLocator.getInstance().lookup("ManagementServer", false);
            } catch (RuntimeException e) {
                // none
            }
        }
        return server;
    }

    public void setManagementServer(ManagementServer managementServer) {
        this.server = managementServer;
    }

    /**
     * @return the device MO of the NE; none here
     */
    protected MOID getDeviceMOID() {
        return null;
    }

    /**
     * @return the management interfaces MO of the NE; none here
     */
    protected MOID getManagementIFMOID() {
        return null;
    }

    // ------------------------------------------------------------------ engine

    /**
     * @return the engine running the model, null if none
     */
    public WFEngineImpl getEngine() {
        return engine;
    }

    public void setEngine(WFEngineImpl engine) {
        this.engine = engine;
    }

    /**
     * An attribute changed: the engine validates the activities and tells its listeners.
     */
    public void fireModelChanged(String name) {
        fireModelChanged(null, name);
    }

    /**
     * An attribute of a context changed.
     */
    public void fireModelChanged(Object context, String name) {
        WFEngineImpl e = engine;
        if (e != null) {
            e.modelChanged(context, name);
        }
    }

    // ------------------------------------------------------------------ commit

    /**
     * @return true if some committable attribute was changed
     */
    public synchronized boolean isModified() {
        for (Iterator it = attributes.iterator(); it.hasNext();) {
            ModelAttribute a = (ModelAttribute) it.next();
            if (a.isCommittable() && a.isDirty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the committable attributes that were changed, in their order
     */
    public synchronized List getModifiedAttributes() {
        List l = new ArrayList();
        for (Iterator it = attributes.iterator(); it.hasNext();) {
            ModelAttribute a = (ModelAttribute) it.next();
            if (a.isCommittable() && a.isDirty()) {
                l.add(a);
            }
        }
        return l;
    }

    /**
     * Commits every changed committable attribute, in their order.
     *
     * @return true if all succeeded
     */
    public boolean commit(IStatusFeedback fb) {
        commitException = null;
        List todo = getModifiedAttributes();
        boolean ok = true;
        int n = todo.size();
        for (int i = 0; i < n; i++) {
            Committable c = (Committable) todo.get(i);
            try {
                if (!c.commit(fb)) {
                    ok = false;
                }
            } catch (Exception e) {
                ok = false;
                setCommitException(e);
                log.error("commit of " + c.getName() + " failed", e);
                if (fb != null) {
                    fb.setStatusText("Commit of " + c.getLabel() + " failed: " + e.getMessage());
                }
            }
            if (fb != null) {
                fb.setStatusProgress((i + 1) * 100 / n);
            }
        }
        if (fb != null) {
            fb.setStatusProgress(100);
        }
        return ok;
    }

    /**
     * Commits, reporting to a multi-operation feedback (as the overall status).
     */
    public boolean commit(IMultiStatusFeedback fb) {
        return commit(new MultiStatusFeedbackAdapter(fb));
    }

    /**
     * Keeps the exception that made the commit fail.
     */
    public void setCommitException(Exception e) {
        this.commitException = e;
    }

    /**
     * @return the exception that made the last commit fail, null if none
     */
    public Exception getCommitException() {
        return commitException;
    }

    // ------------------------------------------------------------------ clear, reset

    /**
     * Drops the values set in the workflow of all attributes.
     */
    public void clear() {
        ModelAttribute[] all = getAttributes();
        for (int i = 0; i < all.length; i++) {
            all[i].clear();
        }
    }

    /**
     * Removes all attributes (they are added again by initialize / initAttributes).
     */
    public void reset() {
        ModelAttribute[] all = getAttributes();
        for (int i = 0; i < all.length; i++) {
            try {
                all[i].cleanUp();
            } catch (RuntimeException e) {
                log.warn("clean up of " + all[i].getName() + " failed", e);
            }
        }
        synchronized (this) {
            attributes.clear();
        }
        commitException = null;
    }

    /**
     * Releases the attributes when the workflow ends.
     */
    public void cleanUp() {
        ModelAttribute[] all = getAttributes();
        for (int i = 0; i < all.length; i++) {
            try {
                all[i].cleanUp();
            } catch (RuntimeException e) {
                log.warn("clean up of " + all[i].getName() + " failed", e);
            }
        }
    }

    /**
     * An attribute holding ids (e.g. of the slots that are contexts of other attributes).
     */
    public static class IdAttribute extends ModelAttribute {

        public IdAttribute(String name, String[] ids) {
            super(name, null, null, ids, true);
        }

        /**
         * @param model the model (the attribute is not added to it here)
         */
        public IdAttribute(WFModel model, String name, String[] ids) {
            this(name, ids);
            setModel(model);
        }

        /**
         * @return the ids
         */
        public String[] getIds() {
            return (String[]) getValue();
        }
    }

    /**
     * An IStatusFeedback reporting to the overall status of a multi-operation feedback.
     */
    static class MultiStatusFeedbackAdapter implements IStatusFeedback {
        private final IMultiStatusFeedback mfb;
        private boolean registered;

        MultiStatusFeedbackAdapter(IMultiStatusFeedback mfb) {
            this.mfb = mfb;
        }

        private void update(String att, Object value) {
            if (mfb == null) {
                return;
            }
            if (!registered) {
                mfb.registerFeedback(IMultiStatusFeedback.MOID_OVERALL_STATUS, new String[] {"Commit"});
                registered = true;
            }
            no.dravivio.mgt.AttributeList l = new no.dravivio.mgt.AttributeList();
            l.add(att, value);
            mfb.updateFeedback(IMultiStatusFeedback.MOID_OVERALL_STATUS, l);
        }

        public void setStatusText(String text) {
            update(IMultiStatusFeedback.ATT_TEXT, text);
        }

        public void setStatusText(String text, int mode) {
            update(IMultiStatusFeedback.ATT_TEXT, text);
        }

        public void setStatusProgress(int progress) {
            update(IMultiStatusFeedback.ATT_PROGRESS, new Integer(progress));
        }

        public void setStatus(Object id, Object statusValue) {
            update(IMultiStatusFeedback.ATT_TEXT, String.valueOf(id) + ": " + statusValue);
        }
    }
}
