package no.dravivio.mgt.deploy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import no.dravivio.common.config.ConfigContainerImpl;
import no.dravivio.mgt.MBeanInfo;

/**
 * An mbeans configuration: the MBeanInfo of each class by class name, with the class hierarchy the
 * "extends" of the classes gives. Inherited attributes and operations are resolved by
 * {@link MBeanInheritanceResolver}.
 */
public class MBeanConfigContainer extends ConfigContainerImpl<MBeanInfo> {

    public MBeanConfigContainer() {
        setEntityResolver(new MBeanInheritanceResolver());
    }

    /**
     * @return the names of the classes the class extends, directly or further up
     */
    public Set<String> getAncestors(String classname) {
        Set<String> result = new LinkedHashSet<String>();
        List<String> todo = new ArrayList<String>();
        todo.add(classname);
        while (!todo.isEmpty()) {
            MBeanInfo info = get(todo.remove(0));
            if (info != null) {
                Iterator<String> parents = info.getParentClasses().iterator();
                while (parents.hasNext()) {
                    String parent = parents.next();
                    if (!parent.equals(classname) && result.add(parent)) {
                        todo.add(parent);
                    }
                }
            }
        }
        return result;
    }

    /**
     * @return the names of the classes that extend the class, directly or further down
     */
    public Set<String> getDescendants(String classname) {
        Set<String> result = new LinkedHashSet<String>();
        Iterator iter = keySet().iterator();
        while (iter.hasNext()) {
            Object key = iter.next();
            if (key instanceof String && !classname.equals(key) && getAncestors((String) key).contains(classname)) {
                result.add((String) key);
            }
        }
        return result;
    }
}
