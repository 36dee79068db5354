package no.dravivio.common.config;

import java.util.Iterator;

/**
 * Resolver for entries that inherit from other entries ({@link Inheritance}): an entry is merged
 * with the entries it names, looked up in the same container. An entry the container lacks is
 * taken from the first included container that has it.
 *
 * @param <T> entry type
 */
public abstract class AbstractInheritanceResolver<T extends Inheritance> implements ConfigEntityResolver<T> {

    /**
     * Merges an entry with one it inherits from.
     *
     * @param orig the inheriting entry, or null
     * @param parent the inherited entry, or null
     * @return the merged entry
     */
    public abstract T merge(T orig, T parent);

    public T resolve(Object key, T ent, ConfigContainerImpl<T> cont) {
        if (ent == null) {
            for (Iterator i = cont.getIncluded().iterator(); i.hasNext();) {
                ConfigContainer<T> included = (ConfigContainer<T>) i.next();
                T found = included.get(key);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
        T result = ent;
        if (ent.getParentClasses() != null) {
            for (Iterator i = ent.getParentClasses().iterator(); i.hasNext();) {
                Object parentKey = i.next();
                if (!parentKey.equals(key)) {
                    result = merge(result, cont.get(parentKey));
                }
            }
        }
        return result;
    }
}
