package no.dravivio.client.appl.formwizard;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The steps (forms) of a form wizard, with the properties of its workflow document (the
 * attributes of the workflow element).
 */
public class FormWizardModel extends WizardModel {
    private final Map<Object, Object> properties = new LinkedHashMap<Object, Object>();

    /** Sets a property; the key is normally the attribute name (a String). */
    public void setProperty(Object name, Object value) {
        properties.put(name, value);
    }

    /** A property, or null. */
    public Object getProperty(Object name) {
        return properties.get(name);
    }

    public Map<Object, Object> getProperties() {
        return properties;
    }
}
