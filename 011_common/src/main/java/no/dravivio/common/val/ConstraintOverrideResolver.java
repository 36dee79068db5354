package no.dravivio.common.val;

import java.util.Iterator;

import no.dravivio.common.config.ConfigContainer;
import no.dravivio.common.config.ConfigContainerImpl;
import no.dravivio.common.config.ConfigEntityResolver;

/**
 * Resolver of a constraints container: a constraint defined in the container overrides one of
 * the same id in the containers it includes; otherwise the first included container that has it
 * gives it.
 */
public class ConstraintOverrideResolver implements ConfigEntityResolver {

    public Object resolve(Object key, Object ent, ConfigContainerImpl cont) {
        if (ent != null) {
            return ent;
        }
        for (Iterator i = cont.getIncluded().iterator(); i.hasNext();) {
            Object found = ((ConfigContainer) i.next()).get(key);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public ConfigEntityResolver getInstance() {
        return new ConstraintOverrideResolver();
    }
}
