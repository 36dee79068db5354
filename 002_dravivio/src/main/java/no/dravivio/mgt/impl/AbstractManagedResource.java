package no.dravivio.mgt.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.Logger;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.config.ConfigContainer;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.expr.Expression;
import no.dravivio.common.expr.IWhere;
import no.dravivio.common.feature.Feature;
import no.dravivio.common.feature.FeatureList;
import no.dravivio.common.msg.AxxException;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.msg.SystemException;
import no.dravivio.common.val.ConstraintFactoryContext;
import no.dravivio.common.val.ConstraintRepositoryImpl;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributeNotFoundException;
import no.dravivio.mgt.Batch;
import no.dravivio.mgt.BatchCreate;
import no.dravivio.mgt.BatchDelete;
import no.dravivio.mgt.BatchGet;
import no.dravivio.mgt.BatchOp;
import no.dravivio.mgt.BatchSet;
import no.dravivio.mgt.InstanceNotFoundException;
import no.dravivio.mgt.InvalidAttributeValueException;
import no.dravivio.mgt.MBeanContainer;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.QueryExp;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.ShutdownListener;
import no.dravivio.mgt.db.MBeanContainerDB;
import no.dravivio.mgt.db.MBeanDBFactory;
import no.dravivio.mgt.db.MemoryDBImpl;
import no.dravivio.mgt.db.ResourceMemoryDB;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationHandler;
import no.dravivio.mgt.query.DefaultLoader;
import no.dravivio.mgt.query.LoaderManager;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;
import no.dravivio.mgt.query_new.SynchLoaderManager;
import no.dravivio.mgt.relation.MemoryRelationDB;
import no.dravivio.mgt.relation.RelationServiceDB;

/**
 * Base of the managed resources: keeps what a resource is (RID, equipment type, label, features)
 * and what it works with (its container, its own store of MBean instances and relations, the
 * notification handler, the loaders that find MBeans on it). Subclasses give the attribute
 * values.
 */
public abstract class AbstractManagedResource implements ManagedResource, ConstraintFactoryContext {
    private static final Logger log = Logger.getLogger();
    private static final String DEFAULT_TYPE = "DEFAULT";

    private RID rid;
    private String equipmentType;
    private String equipmentTypeVersion;
    private String userLabel;
    private transient Properties properties = new Properties();
    private transient MBeanContainer container;
    private transient MBeanContainerDB containerDB;
    private transient RelationServiceDB relationDB;
    private transient NotificationHandler notificationHandler;
    private transient FeatureList features;
    private transient List shutdownListeners = new ArrayList();
    private transient ThreadGroup threadGroup;
    private transient LoaderManager loaderManager;
    private transient SynchLoaderManager synchLoaderManager;
    private transient boolean connected = false;

    /**
     * Builds the resource's store of MBean instances (MBeanDBFactory, property "MBean.db.class",
     * by default a ResourceMemoryDB) and relations, for the container it is put in.
     */
    public void init(Properties props, MBeanContainer cont) {
        this.properties = props == null ? new Properties() : props;
        this.container = cont;
        Properties dbProps = new Properties(properties);
        dbProps.setProperty("MBean.db.class", properties.getProperty("MBean.db.class", ResourceMemoryDB.class.getName()));
        try {
            containerDB = MBeanDBFactory.getMBeanContainerDB(dbProps, cont);
        } catch (AxxException e) {
            throw new EnvironmentException("Cannot make the MBean store of " + rid, e);
        }
        if (containerDB instanceof MemoryDBImpl) {
            MBeanFactoryImpl factory = new MBeanFactoryImpl(cont.getMBeanRepository());
            if (equipmentType != null) {
                factory.setEqId(equipmentType);
            }
            ((MemoryDBImpl) containerDB).setMBeanFactory(factory);
        }
        relationDB = new MemoryRelationDB();
        notificationHandler = (NotificationHandler) ServiceLocator.getInstance().lookup("NotificationHandler", true);
        synchLoaderManager = new SynchLoaderManager(this);
    }

    public Properties getProperties() {
        return properties;
    }

    public RID getRID() {
        return rid;
    }

    protected void setRID(RID rid) {
        this.rid = rid;
    }

    public String getEquipmentType() {
        return equipmentType;
    }

    protected void setEquipmentType(String equipmentType) {
        this.equipmentType = equipmentType;
    }

    public String getEquipmentTypeVersion() {
        return equipmentTypeVersion;
    }

    protected void setEquipmentTypeVersion(String version) {
        this.equipmentTypeVersion = version;
    }

    public String getUserLabel() {
        return userLabel;
    }

    public void setUserLabel(String userLabel) {
        this.userLabel = userLabel;
    }

    public MBeanContainer getMBeanContainer() {
        return container;
    }

    public MBeanContainerDB getContainerDB() {
        return containerDB;
    }

    public RelationServiceDB getRelationDB() {
        return relationDB;
    }

    public NotificationHandler getNotificationHandler() {
        return notificationHandler;
    }

    /**
     * Sends a notification of the resource to the notification handler.
     */
    protected void sendNotification(Notification n) {
        if (notificationHandler != null) {
            notificationHandler.handleNotification(n, null);
        }
    }

    public ManagedResource getResourceImpl() {
        return this;
    }

    /**
     * The constraints of the resource: the container of the resource id in the "constraints"
     * configuration (as ConstraintRepositoryImpl.getInstance(new ContId(rid)) finds it), which
     * includes those of the equipment type, with this resource as the context of their factories.
     */
    public ConstraintRepositoryImpl getConstraintRepository() {
        ConfigManager cm = ConfigManager.Default.lookup();
        if (cm == null) {
            return null;
        }
        ConfigContainer cont = cm.getContainer("constraints", equipmentType == null ? DEFAULT_TYPE : equipmentType, true);
        if (!(cont instanceof ConstraintRepositoryImpl)) {
            return null;
        }
        ConstraintRepositoryImpl typeRep = (ConstraintRepositoryImpl) cont;
        typeRep.setFactoryContext(this);
        ConfigContainer own = (rid == null) ? null : cm.getContainer("constraints", rid.getId(), true);
        if (!(own instanceof ConstraintRepositoryImpl) || own == typeRep) {
            return typeRep;
        }
        ConstraintRepositoryImpl rep = (ConstraintRepositoryImpl) own;
        rep.addParent(typeRep);
        rep.setFactoryContext(this);
        return rep;
    }

    /**
     * The thread group of the resource's own threads.
     */
    public synchronized ThreadGroup getThreadGroup() {
        if (threadGroup == null || threadGroup.isDestroyed()) {
            threadGroup = new ThreadGroup("Resource " + rid);
        }
        return threadGroup;
    }

    /**
     * Reads the features of the equipment type (the "features" configuration); the resource gets
     * copies of them, so switching a feature of one resource leaves the others and the
     * configuration as they are.
     */
    protected void initFeatures() {
        FeatureList list = new FeatureList();
        ConfigManager cm = ConfigManager.Default.lookup();
        if (cm != null) {
            ConfigContainer cont = cm.getContainer("features", equipmentType == null ? DEFAULT_TYPE : equipmentType, true);
            if (cont != null) {
                for (Iterator i = cont.values().iterator(); i.hasNext();) {
                    list.add((Feature) ((Feature) i.next()).clone());
                }
            }
        }
        features = list;
    }

    public synchronized FeatureList getFeatures(boolean onlyEnabled) {
        if (features == null) {
            initFeatures();
        }
        return onlyEnabled ? features.getEnabled() : features;
    }

    public synchronized void addFeature(Feature feature) {
        getFeatures(false).add(feature);
    }

    public synchronized void setFeatureEnabled(String featureKey, boolean enabled) {
        try {
            getFeatures(false).setEnabled(featureKey, enabled);
        } catch (Exception e) {
            throw new OperationException("Feature " + featureKey + " cannot be switched: " + e.getMessage(), e);
        }
    }

    public void startup() {
        connected = true;
    }

    /**
     * Tells the shutdown listeners and lets go of the resource's MBeans.
     */
    public void shutdown(boolean rollback) {
        connected = false;
        List copy;
        synchronized (shutdownListeners) {
            copy = new ArrayList(shutdownListeners);
        }
        Iterator iter = copy.iterator();
        while (iter.hasNext()) {
            try {
                ((ShutdownListener) iter.next()).shutdown(this);
            } catch (Exception e) {
                log.warn("Shutdown listener failed for " + rid, e);
            }
        }
    }

    public void addShutdownListener(ShutdownListener listener) {
        synchronized (shutdownListeners) {
            shutdownListeners.add(listener);
        }
    }

    public void removeShutdownListener(ShutdownListener listener) {
        synchronized (shutdownListeners) {
            shutdownListeners.remove(listener);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public synchronized LoaderManager getLoaderManager() {
        if (loaderManager == null) {
            loaderManager = new LoaderManager(this);
            loaderManager.setDefaultLoader(new DefaultLoader(this));
        }
        return loaderManager;
    }

    protected synchronized void setLoaderManager(LoaderManager loaderManager) {
        this.loaderManager = loaderManager;
    }

    public SynchLoaderManager getSynchLoaderManager() {
        return synchLoaderManager;
    }

    public MOIDList queryMBeans(MOID moid) {
        QueryPath path = new QueryPath(new QueryPathElement[] {new QueryPathElement(null, null, null, moid, null)});
        if (synchLoaderManager != null && synchLoaderManager.hasInstanceLoader(path)) {
            return synchLoaderManager.queryMBeans(path);
        }
        return getLoaderManager().queryMBeans(moid);
    }

    public MOIDList queryMBeans(QueryPath qp) {
        if (synchLoaderManager != null
                && (synchLoaderManager.hasRelationLoader(qp) || synchLoaderManager.hasInstanceLoader(qp))) {
            return synchLoaderManager.queryMBeans(qp);
        }
        return getLoaderManager().queryMBeans(qp);
    }

    /**
     * @deprecated the query expression is not looked at; see {@link #queryMBeans(MOID)}
     */
    public AxxIterator queryMBeans(MOID moid, QueryExp query) {
        return new AxxIteratorWrapper(queryMBeans(moid));
    }

    public boolean exists(MOID moid) {
        return !queryMBeans(moid).isEmpty();
    }

    /**
     * The MBeans of a class (and context) with the values of the attributes named; the where
     * clause (an expression over the attribute values, or attributes that must be equal) selects
     * among them.
     */
    public AxxIterator getIterator(String classname, String context, IWhere where, String[] attrnames) {
        String oid = context == null ? null : context;
        MOIDList moids = queryMBeans(new MOID(classname, null, rid));
        List result = new ArrayList();
        Iterator iter = moids.iterator();
        while (iter.hasNext()) {
            MOID moid = (MOID) iter.next();
            if (oid != null && !oid.equals(moid.getContext())) {
                continue;
            }
            AttributeList atts = getAttributes(moid, attrnames, true);
            if (matches(where, moid, atts)) {
                result.add(new MoAttributeList(moid, atts));
            }
        }
        return new AxxIteratorWrapper(result);
    }

    private boolean matches(IWhere where, MOID moid, AttributeList atts) {
        if (where == null) {
            return true;
        }
        if (where instanceof AttributeList) {
            AttributeList wanted = (AttributeList) where;
            for (int i = 0; i < wanted.size(); i++) {
                Attribute w = wanted.get(i);
                Object value = getAttribute(moid, w.getName(), true);
                if (w.getValue() == null ? value != null : !w.getValue().equals(value)) {
                    return false;
                }
            }
            return true;
        }
        if (where instanceof Expression) {
            Map vars = new HashMap();
            for (int i = 0; i < atts.size(); i++) {
                Attribute a = atts.get(i);
                vars.put(a.getName(), a.getValue());
            }
            Object r = ((Expression) where).evaluate(vars);
            return Boolean.TRUE.equals(r) || "true".equalsIgnoreCase(String.valueOf(r));
        }
        return true;
    }

    public Object getAttribute(MOID moid, String attributeName) throws SystemException {
        return getAttribute(moid, attributeName, false);
    }

    public AttributeList getAttributes(MOID moid, String[] attributeNames) throws SystemException {
        return getAttributes(moid, attributeNames, false);
    }

    public void setAttributes(MOID moid, AttributeList attributes) {
        for (int i = 0; i < attributes.size(); i++) {
            Attribute att = attributes.get(i);
            setAttribute(moid, att.getName(), att.getValue());
        }
    }

    public AxxIterator addRows(MOID moid, List<AttributeList> rows, String rollbackId)
            throws AttributeNotFoundException, InvalidAttributeValueException {
        List result = new ArrayList();
        Iterator<AttributeList> iter = rows.iterator();
        while (iter.hasNext()) {
            result.add(addRow(moid, iter.next(), rollbackId));
        }
        return new AxxIteratorWrapper(result);
    }

    public AxxIterator deleteRows(MOIDList rows, String rollbackId) throws InstanceNotFoundException {
        List result = new ArrayList();
        Iterator iter = rows.iterator();
        while (iter.hasNext()) {
            MOID row = (MOID) iter.next();
            deleteRow(row, rollbackId);
            result.add(row);
        }
        return new AxxIteratorWrapper(result);
    }

    /**
     * Sets the attributes of each row, one after the other.
     */
    public AxxIterator editRows(MoAttributeList[] objs) {
        List result = new ArrayList();
        for (int i = 0; i < objs.length; i++) {
            setAttributes(objs[i].getMOID(), objs[i].getAttributeList());
            result.add(objs[i].getMOID());
        }
        return new AxxIteratorWrapper(result);
    }

    /**
     * @return the number of rows one call of addRows/deleteRows/editRows takes
     */
    public int getMultipleOperationsSize() {
        return 1;
    }

    /**
     * Operations are carried out by the MBeans; a resource of its own has none.
     */
    public Object invoke(MOID moid, String functionname, AttributeList params) {
        throw new OperationException("Resource " + rid + " has no operation " + functionname, moid);
    }

    /**
     * Runs the operations of the batch one after the other: create, delete, set and get. A failed
     * operation keeps its exception; in mode 1 the batch stops at it.
     */
    public void executeBatch(Batch batch) {
        Iterator iter = batch.getBatchList().iterator();
        while (iter.hasNext() && !batch.isCancelled()) {
            BatchOp op = (BatchOp) iter.next();
            try {
                switch (op.getType()) {
                case BatchOp.CREATE: {
                    BatchCreate c = (BatchCreate) op;
                    MOID moid = c.getMoid();
                    String oid = moid.getObjectId() == null ? null : moid.getObjectId().getId();
                    op.setResult(create(moid.getClassname(), oid, c.getAttributeList()));
                    break;
                }
                case BatchOp.DELETE:
                    delete(((BatchDelete) op).getMoid());
                    op.setResult(null);
                    break;
                case BatchOp.SET: {
                    MoAttributeList atts = ((BatchSet) op).getAttributes();
                    setAttributes(atts.getMOID(), atts.getAttributeList());
                    op.setResult(null);
                    break;
                }
                case BatchOp.GET: {
                    BatchGet g = (BatchGet) op;
                    op.setResult(getAttributes(g.getMoid(), g.getAttributes()));
                    break;
                }
                default:
                    throw new OperationException(op.getTypeString() + " not supported by resource " + rid);
                }
            } catch (SystemException e) {
                op.setException(e);
                if (batch.getOperationMode() == Batch.OPMODE_FAIL_FAST) {
                    throw e;
                }
            }
        }
    }

    /**
     * @return the attributes that have a value on the resource: all of them
     */
    public String[] getMappedAttributes(MOID moid, String[] attributes) {
        return attributes;
    }

    public long getDelayAfterSet(MOID moid) {
        return 0;
    }

    public String toString() {
        return getClass().getName() + "[" + rid + "]";
    }
}
