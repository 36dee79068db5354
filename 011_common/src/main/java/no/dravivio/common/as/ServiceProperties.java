/*
 * Holds one service entry from the services file: its name, implementation class name, the names
 * it depends on and its own properties. Lookups fall back to the owning ServiceProfile. A single
 * lookup tries command-line properties first, then the entry's own values, then the profile, then
 * the caller's default. getProperties merges in a different order: profile values first, the entry
 * over them, and command-line values last.
 */
package no.dravivio.common.as;

import java.util.List;
import java.util.Properties;

import no.dravivio.common.Logger;

public class ServiceProperties extends Properties implements PropertyProvider {
    private String name;
    private String className;
    private ServiceProfile profile;
    private List depends;

    public ServiceProperties(String name, String className, List depends) {
        this.name = name;
        this.className = className;
        this.depends = depends;
    }

    public String getName() {
        return name;
    }

    public String getClassName() {
        return className;
    }

    public List getDepends() {
        return depends;
    }

    public String getProperty(String key) {
        return getProperty(key, null);
    }

    public ServiceProfile getServiceProfile() {
        return profile;
    }

    public void setServiceProfile(ServiceProfile profile) {
        this.profile = profile;
    }

    public Object setProperty(String key, String value) {
        return super.setProperty(key, value);
    }

    /**
     * Example: with "port" set to 80 on the command line and to 81 in this entry, the result is
     * 80. With no command-line value it is 81. With neither, the profile's merged properties
     * answer, and only after that the default.
     */
    public String getProperty(String key, String defVal) {
        String result = null;
        ServiceProfile sp = getServiceProfile();
        if (sp != null) {
            ApplicationProfile ap = sp.getApplicationProfile();
            if (ap != null) {
                if (null != ap.getCommandLineProperties())
                    result = ap.getCommandLineProperties().getProperty(key);
                else
                    Logger.getLogger().debug("getCommandLineProperties() was null for " + ap.toString());

            }
        }
        if (result == null) {
            result = super.getProperty(key);
        }
        // The profile is asked only when the entry has no value of its own, so an entry value
        // hides the same key in the profile.
        if (result == null && sp != null) {
            result = sp.getProperty(key);
        }
        if (result == null) {
            result = defVal;
        }
        return result;
    }

    public boolean containsKey(String key) {
        return getProperty(key) != null;
    }

    public Properties getProperties() {
        // System properties are only the defaults of the new set, so any key copied in by putAll
        // hides them. They still answer getProperty for keys nobody else sets.
        Properties result = new Properties(System.getProperties());

        Properties commandLine = null;
        ServiceProfile serviceProfile = getServiceProfile();

        if (serviceProfile != null) {
            result.putAll(serviceProfile.getProperties());

            ApplicationProfile ap = serviceProfile.getApplicationProfile();

            if (ap != null)
                commandLine = ap.getCommandLineProperties();
        }

        result.putAll(this);

        if (commandLine != null)
            result.putAll(commandLine);

        return result;
    }

}
