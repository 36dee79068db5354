package no.dravivio.mgt;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.Logger;
import no.dravivio.common.as.DefaultBaseService;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.feature.Feature;
import no.dravivio.common.feature.FeatureList;
import no.dravivio.common.msg.SystemException;
import no.dravivio.mgt.db.MBeanContainerDB;
import no.dravivio.mgt.impl.AbstractManagedResource;
import no.dravivio.mgt.impl.MBeanRepositoryImpl;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationFilter;
import no.dravivio.mgt.notification.NotificationHandler;
import no.dravivio.mgt.notification.NotificationListener;
import no.dravivio.mgt.notification.OCNotification;
import no.dravivio.mgt.notification.ODNotification;
import no.dravivio.mgt.notification.SequenceNumberGenerator;
import no.dravivio.mgt.query.AnyElement;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;
import no.dravivio.mgt.query_new.SynchLoaderManager;
import no.dravivio.mgt.relation.Relation;
import no.dravivio.mgt.relation.RelationService;
import no.dravivio.mgt.relation.RelationServiceDB;

/**
 * The MBean container (service "MBeanContainer"): holds the managed resources by RID and carries
 * out the management operations on the MBeans they hold. A MOID without RID is of the default
 * resource, which the container creates when it starts (class from the service property
 * "DefaultResource", default no.dravivio.mgt.impl.DBResource). Notifications it gets (e.g. the
 * deletions its stores report) and those of MBean creation go to its listeners and to the
 * notification handler (service property "NotificationHandler", default "NotificationHandler").
 */
public class DefaultMBeanContainer extends DefaultBaseService implements MBeanContainer {

    private static final Logger log = Logger.getLogger();

    private static final String DEFAULT_RESOURCE = "no.dravivio.mgt.impl.DBResource";

    private final Map<RID, ManagedResource> resources = new LinkedHashMap<RID, ManagedResource>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private ManagedResource defaultResource;
    private MBeanRepository repository;
    private NotificationHandler notificationHandler;

    private static final class Listener {
        private final NotificationListener listener;
        private final NotificationFilter filter;
        private final Object handback;

        Listener(NotificationListener listener, NotificationFilter filter, Object handback) {
            this.listener = listener;
            this.filter = filter;
            this.handback = handback;
        }
    }

    public void init(Properties properties) {
        super.init(properties);
        ServiceLocator locator = ServiceLocator.getInstance();
        notificationHandler = (NotificationHandler) locator.lookup(
                properties.getProperty("NotificationHandler", "NotificationHandler"), true);
        ConfigManager configManager = (ConfigManager) locator.lookup(
                properties.getProperty("ConfigManager", ConfigManager.SERVICE_NAME), true);
        repository = new MBeanRepositoryImpl(this, configManager);
    }

    /**
     * Makes and adds the default resource, reports ready, then starts the resource (whose MBeans
     * may then reach the management server, which waits for this container).
     */
    public void startup() {
        String cls = getProperties().getProperty("DefaultResource", DEFAULT_RESOURCE);
        ManagedResource res;
        try {
            res = (ManagedResource) Class.forName(cls).newInstance();
        } catch (Exception e) {
            throw new SystemException("Cannot make the default resource " + cls, e);
        }
        res.init(getProperties(), this);
        insertMResource(res);
        super.startup();
        res.startup();
    }

    public void shutdown() {
        for (ManagedResource res : getMResources()) {
            try {
                res.shutdown(false);
            } catch (RuntimeException e) {
                log.warn("Shutdown of " + res.getRID() + " failed", e);
            }
        }
        super.shutdown();
    }

    // ---------------------------------------------------------------- resources

    /**
     * Adds a resource under its RID; the first one added is the default resource.
     */
    public synchronized void insertMResource(ManagedResource res) {
        if (res.getMBeanContainer() == null) {
            Properties props = res.getProperties();
            res.init(props == null ? new Properties() : props, this);
        }
        resources.put(res.getRID(), res);
        if (defaultResource == null) {
            defaultResource = res;
        }
    }

    /**
     * Shuts the resource down and drops its MBeans.
     */
    public void deleteMResource(RID rid) {
        ManagedResource res;
        synchronized (this) {
            res = resources.remove(rid);
            if (res == defaultResource) {
                defaultResource = null;
            }
        }
        if (res == null) {
            throw new InstanceNotFoundException("No resource " + rid);
        }
        res.shutdown(false);
        res.getContainerDB().deleteMResource(rid);
    }

    /**
     * The resource of the RID, the default resource for null; null if there is none.
     */
    public synchronized ManagedResource getMResource(RID rid) {
        if (rid == null) {
            return defaultResource;
        }
        return resources.get(rid);
    }

    public synchronized Collection<ManagedResource> getMResources() {
        return new ArrayList<ManagedResource>(resources.values());
    }

    /**
     * @param moid a MOID; null or one without RID stands for the default resource
     */
    private ManagedResource resourceOf(MOID moid) {
        ManagedResource res = getMResource(moid == null ? null : moid.getResourceId());
        if (res == null) {
            throw new InstanceNotFoundException("No resource for " + moid, moid);
        }
        return res;
    }

    /**
     * @return the MOID with the RID of the resource that holds it (a MOID without RID is one of
     *         the default resource)
     */
    private static MOID inResource(MOID moid, ManagedResource res) {
        if (moid.getResourceId() != null || res.getRID() == null) {
            return moid;
        }
        return new MOID(moid.getClassname(), moid.getObjectId() == null ? null : moid.getObjectId().getId(),
                res.getRID());
    }

    /**
     * The MBean of the MOID; when its resource does not hold it yet, the resource is queried for
     * it first (which lets its loaders create it).
     */
    private Mo mbean(MOID moid) {
        ManagedResource res = resourceOf(moid);
        moid = inResource(moid, res);
        MBeanContainerDB db = res.getContainerDB();
        Mo mo;
        try {
            mo = db.getMBean(moid);
        } catch (InstanceNotFoundException e) {
            MOIDList found = res.queryMBeans(moid);
            if (found == null || !found.contains(moid)) {
                throw e;
            }
            mo = db.getMBean(moid);
        }
        if (mo instanceof DefaultMo && ((DefaultMo) mo).context == null) {
            // put in the store without initialisation, e.g. a table of the database
            ((DefaultMo) mo).setContext(new MBeanContext(res, null, null, notificationHandler));
        }
        return mo;
    }

    public MBeanRepository getMBeanRepository() {
        return repository;
    }

    public MBeanInfo getMBeanInfo(MOID moid) {
        ManagedResource res = getMResource(moid.getResourceId());
        if (res != null && moid.getObjectId() != null) {
            try {
                Mo mo = res.getContainerDB().getMBean(inResource(moid, res));
                if (mo instanceof DynamicMBean) {
                    return ((DynamicMBean) mo).getMBeanInfo();
                }
            } catch (InstanceNotFoundException e) {
                // described by its class
            }
        }
        return repository.getMBeanInfo(moid);
    }

    public boolean isTransientMBean(MOID moid) {
        ManagedResource res = getMResource(moid.getResourceId());
        if (res == null) {
            return false;
        }
        try {
            return res.getContainerDB().getMBean(inResource(moid, res)) instanceof TransientDynamicMBean;
        } catch (InstanceNotFoundException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- life cycle

    /**
     * Gives a new MBean its context, calls its onCreate and announces it.
     */
    public void initialize(Mo mo) {
        MOID moid = mo.getId();
        ManagedResource res = getMResource(moid.getResourceId());
        if (mo instanceof MBean) {
            ((MBean) mo).setContext(new MBeanContext(res, null, null, notificationHandler));
            ((MBean) mo).onCreate();
        }
        handleNotification(new OCNotification(moid, SequenceNumberGenerator.getInstance().getSequnceNumber()), null);
    }

    /**
     * Calls the MBean's onDelete.
     *
     * @return the notification of its deletion, for the store to send
     */
    public Notification deinitialize(Mo mo) {
        if (mo instanceof MBean) {
            ((MBean) mo).onDelete();
        }
        return new ODNotification(mo.getId(), SequenceNumberGenerator.getInstance().getSequnceNumber());
    }

    // ---------------------------------------------------------------- features

    public FeatureList getFeatures(MOID moid, boolean onlyEnabled) {
        return resourceOf(moid).getFeatures(onlyEnabled);
    }

    public boolean isEnabled(MOID moid, String featureName) {
        return resourceOf(moid).getFeatures(false).isEnabled(featureName);
    }

    public void setFeatureEnabled(MOID moid, String featureName, boolean enabled) {
        resourceOf(moid).setFeatureEnabled(featureName, enabled);
    }

    public Feature getFeature(MOID moid, String featureName) {
        return resourceOf(moid).getFeatures(false).getFeature(featureName);
    }

    // ---------------------------------------------------------------- operations

    public Object getAttribute(MOID moid, String attribute) throws MBeanException {
        Mo mo = mbean(moid);
        if (mo instanceof DynamicMBean) {
            return ((DynamicMBean) mo).getAttribute(attribute);
        }
        return standardGet(mo, attribute);
    }

    public AttributeList getAttributes(MOID moid, String[] attributes) throws MBeanException {
        Mo mo = mbean(moid);
        if (mo instanceof DynamicMBean) {
            return ((DynamicMBean) mo).getAttributes(attributes);
        }
        AttributeList result = new AttributeList();
        String[] names = attributes == null ? new String[]{"Id"} : attributes;
        for (int i = 0; i < names.length; i++) {
            result.add(names[i], standardGet(mo, names[i]));
        }
        return result;
    }

    public void setAttribute(MOID moid, Attribute attribute) throws MBeanException {
        AttributeList list = new AttributeList();
        list.add(attribute);
        set(moid, list, attribute);
    }

    public void setAttributes(MOID moid, AttributeList attributes) throws MBeanException {
        set(moid, attributes, null);
    }

    /**
     * Sets the attributes (a single one through setAttribute, when given). When one of them is
     * named "treeEffecting" by a relation loader of the MBean (an AUG-1's or TUG-3's Structure, a
     * slot's ExpectedModule), the MBean's relations are loaded again after the set, and the
     * relations that the set and the load make or drop go to the notification handler: the
     * management tree follows them.
     */
    private void set(MOID moid, AttributeList attributes, Attribute single) throws MBeanException {
        Mo mo = mbean(moid);
        ManagedResource res = resourceOf(moid);
        QueryPath relations = new QueryPath(new QueryPathElement[] {
            new QueryPathElement(null, null, null, inResource(moid, res), null), new AnyElement()});
        SynchLoaderManager loaders = res instanceof AbstractManagedResource
            ? ((AbstractManagedResource) res).getSynchLoaderManager() : null;
        RelationServiceDB told = loaders != null && notificationHandler != null && loaders.hasRelationLoader(relations)
            && loaders.isTreeEffectingAttribute(relations, attributes) ? res.getRelationDB() : null;
        if (told != null) {
            told.addNotificationListener(notificationHandler);
        }
        try {
            if (mo instanceof DynamicMBean && single != null) {
                ((DynamicMBean) mo).setAttribute(single);
            } else if (mo instanceof DynamicMBean) {
                ((DynamicMBean) mo).setAttributes(attributes);
            } else {
                for (Attribute a : attributes) {
                    standardCall(mo, "set" + a.getName(), new Object[]{a.getValue()}, null);
                }
            }
            if (told != null) {
                try {
                    res.queryMBeans(relations);
                } catch (RuntimeException e) {
                    log.warn("Relations of " + moid + " not loaded again", e);
                }
            }
        } finally {
            if (told != null) {
                told.removeNotificationListener(notificationHandler);
            }
        }
    }

    /**
     * Creates the MBean in the resource of its RID.
     *
     * @param signature class names (or primitive type names) of the constructor parameters
     */
    public MOID create(MOID moid, Object[] params, String[] signature) throws MBeanException {
        Class[] sigs = null;
        if (signature != null) {
            sigs = new Class[signature.length];
            for (int i = 0; i < signature.length; i++) {
                sigs[i] = toClass(signature[i]);
            }
        }
        ManagedResource res = resourceOf(moid);
        if (moid.getResourceId() == null) {
            moid = inResource(moid, res);
        }
        Mo mo = res.getContainerDB().create(moid, params, sigs);
        if (mo == null) {
            throw new OperationException("Could not create " + moid, moid);
        }
        return mo.getId();
    }

    private static Class toClass(String name) {
        if ("int".equals(name)) {
            return Integer.TYPE;
        }
        if ("long".equals(name)) {
            return Long.TYPE;
        }
        if ("boolean".equals(name)) {
            return Boolean.TYPE;
        }
        if ("double".equals(name)) {
            return Double.TYPE;
        }
        if ("float".equals(name)) {
            return Float.TYPE;
        }
        if ("short".equals(name)) {
            return Short.TYPE;
        }
        if ("byte".equals(name)) {
            return Byte.TYPE;
        }
        if ("char".equals(name)) {
            return Character.TYPE;
        }
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new ReflectionException(e);
        }
    }

    /**
     * Deletes the MBean and the relations it plays a role in.
     */
    public void delete(MOID moid) {
        ManagedResource res = resourceOf(moid);
        moid = inResource(moid, res);
        res.getContainerDB().getMBean(moid);
        res.getContainerDB().delete(moid);
        Map rels = res.getRelationDB().findReferencingRelations(moid, null, null);
        if (!rels.isEmpty()) {
            RelationService rs = (RelationService) ServiceLocator.getInstance().lookup("RelationService", false);
            try {
                if (rs != null) {
                    rs.removeRelation(rels);
                } else {
                    for (Iterator iter = rels.values().iterator(); iter.hasNext();) {
                        res.getRelationDB().removeRelation(((Relation) iter.next()).getId());
                    }
                }
            } catch (Exception e) {
                log.warn("Could not remove the relations of " + moid, e);
            }
        }
    }

    public Object invoke(MOID moid, String method, Object[] args, String[] signature) throws MBeanException {
        Mo mo = mbean(moid);
        if (mo instanceof DynamicMBean) {
            return ((DynamicMBean) mo).invoke(method, args, signature);
        }
        return standardCall(mo, method, args == null ? new Object[0] : args, signature);
    }

    public MOIDList queryMBeans(QueryPath path) {
        MOID first = path.getQueryPathElements()[0].getElementMOID();
        ManagedResource res = getMResource(first.getResourceId());
        return res == null ? new MOIDList() : res.queryMBeans(path);
    }

    /**
     * The MBeans matching the MOID; without RID those of all resources.
     */
    public MOIDList queryMBeans(MOID moid) {
        if (moid.getResourceId() != null) {
            ManagedResource res = getMResource(moid.getResourceId());
            return res == null ? new MOIDList() : res.queryMBeans(moid);
        }
        MOIDList result = new MOIDList();
        for (ManagedResource res : getMResources()) {
            for (Object mObj : res.queryMBeans(moid)) {
                MOID m = (MOID) mObj;
                if (!result.contains(m)) {
                    result.add(m);
                }
            }
        }
        return result;
    }

    public AxxIterator queryMBeans(MOID moid, QueryExp exp) {
        return resourceOf(moid).queryMBeans(moid, exp);
    }

    public String getEquipmentType(RID rid) {
        ManagedResource res = getMResource(rid);
        return res == null ? null : res.getEquipmentType();
    }

    /**
     * Runs the operations one after the other through the MBeans. A failed operation keeps its
     * exception; in mode {@link Batch#OPMODE_FAIL_FAST} the first failure ends the batch and is
     * thrown, otherwise the rest still run.
     */
    public void executeBatch(Batch batch) {
        for (Iterator<BatchOp> iter = batch.iterator(); iter.hasNext() && !batch.isCancelled();) {
            BatchOp op = iter.next();
            try {
                op.setResult(execute(op));
            } catch (Exception e) {
                SystemException se = e instanceof SystemException ? (SystemException) e
                        : new OperationException(op.getTypeString() + " of " + op.getMoid() + " failed", e);
                op.setException(se);
                if (batch.getOperationMode() == Batch.OPMODE_FAIL_FAST) {
                    throw se;
                }
            }
        }
    }

    private Object execute(BatchOp op) throws MBeanException {
        switch (op.getType()) {
        case BatchOp.CREATE:
            return create(op.getMoid(), ((BatchCreate) op).getParams(), null);
        case BatchOp.DELETE:
            delete(op.getMoid());
            return null;
        case BatchOp.SET:
            MoAttributeList atts = ((BatchSet) op).getAttributes();
            setAttributes(atts.getMOID(), atts.getAttributeList());
            return null;
        case BatchOp.INVOKE:
            BatchInvoke inv = (BatchInvoke) op;
            return invoke(inv.getMoid(), inv.getMethod(), inv.getArgs(), null);
        default:
            BatchGet get = (BatchGet) op;
            return getAttributes(get.getMoid(), get.getAttributes());
        }
    }

    /**
     * An attribute of an MBean that is no dynamic MBean: by its getter.
     */
    private Object standardGet(Mo mo, String attribute) throws MBeanException {
        if ("Id".equals(attribute)) {
            return mo.getId();
        }
        try {
            return standardCall(mo, "get" + attribute, new Object[0], null);
        } catch (ReflectionException e) {
            return standardCall(mo, "is" + attribute, new Object[0], null);
        }
    }

    private Object standardCall(Mo mo, String name, Object[] args, String[] signature) throws MBeanException {
        Method[] methods = mo.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            Class[] types = m.getParameterTypes();
            if (!m.getName().equals(name) || types.length != args.length) {
                continue;
            }
            boolean fits = true;
            for (int j = 0; j < types.length && fits; j++) {
                fits = signature != null && j < signature.length ? types[j].getName().equals(signature[j])
                        : args[j] == null || !types[j].isPrimitive() && types[j].isInstance(args[j]) || types[j].isPrimitive();
            }
            if (!fits) {
                continue;
            }
            try {
                return m.invoke(mo, args);
            } catch (InvocationTargetException e) {
                Throwable t = e.getTargetException();
                if (t instanceof RuntimeException) {
                    throw (RuntimeException) t;
                }
                if (t instanceof MBeanException) {
                    throw (MBeanException) t;
                }
                if (t instanceof Error) {
                    throw (Error) t;
                }
                throw new MBeanException((Exception) t, t.getMessage());
            } catch (IllegalAccessException e) {
                throw new ReflectionException(e);
            }
        }
        throw new ReflectionException(new NoSuchMethodException(name), "No " + name + " on " + mo.getId());
    }

    // ---------------------------------------------------------------- notifications

    public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback) {
        listeners.add(new Listener(listener, filter, handback));
    }

    public void removeNotificationListener(NotificationListener listener) {
        for (Listener l : listeners) {
            if (l.listener == listener) {
                listeners.remove(l);
            }
        }
    }

    public MBeanNotificationInfo[] getNotificationInfo() {
        return notificationHandler == null ? new MBeanNotificationInfo[0] : notificationHandler.getNotificationInfo();
    }

    /**
     * Passes the notification to the listeners whose filter matches it and to the notification
     * handler.
     */
    public void handleNotification(Notification notification, Object handback) {
        for (Listener l : listeners) {
            if (l.filter == null || l.filter.match(notification)) {
                try {
                    l.listener.handleNotification(notification, l.handback);
                } catch (RuntimeException e) {
                    log.warn("Listener failed on " + notification, e);
                }
            }
        }
        if (notificationHandler != null) {
            notificationHandler.handleNotification(notification, handback);
        }
    }

    public void handleNotifications(List<Notification> notifications, Object handback) {
        for (Notification n : notifications) {
            handleNotification(n, handback);
        }
    }
}
