package no.dravivio.mgt.deploy;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.config.ConfigTypeManager;

/**
 * The components of the "component" configuration: one container "&lt;name&gt;.component.xml" per
 * component.
 */
public class ComponentListImpl implements ComponentList {
    private static final String TYPE = "component";
    private static final ComponentListImpl instance = new ComponentListImpl();

    private ComponentListImpl() {
    }

    public static ComponentList getInstance() {
        return instance;
    }

    private ConfigTypeManager getTypeManager() {
        ConfigManager cm = ConfigManager.Default.lookup();
        return cm == null ? null : cm.getTypeManager(TYPE);
    }

    public Component getComponent(String name) {
        ConfigTypeManager tm = getTypeManager();
        if (tm == null || name == null) {
            return null;
        }
        Object cont = tm.getContainer(name, true);
        if (cont instanceof Component && ((Component) cont).getName() != null) {
            return (Component) cont;
        }
        return null;
    }

    public Set<String> getComponentNames(String type) {
        Set<String> result = new LinkedHashSet<String>();
        ConfigTypeManager tm = getTypeManager();
        if (tm != null) {
            Iterator iter = tm.getContainers().iterator();
            while (iter.hasNext()) {
                Object cont = iter.next();
                if (cont instanceof Component) {
                    Component c = (Component) cont;
                    if (c.getName() != null && (type == null || type.equals(c.getType()))) {
                        result.add(c.getName());
                    }
                }
            }
        }
        return result;
    }

    public String getProperty(String componentName, String propertyName) {
        Component c = getComponent(componentName);
        return c == null ? null : c.getProperty(propertyName);
    }
}
