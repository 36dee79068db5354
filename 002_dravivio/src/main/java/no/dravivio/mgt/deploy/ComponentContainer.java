package no.dravivio.mgt.deploy;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import no.dravivio.common.config.ConfigContainerImpl;

/**
 * The "component" configuration of one component, filled by {@link ComponentLoader}.
 */
public class ComponentContainer extends ConfigContainerImpl implements Component {
    private String name;
    private String type;
    private String description;
    private final Map properties = new LinkedHashMap();
    private final Map propertyLists = new HashMap();

    public String getName() {
        ensureInitialized();
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        ensureInitialized();
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        ensureInitialized();
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getProperty(String name) {
        ensureInitialized();
        synchronized (properties) {
            return (String) properties.get(name);
        }
    }

    public void setProperty(String name, String value) {
        synchronized (properties) {
            properties.put(name, value);
        }
    }

    public List<String> getPropertyList(String name) {
        ensureInitialized();
        synchronized (propertyLists) {
            return (List<String>) propertyLists.get(name);
        }
    }

    public void setPropertyList(String name, List list) {
        synchronized (propertyLists) {
            propertyLists.put(name, list);
        }
    }

    /**
     * @return a copy of the properties by name
     */
    public Map getProperties() {
        ensureInitialized();
        synchronized (properties) {
            return new LinkedHashMap(properties);
        }
    }

    public void clear() {
        super.clear();
        name = null;
        type = null;
        description = null;
        synchronized (properties) {
            properties.clear();
        }
        synchronized (propertyLists) {
            propertyLists.clear();
        }
    }
}
