package no.dravivio.common.as;

import java.util.Properties;

/**
 * Holder of properties read from a services file: the application, a profile or a service.
 */
public interface PropertyProvider {

    /**
     * @param key name
     * @param value value
     * @return the value before, or null
     */
    public Object setProperty(String key, String value);

    /**
     * @param key name
     * @return the value, or null
     */
    public String getProperty(String key);

    /**
     * @param key name
     * @param defVal returned when there is no value
     * @return the value, or defVal
     */
    public String getProperty(String key, String defVal);

    /**
     * @return all properties that apply, merged
     */
    public Properties getProperties();
}
