package no.dravivio.common.as;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import no.dravivio.common.Logger;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;

/**
 * A named application profile, eg. <B>test</B> or <B>development</B>, defined
 * by a &lt;profile&gt; element within the &lt;applications&gt; element. It
 * holds properties, services and the properties of each service.<BR>
 * 
 * Example of xml:<BR>
 * 
 * <PRE>
 * &lt;applications&gt;                                      &lt;-- ApplicationProfile
 *      &lt;property name="1" value="1"/&gt;
 *
 *      &lt;profile name="theapp"&gt;                         &lt;-- ServiceProfile
 *          &lt;property name="1" value="2"/&gt;              &lt;-- Property
 *          &lt;service name="The name" class="com.something.Blah"&gt;  &lt;-- ServiceProperties
 * </PRE>
 */
public class ServiceProfile extends Properties implements PropertyProvider {
    private static final long serialVersionUID = 3524906157272628063L;

    private static Logger log = Logger.getLogger();

    private Properties props = new Properties();

    private ApplicationProfile appProfile;

    private Map services = new LinkedHashMap();

    private String name;

    /**
     * Name of the profile given by the "extends" attribute
     */
    private String extendedProfileName = null;

    /**
     * Transiently resolved from extendedProfileName
     */
    private transient ServiceProfile extendedProfile;

    /**
     * Plugin profiles loaded from additional services files for the same
     * profile.
     */
    private Collection pluginProfiles = new ArrayList();

    /**
     * The name must match the profile name used to look this profile up, and plugin files are
     * matched on it as a prefix.
     */
    public ServiceProfile(String name) {
        this.name = name;
    }

    public ApplicationProfile getApplicationProfile() {
        return appProfile;
    }

    /**
     * Resolved lazily because the "extends" target may be defined later in the file than this
     * profile. Nothing is resolved until an application profile is set. An unresolvable name stays
     * null, so the lookup and the warning repeat on every call.
     */
    public ServiceProfile getExtendedProfile() {
        if (extendedProfile == null && extendedProfileName != null && appProfile != null) {
            extendedProfile = appProfile.getProfile(extendedProfileName);
            if (extendedProfile == null) {
                log.warn("ServiceProfile " + name + " extends unavailable profile " + extendedProfileName);
            }
        }
        return extendedProfile;
    }

    public void setApplicationProfile(ApplicationProfile appProfile) {
        this.appProfile = appProfile;
    }

    public void setExtendedProfile(String extName) {
        extendedProfileName = extName;
    }

    /**
     * Binds the entry to this profile so its property lookups fall back here. A second service
     * with the same name replaces the first but keeps the first one's position in definition
     * order.
     */
    public void add(ServiceProperties entry) {
        entry.setServiceProfile(this);
        services.put(entry.getName(), entry);
    }

    /**
     * Add a plugin whose services and properties are added to this profile.
     * 
     * @param profile The service profile loaded from the plugin xml config
     *            file.
     */
    public void addPlugin(ServiceProfile profile) {
        pluginProfiles.add(profile);
    }

    public boolean containsService(String name) {
        return getService(name) != null;
    }

    /**
     * Lookup order is own services, then the extended profile, then plugins in the order they were
     * added. The first hit wins.
     */
    public ServiceProperties getService(String name) {
        ServiceProperties result = (ServiceProperties) services.get(name);
        if (result == null) {
            ServiceProfile parent = getExtendedProfile();
            if (parent != null) {
                result = parent.getService(name);
                // The parent's entry is copied rather than rebound, so the parent keeps its own
                // binding and the copy resolves properties through this profile.
                result = (ServiceProperties) propCloner.transform(result);
            }
        }
        if (result == null) {
            Iterator iter = pluginProfiles.iterator();
            while (iter.hasNext()) {
                ServiceProfile profile = (ServiceProfile) iter.next();
                result = (ServiceProperties) propCloner.transform(profile.getService(name));
                if (result != null) {
                    break;
                }
            }
        }
        return result;
    }

    public String getName() {
        return name;
    }

    /**
     * Passes null through, so a miss in the parent stays a miss.
     */
    private Transformer propCloner = new Transformer() {
        public Object transform(Object input) {
            ServiceProperties props = (ServiceProperties) input;
            if (props != null) {
                props = (ServiceProperties) props.clone();
                props.setServiceProfile(ServiceProfile.this);
            }
            return props;
        }
    };

    /**
     * Returns a collection of ServiceProperties: those of the extended
     * profile first, then this profile's in order of definition, then those
     * of the plugins.
     */
    public Collection getServices() {
        // Names are not merged. A service defined both in the parent and here appears twice, and
        // each copy is instantiated.
        Collection result = new ArrayList();

        ServiceProfile parent = getExtendedProfile();
        if (parent != null) {
            Collection fromParent = parent.getServices();

            // Clone the parent's entries so they resolve properties through this profile
            CollectionUtils.transform(fromParent, propCloner);

            result.addAll(fromParent);
        }

        // These are the stored entries themselves, not copies.
        result.addAll(services.values());

        Iterator iter = pluginProfiles.iterator();
        while (iter.hasNext()) {
            ServiceProfile profile = (ServiceProfile) iter.next();
            Collection incServices = profile.getServices();

            // Clone the plugin's entries so they resolve properties through this profile
            CollectionUtils.transform(incServices, propCloner);

            result.addAll(incServices);
        }

        return result;
    }

    /**
     * Stored in the private table, not in the inherited Properties entries, so only getProperties
     * sees it.
     */
    public Object setProperty(String key, String value) {
        return props.setProperty(key, value);
    }

    public String getProperty(String key) {
        return getProperty(key, null);
    }

    public String getProperty(String key, String defVal) {
        Properties props = getProperties();
        return props.getProperty(key, defVal);
    }

    public boolean containsKey(String key) {
        return getProperty(key) != null;
    }

    /**
     * Rebuilt on every call. Later sources override earlier ones: application, extended profile,
     * own, command line, then plugins. So a plugin value beats even the command line. System
     * properties are only defaults: they answer getProperty but are not entries of the result.
     */
    public Properties getProperties() {
        Properties result = new Properties(System.getProperties());
        if (appProfile != null) {
            result.putAll(appProfile.getProperties());
        }
        ServiceProfile parent = getExtendedProfile();
        if (parent != null) {
            result.putAll(parent.getProperties());
        }
        result.putAll(props);
        if (appProfile != null) {
            Properties commandLine = appProfile.getCommandLineProperties();
            if (commandLine != null) {
                result.putAll(commandLine);
            }
        }
        Iterator iter = pluginProfiles.iterator();
        while (iter.hasNext()) {
            ServiceProfile profile = (ServiceProfile) iter.next();
            result.putAll(profile.getProperties());
        }
        return result;
    }
}
