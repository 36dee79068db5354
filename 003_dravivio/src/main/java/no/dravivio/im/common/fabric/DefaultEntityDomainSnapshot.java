/*
 * Caches query results of a wrapped IEntityDomainManagerMBean under a string key built from type,
 * select names and where statement, and passes all other calls straight to the bean. A miss
 * returns a CacheIterator that records every batch handed out and stores them on close, but only
 * if the wrapped iterator was read to the end and no flush happened since the query started;
 * flushGeneration, compared under cacheSync, is what detects that. Every modifying call flushes
 * before delegating, so the cache is cleared even when the bean then fails.
 */
package no.dravivio.im.common.fabric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.NoSuchElementException;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.expr.IWhere;
import no.dravivio.im.common.feedback.IMultiStatusFeedback;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanAttributeInfo;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MoAttributeList;

/**
 * Default implementation of the <code>IEntityDomainSnapshot</code> interface. This
 * is basically a caching implementation that wraps the usual
 * <code>IEntityDomainManagerMBean</code> and stores the result from queries.
 * Any modification operation (ie. create, delete, ...) will clear the entire
 * cache.
 * <p>
 * This is a simple implementation, so avoid unnecessary modifications.
 * 
 */
public class DefaultEntityDomainSnapshot implements IEntityDomainSnapshot {
    protected IEntityDomainManagerMBean fab_bean = null;

    /**
     * Guards cache and flushGeneration; query and CacheIterator.close both lock it, so a store
     * cannot slip in between a flush's clear and its counter bump.
     */
    protected Object cacheSync = new Object();
    protected HashMap cache = new HashMap();
    private int flushGeneration = 0;
    /**
     * Reset on each flush, so getAge reports milliseconds since the snapshot was created or last
     * cleared.
     */
    protected long start_time = 0;

    public DefaultEntityDomainSnapshot(IEntityDomainManagerMBean bean) {
        this.fab_bean = bean;
        
        start_time = System.currentTimeMillis();
    }

    public long getAge() {
        long ct = System.currentTimeMillis();
        return ct - start_time;
    }

    /** Clears all cached data */
    public void flush() {
        synchronized (cacheSync) {
            cache.clear();
            // Bumping the counter marks every iterator already handed out as stale, since each one
            // kept the value seen when its query ran.
            flushGeneration++;
            start_time = System.currentTimeMillis();
        }
    }

    public AxxIterator query(int type, String[] select, IWhere where) {
        // Example: type 3, select {"Name","Id"} and a where whose statement is "x" give
        // "TYPE:3,SELECT:Name,Id,WHERE:x"; a null select leaves out the SELECT part, while an
        // empty array keeps ",SELECT:" and so gets its own entry.
        String cacheKey = "TYPE:"+type;
        if (select != null) {
            cacheKey+=",SELECT:";
            for (int i=0; i < select.length; i++) {
                cacheKey += select[i];
                if (i < select.length-1) cacheKey += ",";
            }
        }
        
        if ((where != null)) {
            cacheKey += ",WHERE:"+where.getStatement();
        }

        ArrayList cachedEntry;
        int generation;
        // The entry and the generation are read under the same lock, so the generation belongs to
        // the cache state this lookup saw.
        synchronized (cacheSync) {
            cachedEntry = (ArrayList) cache.get(cacheKey);
            generation = flushGeneration;
        }
        if (cachedEntry != null) {
            // A hit iterates the stored list itself, so every later hit on the same key reads the
            // same objects.
            return new AxxIteratorWrapper(cachedEntry.iterator());
        } else {
            // ok, so we must really query for it
            AxxIterator iter = fab_bean.query(type, select, where);

            CacheIterator cacheIter = new CacheIterator(cacheKey, iter);
            cacheIter.generation = generation;
            return cacheIter;
        }
    }

    public Integer getPreferredBatchSize() {
        return fab_bean.getPreferredBatchSize();
    }

    public AttributeList getAttributes(MOID moid, String[] attributes) {
        return fab_bean.getAttributes(moid, attributes);
    }

    public MBeanAttributeInfo[] getWhereInfo(int xcType) {
        return fab_bean.getWhereInfo(xcType);
    }

    public MBeanAttributeInfo[] getSelectInfo(int xcType) {
        return fab_bean.getSelectInfo(xcType);
    }

    public MOID getId() {
        return fab_bean.getId();
    }

    public MOID create(int type, AttributeList parameters, IStatusFeedback fb) throws MBeanException, IllegalArgumentException {
        flush();
        return fab_bean.create(type,parameters, fb);
    }

    public AxxIterator batchCreate(int type, AttributeList[] parameters, IStatusFeedback fb) throws MBeanException, IllegalArgumentException {
        flush();
        return fab_bean.batchCreate(type, parameters, fb);
    }

    public AttributeList delete(MOID victim, Boolean cascade, IStatusFeedback fb) throws MBeanException, IllegalArgumentException {
        flush();
        return fab_bean.delete(victim, cascade, fb);
    }

    public AttributeList delete(IMultiStatusFeedback fb, MOID victim, Boolean cascade) throws MBeanException, IllegalArgumentException {
        flush();
        return fab_bean.delete(fb, victim, cascade);
    }

    public AxxIterator batchDelete(MOIDList victims, Boolean cascade, IStatusFeedback fb) throws MBeanException, IllegalArgumentException {
        flush();
        return fab_bean.batchDelete(victims, cascade, fb);
    }

    public AttributeList setAttributes(MOID moid, AttributeList atts) throws MBeanException {
        flush();
        return fab_bean.setAttributes(moid, atts);
    }

    public AxxIterator batchSet(MoAttributeList[] moAtts, IStatusFeedback fb) throws MBeanException, IllegalArgumentException {
        flush();
        return fab_bean.batchSet(moAtts, fb);
    }


    /**
     * Keeps every batch it hands out. The batches are stored under cacheKey on close only if the
     * wrapped iterator was exhausted and no flush came after the query, so partly read or stale
     * results never reach the cache.
     */
    class CacheIterator implements AxxIterator {
        private ArrayList holder = new ArrayList();
        private AxxIterator wrapped = null;
        private String cacheKey = null;
        private int generation = 0;

        public CacheIterator(String key, AxxIterator toWrap) {
            wrapped = toWrap;
            cacheKey = key;
        }
        
        public Object[] next_n(int n) {
            Object[] next_n = wrapped.next_n(n);
            for (int i = 0; i < next_n.length; i++) {
                holder.add(next_n[i]);
            }
            return next_n;
        }

        public void close() {
            // hasNext is asked before the wrapped iterator is closed, so the answer comes from the
            // still open iterator.
            boolean doStore = !hasNext();

            wrapped.close();

            if (doStore) {
                synchronized (cacheSync) {
                    // A different generation means a flush came while the results were being read,
                    // and they are dropped.
                    if (generation == flushGeneration) {
                        cache.put(cacheKey, holder);
                    }
                }
            }
        }

        public boolean hasNext() {
            return wrapped.hasNext();
        }

        public int size() {
            return wrapped.size();
        }

        public int getPreferredBatchSize() {
            return wrapped.getPreferredBatchSize();
        }

        public Object next() {
            // Goes through next_n so a single element is also recorded in holder.
            Object[] objects = next_n(1);
            if (objects != null && objects.length > 0) {
                return objects[0];
            }
            throw new NoSuchElementException();
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
