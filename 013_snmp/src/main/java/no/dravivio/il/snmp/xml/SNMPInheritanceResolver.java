package no.dravivio.il.snmp.xml;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import no.dravivio.common.Logger;
import no.dravivio.common.config.ConfigContainerImpl;
import no.dravivio.common.config.ConfigEntityResolver;
import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.OperationMappingEntry;
import no.dravivio.il.snmp.SnmpBeanMapping;
import no.dravivio.mgt.MappingTransformerEntry;

/**
 * Adding inheritance features to the entity configurator. The entity resolver adds some of the sub mapping information
 * from the super classes to the sub class.
 */
public class SNMPInheritanceResolver implements ConfigEntityResolver {
    /**
     * Resolved mappings by bean key. Entries stay until clear or remove is called, so a changed
     * definition is not picked up until its key is evicted. Lookups that find nothing are not
     * stored and are tried again next time.
     */
    private Map cache = new HashMap();
    private static Logger log = Logger.getLogger();

    public void clear() {
        cache.clear();
    }

    public void remove(Object id) {
        cache.remove(id);
    }

    /**
     * Returns a fresh resolver with its own empty cache, not this one.
     */
    public ConfigEntityResolver getInstance() {
        return new SNMPInheritanceResolver();
    }

    /**
     * This will return a SnmpBeanMapping based on the ent SnmpBeanMapping. It will build a new SnmpBeanMapping
     * by including the entries in the super classes. If ent is null, the bean is looked up in the included containers.
     *
     * @param key   the bean name
     * @param ent   the original SnmpBeanMapping oject
     * @param cont  the config container
     * @return  a SnmpBeanMapping including the inherited mappings.
     */
    public Object resolve(Object key, Object ent, ConfigContainerImpl cont) {
        Object result = null;
        //See if we already resolved this bean
        if (cache.containsKey(key)) {
            result = cache.get(key);
        } else {
            //Else look the bean up in the included containers, or merge in the pieces from the parent mappings.
            if (ent == null) {
                // With no definition of its own, the key is searched in the included containers in
                // their order, and the first non-null hit wins.
                Iterator parents = cont.getIncluded().iterator();
                result = null;
                while (parents.hasNext()) {
                    ConfigContainerImpl parent = (ConfigContainerImpl) parents.next();
                    result = parent.get(key);
                    if (result != null) {
                        cache.put(key, result);
                        break;
                    }
                }
            } else {
                SnmpBeanMapping orgMapping = (SnmpBeanMapping) ent;
                Set parentClasses = orgMapping.getParentClasses();
                //For each parent bean... we must compute all the pieces.
                if (parentClasses.isEmpty()) {
                    result = ent;
                } else {
                    // Parents are folded in the set's iteration order. The accumulated mapping is
                    // passed as the overriding side, so an earlier parent wins over a later one on
                    // the same key. For parents A, B, C the result is merge(C, merge(B, A)).
                    Iterator iter = parentClasses.iterator();
                    String parentCl = (String) iter.next();
                    SnmpBeanMapping parentMapping = (SnmpBeanMapping) cont.get(parentCl);
                    // A missing parent is only logged. merge treats null as nothing to add and
                    // keeps the other side as it is.
                    if (parentMapping == null) {
                        log.warn("Unable to find def for " + parentCl + " (referred from " + key + ")");
                    }
                    while (iter.hasNext()) {
                        parentCl = (String) iter.next();
                        SnmpBeanMapping nextParentMapping = (SnmpBeanMapping) cont.get(parentCl);
                        if (nextParentMapping == null) {
                            log.warn("Unable to find def for " + parentCl + " (referred from " + key + ")");
                        }
                        parentMapping = merge(nextParentMapping, parentMapping);
                    }
                    // Here the original's own entries override the parent's on a duplicate key.
                    // Class name, context and parent classes come from the
                    // original. If every parent is missing, ent itself is returned and cached.
                    result = parentMapping == null ? orgMapping : merge(orgMapping, merge(parentMapping, orgMapping));
                }

            }
            if (result != null) {
                cache.put(key, result);
            }
        }
        return result;
    }

    /**
     * When either side is null, the other is returned as the same object, not a copy. Otherwise a
     * new mapping is built from orgInfo's class name, context and parent classes.
     */
    private SnmpBeanMapping merge(SnmpBeanMapping orgInfo, SnmpBeanMapping extInfo) {
        SnmpBeanMapping result = null;
        if (orgInfo == null) {
            result = extInfo;
        } else if (extInfo == null) {
            result = orgInfo;
        } else {
            Collection atts = merge(orgInfo.getAttEntries(), extInfo.getAttEntries());
            Collection ops = merge(orgInfo.getOpEntries(), extInfo.getOpEntries());
            Collection transformers = merge(orgInfo.getTransformerEntries(), extInfo.getTransformerEntries());
            result = new SnmpBeanMapping(orgInfo.getBeanClassname(), orgInfo.getContext());
            Iterator iter = atts.iterator();
            while (iter.hasNext()) {
                result.addEntry((MappingEntry) iter.next());
            }
            Iterator iter1 = ops.iterator();
            while (iter1.hasNext()) {
                result.addEntry((OperationMappingEntry) iter1.next());
            }
            Iterator iter2 = transformers.iterator();
            while (iter2.hasNext()) {
                result.addEntry((MappingTransformerEntry) iter2.next());
            }
            result.setParentClasses(orgInfo.getParentClasses());
        }
        return result;
    }

    /**
     * Entries are keyed by attribute, operation name or transformer, and objects of any other type
     * are dropped. Keys keep first-seen order, sub before sup. On a duplicate, the sup entry
     * replaces the sub one at the sub position. E.g. sub [a1, b1] and sup [b2, c2] give [a1, b2,
     * c2].
     */
    private Collection merge(Collection sub, Collection sup) {
        Map map = new LinkedHashMap();
        if (sub != null && sub.iterator() != null) {
            Iterator iter = sub.iterator();
            while (iter.hasNext()) {
                Object mappingEntry = iter.next();
                if (mappingEntry instanceof MappingEntry) {
                    map.put(((MappingEntry) mappingEntry).getAttribute(), (MappingEntry) mappingEntry);
                } else if (mappingEntry instanceof OperationMappingEntry) {
                    map.put(((OperationMappingEntry) mappingEntry).getOperationName(), (OperationMappingEntry) mappingEntry);
                } else if (mappingEntry instanceof MappingTransformerEntry) {
                    map.put(((MappingTransformerEntry) mappingEntry).getTransformer(), (MappingTransformerEntry) mappingEntry);
                }
            }
        }
        if (sup != null && sup.iterator() != null) {
            Iterator iter = sup.iterator();
            while (iter.hasNext()) {
                Object mappingEntry = iter.next();
                if (mappingEntry instanceof MappingEntry) {
                    map.put(((MappingEntry) mappingEntry).getAttribute(), (MappingEntry) mappingEntry);
                } else if (mappingEntry instanceof OperationMappingEntry) {
                    map.put(((OperationMappingEntry) mappingEntry).getOperationName(), (OperationMappingEntry) mappingEntry);
                } else if (mappingEntry instanceof MappingTransformerEntry) {
                    map.put(((MappingTransformerEntry) mappingEntry).getTransformer(), (MappingTransformerEntry) mappingEntry);
                }
            }
        }
        // A view of the map's values in insertion order, which the callers here only iterate.
        return map.values();
    }
}
