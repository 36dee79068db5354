package no.dravivio.mgt.deploy;

import java.util.List;
import java.util.Map;

/**
 * A deployed component (an application or equipment type) as its "component" configuration
 * describes it: name, type, description and named properties and property lists. Property names
 * of nested property sets are joined with dots, e.g. "ManagementInfo.Persistent.Init.LogDir".
 */
public interface Component {

    String getName();

    void setName(String name);

    String getType();

    void setType(String type);

    String getDescription();

    void setDescription(String description);

    /**
     * @return the property's value, or null
     */
    String getProperty(String name);

    void setProperty(String name, String value);

    /**
     * @return the values of the property list, or null
     */
    List<String> getPropertyList(String name);

    void setPropertyList(String name, List list);

    /**
     * @return the properties by name
     */
    Map getProperties();
}
