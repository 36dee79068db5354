/*
 * Wraps another managed resource and answers attribute reads from a per-MOID cache of attribute
 * lists, falling back to the wrapped resource when the cache cannot supply the values. The cache
 * is filled explicitly through putInCache, or by single-attribute reads when cacheOnGet is
 * enabled, and is emptied only through removeFromCache and clearCache. Writes, row operations,
 * queries, lifecycle calls and every other member of the interface are forwarded unchanged, so
 * cached values stay as they are after a setAttribute or setAttributes until removed or cleared.
 */
package no.dravivio.mgt.impl;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.Logger;
import no.dravivio.common.expr.IWhere;
import no.dravivio.common.feature.Feature;
import no.dravivio.common.feature.FeatureList;
import no.dravivio.common.val.ConstraintRepositoryImpl;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributeNotFoundException;
import no.dravivio.mgt.Batch;
import no.dravivio.mgt.InstanceNotFoundException;
import no.dravivio.mgt.InvalidAttributeValueException;
import no.dravivio.mgt.MBeanContainer;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.QueryExp;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.ShutdownListener;
import no.dravivio.mgt.db.MBeanContainerDB;
import no.dravivio.mgt.notification.NotificationHandler;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.relation.RelationServiceDB;

/**
 * Delegates to a fallback resource, but serves attribute reads from a local cache
 * whenever the cached values are available.
 */
public class CachedResource implements ManagedResource {
    private Logger log = Logger.getLogger();

    private ManagedResource fallback = null;
    /**
     * Keyed by MOID. A Hashtable rejects null keys and values, so passing a null MOID to any cache
     * method or attribute read throws NullPointerException.
     */
    private Map<MOID, AttributeList> cache = null;
    /**
     * Chooses whether a cache miss in getAttributes is logged as a warning or only at debug level.
     */
    private final boolean warnOnCacheMissing;
    /**
     * When true, single-attribute reads copy the fallback's answer into the cache, so the next
     * read of the same attribute for the same MOID is served locally.
     */
    private final boolean cacheOnGet;

    /**
     * Defaults to warning on cache misses and not caching on read.
     */
    public CachedResource(ManagedResource fallback) {
        this(fallback, true);
    }

    public CachedResource(ManagedResource fallback, boolean warnOnCacheMissing) {
        this(fallback, warnOnCacheMissing, false);
    }

    public CachedResource(ManagedResource fallback, boolean warnOnCacheMissing, boolean cacheOnGet) {
        this.fallback = fallback;
        this.warnOnCacheMissing = warnOnCacheMissing;
        this.cache = new Hashtable<MOID, AttributeList>();
        this.cacheOnGet = cacheOnGet;
    }

    public ConstraintRepositoryImpl getConstraintRepository() {
        return fallback.getConstraintRepository();
    }

    /**
     * Replaces any list already cached for the key; the stored list is the one later read and
     * appended to by getAttribute.
     */
    public void putInCache(MOID key, AttributeList val) {
        cache.put(key, val);
    }

    /**
     * Returns the removed list, or null if nothing was cached for the key.
     */
    public AttributeList removeFromCache(MOID key) {
        return cache.remove(key);
    }

    public void clearCache() {
        cache.clear();
    }

    public Object getAttribute(MOID moid, String attribute) {
        return getAttribute(moid, attribute, false);
    }

    /**
     * A cached Attribute wins only when the MOID has a non-empty list containing that name;
     * otherwise the wrapped resource is asked with the same supressError flag.
     */
    public Object getAttribute(MOID moid, String attribute, boolean supressError) {
        AttributeList list = cache.get(moid);
        if (list != null && list.size() > 0) {
            Attribute result = list.getAttribute(attribute);
            if (result != null) {
                return result.getValue();
            }
        }

        // Reached on a miss, including when the MOID has an empty cached list or a list without
        // this attribute.
        Object obj = fallback.getAttribute(moid, attribute, supressError);
        if (cacheOnGet) {
            // With cacheOnGet set, a first read of "x" for a MOID with nothing cached creates and
            // stores a new list holding "x"; a later read of "y" appends to that same list instead
            // of creating another.
            if (list == null) {
                list = new AttributeList();
                cache.put(moid, list);
            }

            list.add(new Attribute(attribute, obj));
        }

        return obj;
    }

    public AttributeList getAttributes(MOID moid, String[] attributes) {
        return getAttributes(moid, attributes, false);
    }

    /**
     * Serves the request from cache only if every requested name is cached; one miss discards the
     * partial result and sends the whole request to the wrapped resource. Unlike getAttribute,
     * this never adds to the cache, even with cacheOnGet set.
     */
    public AttributeList getAttributes(MOID moid, String[] attributes, boolean supressError) {
        AttributeList list = cache.get(moid);
        // An empty attributes array with a non-empty cached list yields an empty result without
        // contacting the wrapped resource.
        if (list != null && list.size() > 0) {
            boolean failed = false;
            AttributeList result = new AttributeList();
            // The loop stops at the first missing name, so only that one is logged.
            for (int i = 0; i < attributes.length && !failed; i++) {
                Attribute next = list.getAttribute(attributes[i]);
                if (next == null) {
                    if (warnOnCacheMissing) {
                        log.warn("Unable to find attribute '" + attributes[i] + "' in cache");
                    } else if (log.isDebugEnabled()) {
                        log.debug("Unable to find attribute '" + attributes[i] + "' in cache");
                    }
                    // Asking for ["a", "b"] when only "a" is cached logs "b" and ends the loop,
                    // and the fallback then returns both values.
                    failed = true;
                } else {
                    result.add(next);
                }
            }

            if (!failed) {
                return result;
            }
        }

        // Also reached when the MOID has no cached list or an empty one; no miss is logged in that
        // case.
        return fallback.getAttributes(moid, attributes, supressError);
    }

    public void addFeature(Feature feature) {
        fallback.addFeature(feature);
    }

    public MOID addRow(MOID tableMoid, AttributeList attrList, String rowClassname) throws AttributeNotFoundException, InvalidAttributeValueException {
        return fallback.addRow(tableMoid, attrList, rowClassname);
    }

    public AxxIterator addRows(MOID tableMoid, List<AttributeList> attrLists, String rowClassname) throws AttributeNotFoundException, InvalidAttributeValueException {
        return fallback.addRows(tableMoid, attrLists, rowClassname);
    }

    public MOID create(String beanClassName, String context, AttributeList atts) {
        return fallback.create(beanClassName, context, atts);
    }

    public void delete(MOID moid) {
        fallback.delete(moid);
    }

    public Object invoke(MOID moid, String methodName, AttributeList params) {
        return fallback.invoke(moid, methodName, params);
    }

    public void deleteRow(MOID rowMoid, String rowClassname) throws InstanceNotFoundException {
        fallback.deleteRow(rowMoid, rowClassname);
    }

    public AxxIterator deleteRows(MOIDList rowMoids, String rowClassname) throws InstanceNotFoundException {
        return fallback.deleteRows(rowMoids, rowClassname);
    }

    public AxxIterator editRows(MoAttributeList[] setParams) {
        return fallback.editRows(setParams);
    }

    public int getMultipleOperationsSize() {
        return fallback.getMultipleOperationsSize();
    }

    /**
     * Equal to itself or to anything the wrapped resource considers equal, which includes the
     * wrapped resource itself when its equals is reflexive.
     */
    public boolean equals(Object obj) {
        return obj == this || fallback.equals(obj);
    }

    public MBeanContainerDB getContainerDB() {
        return fallback.getContainerDB();
    }

    public NotificationHandler getNotificationHandler() {
        return fallback.getNotificationHandler();
    }

    public String getEquipmentType() {
        return fallback.getEquipmentType();
    }

    public String getEquipmentTypeVersion() {
        return fallback.getEquipmentTypeVersion();
    }

    public FeatureList getFeatures(boolean onlyEnabled) {
        return fallback.getFeatures(onlyEnabled);
    }

    public AxxIterator getIterator(String beanClassName, String context, IWhere where, String[] attNames) {
        return fallback.getIterator(beanClassName, context, where, attNames);
    }

    public MBeanContainer getMBeanContainer() {
        return fallback.getMBeanContainer();
    }

    public RelationServiceDB getRelationDB() {
        return fallback.getRelationDB();
    }

    public RID getRID() {
        return fallback.getRID();
    }

    public String getUserLabel() {
        return fallback.getUserLabel();
    }

    /**
     * Matches the wrapped resource's hash code, in line with equals delegating to it.
     */
    public int hashCode() {
        return fallback.hashCode();
    }

    public void init(Properties properties, MBeanContainer cont) {
        fallback.init(properties, cont);
    }

    public Properties getProperties() {
        return fallback.getProperties();
    }

    public boolean isConnected() {
        return fallback.isConnected();
    }

    public MOIDList queryMBeans(MOID moid) {
        return fallback.queryMBeans(moid);
    }

    public MOIDList queryMBeans(QueryPath qp) {
        return fallback.queryMBeans(qp);
    }

    public void setAttribute(MOID moid, String attribute, Object value) {
        fallback.setAttribute(moid, attribute, value);
    }

    public void setAttributes(MOID moid, AttributeList attrList) {
        fallback.setAttributes(moid, attrList);
    }

    public void setFeatureEnabled(String featureKey, boolean enabled) {
        fallback.setFeatureEnabled(featureKey, enabled);
    }

    public void setUserLabel(String userLabel) {
        fallback.setUserLabel(userLabel);
    }

    public void shutdown(boolean removeActiveAlarms) {
        fallback.shutdown(removeActiveAlarms);
    }

    public void startup() {
        fallback.startup();
    }

    /**
     * Shows the wrapped resource's text, so the wrapper does not appear in logs.
     */
    public String toString() {
        return fallback.toString();
    }

    /**
     * Gives direct access to the wrapped resource; reads made through it bypass the cache
     * entirely.
     */
    public ManagedResource getResourceImpl() {
        return fallback;
    }

    public void executeBatch(Batch batch) {
        fallback.executeBatch(batch);
    }

    public String[] getMappedAttributes(MOID moid, String[] attributes) {
        return fallback.getMappedAttributes(moid, attributes);
    }

    public AxxIterator queryMBeans(MOID moid, QueryExp exp) {
        return fallback.queryMBeans(moid, exp);
    }

    public boolean exists(MOID moid) {
        return fallback.exists(moid);
    }

    public void addShutdownListener(ShutdownListener shutdownListener) {
        fallback.addShutdownListener(shutdownListener);
    }

    public void removeShutdownListener(ShutdownListener shutdownListener) {
        fallback.removeShutdownListener(shutdownListener);
    }

    /**
     * Forwarded like the other non-read members, so the cache has no effect on any delay the
     * wrapped resource reports.
     */
    public long getDelayAfterSet(MOID moid) {
        return fallback.getDelayAfterSet(moid);
    }

}
