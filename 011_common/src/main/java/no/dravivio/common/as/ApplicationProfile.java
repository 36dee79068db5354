package no.dravivio.common.as;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import no.dravivio.common.config.ConfigContainer;
import no.dravivio.common.config.ConfigContainerImpl;

/**
 * The &lt;applications&gt; element of a services file: application properties and the
 * profiles. The profiles and properties of an included services file count as this file's own;
 * this file's win.
 */
public class ApplicationProfile extends ConfigContainerImpl implements PropertyProvider {

    private final Properties props = new Properties();
    private final Map profiles = new LinkedHashMap();
    private Properties commandLine;

    /**
     * For an included services file.
     */
    public ApplicationProfile() {
        this(null);
    }

    /**
     * @param commandLine properties given on the command line; they win over the file's
     */
    public ApplicationProfile(Properties commandLine) {
        this.commandLine = commandLine;
    }

    public Properties getCommandLineProperties() {
        return commandLine;
    }

    /**
     * @param profile a profile of this file
     */
    public synchronized void add(ServiceProfile profile) {
        profile.setApplicationProfile(this);
        profiles.put(profile.getName(), profile);
    }

    /**
     * @param name profile name
     * @return the profile of this file, else of an included file; null when there is none
     */
    public synchronized ServiceProfile getProfile(String name) {
        ServiceProfile result = (ServiceProfile) profiles.get(name);
        if (result == null) {
            for (Iterator i = getIncluded().iterator(); i.hasNext() && result == null;) {
                ConfigContainer c = (ConfigContainer) i.next();
                if (c instanceof ApplicationProfile) {
                    result = ((ApplicationProfile) c).getProfile(name);
                }
            }
            if (result != null) {
                // Resolved through this file from now on: its properties, extends and command line.
                result.setApplicationProfile(this);
            }
        }
        return result;
    }

    public Object setProperty(String key, String value) {
        return props.setProperty(key, value);
    }

    public String getProperty(String key) {
        return getProperties().getProperty(key);
    }

    public String getProperty(String key, String defVal) {
        return getProperties().getProperty(key, defVal);
    }

    /**
     * @return the application properties of the included files, overridden by this file's
     */
    public Properties getProperties() {
        Properties result = new Properties();
        for (Iterator i = getIncluded().iterator(); i.hasNext();) {
            ConfigContainer c = (ConfigContainer) i.next();
            if (c instanceof ApplicationProfile) {
                result.putAll(((ApplicationProfile) c).getProperties());
            }
        }
        result.putAll(props);
        return result;
    }
}
