package no.dravivio.mgt.customatt;

import no.dravivio.mgt.AttributeList;

/**
 * A class that implements an attribute of an MBean in code instead of the resource (named by
 * the attribute's "impl" in the mbeans configuration).
 */
public interface CustomImplementation {

    /**
     * Receives the parameters given with the implementation in the configuration (its nested
     * "param" elements).
     */
    void handleAttributesHook(AttributeList params);
}
