package no.dravivio.common.config;

import java.util.Set;

/**
 * A config entry that inherits from other entries of its container, named by key.
 */
public interface Inheritance {

    /**
     * @return keys of the entries inherited from; empty for none
     */
    public Set<String> getParentClasses();
}
