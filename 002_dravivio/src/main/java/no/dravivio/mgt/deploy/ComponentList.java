package no.dravivio.mgt.deploy;

import java.util.Set;

/**
 * The deployed components, from the "component" configuration.
 */
public interface ComponentList {

    /**
     * @return the component of that name, or null
     */
    Component getComponent(String name);

    /**
     * @return the names of the components of a type (e.g. "NE")
     */
    Set<String> getComponentNames(String type);

    /**
     * @return a property of a component, or null when the component or property is missing
     */
    String getProperty(String componentName, String propertyName);
}
