package no.dravivio.mgt.deploy;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import no.dravivio.common.config.ConfigContainer;
import no.dravivio.common.config.ConfigContainerImpl;
import no.dravivio.common.config.ConfigEntityResolver;
import no.dravivio.mgt.rule.BusinessRuleDefinition;
import no.dravivio.mgt.MBeanAttributeInfo;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MBeanOperationInfo;

/**
 * Resolves the MBean information of an mbeans configuration: a class that "extends" other classes
 * gets their attributes, operations and business rules that it does not define itself (its own
 * win), and a class the container lacks is taken from the first included container that has it.
 */
public class MBeanInheritanceResolver implements ConfigEntityResolver<MBeanInfo> {
    private final Map<Object, MBeanInfo> cache = new HashMap<Object, MBeanInfo>();
    /** Keys being resolved on this thread, so a cycle of "extends" ends. */
    private final ThreadLocal<Set<Object>> resolving = new ThreadLocal<Set<Object>>();

    public ConfigEntityResolver<MBeanInfo> getInstance() {
        return new MBeanInheritanceResolver();
    }

    public MBeanInfo resolve(Object key, MBeanInfo ent, ConfigContainerImpl<MBeanInfo> cont) {
        synchronized (cache) {
            if (cache.containsKey(key)) {
                return cache.get(key);
            }
        }
        Set<Object> active = resolving.get();
        if (active == null) {
            active = new HashSet<Object>();
            resolving.set(active);
        }
        if (!active.add(key)) {
            return ent;
        }
        try {
            return resolveNew(key, ent, cont);
        } finally {
            active.remove(key);
        }
    }

    private MBeanInfo resolveNew(Object key, MBeanInfo ent, ConfigContainerImpl<MBeanInfo> cont) {
        MBeanInfo result = ent;
        if (ent == null) {
            Iterator<ConfigContainer<MBeanInfo>> iter = cont.getIncluded().iterator();
            while (iter.hasNext() && result == null) {
                result = iter.next().get(key);
            }
        } else if (!ent.getParentClasses().isEmpty()) {
            result = ent;
            Iterator<String> parents = ent.getParentClasses().iterator();
            while (parents.hasNext()) {
                String parentKey = parents.next();
                if (!parentKey.equals(key)) {
                    result = merge(result, cont.get(parentKey));
                }
            }
            result.makeImmutable();
        }
        if (result != null) {
            synchronized (cache) {
                cache.put(key, result);
            }
        }
        return result;
    }

    /**
     * @return a copy of orig with what parent has and orig does not; orig itself when parent is
     *         null
     */
    public MBeanInfo merge(MBeanInfo orig, MBeanInfo parent) {
        if (parent == null) {
            return orig;
        }
        MBeanInfo result = (MBeanInfo) orig.clone();
        MBeanAttributeInfo[] atts = parent.getAttributes();
        for (int i = 0; i < atts.length; i++) {
            if (result.getAttribute(atts[i].getName()) == null) {
                result.add((MBeanAttributeInfo) atts[i].clone());
            }
        }
        MBeanOperationInfo[] parentOps = parent.getOperations();
        MBeanOperationInfo[] ownOps = result.getOperations();
        Set<MBeanOperationInfo> ops = new LinkedHashSet<MBeanOperationInfo>();
        for (int i = 0; i < ownOps.length; i++) {
            ops.add(ownOps[i]);
        }
        for (int i = 0; i < parentOps.length; i++) {
            if (result.getOperation(parentOps[i].getName()) == null) {
                ops.add((MBeanOperationInfo) parentOps[i].clone());
            }
        }
        result.setOperations(ops.toArray(new MBeanOperationInfo[ops.size()]));
        BusinessRuleDefinition[] rules = parent.getBusinessRuleDefinitions();
        for (int i = 0; i < rules.length; i++) {
            result.addBusinessRule(rules[i]);
        }
        return result;
    }
}
