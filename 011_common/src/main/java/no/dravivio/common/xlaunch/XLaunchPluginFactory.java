package no.dravivio.common.xlaunch;

import no.dravivio.common.Logger;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.as.ServiceProfile;

/**
 * Finds the {@link XLaunchPlugin} of an application: the class named by the profile property
 * "XLaunch.&lt;application&gt;.plugin", else no.dravivio.client.startup.&lt;application&gt;XLaunchPlugin.
 */
public class XLaunchPluginFactory {

    private static final Logger log = Logger.getLogger();
    private static final XLaunchPluginFactory instance = new XLaunchPluginFactory();

    /** Package of the plugins named after their application. */
    public static final String DEFAULT_PACKAGE = "no.dravivio.client.startup.";

    public static XLaunchPluginFactory getInstance() {
        return instance;
    }

    /**
     * @param appName the application name
     * @return a proxy of a new plugin of the application, or null if it has none
     */
    public XLaunchPluginProxy getProxy(String appName) {
        if (null == appName) {
            return null;
        }
        String cls = DEFAULT_PACKAGE + appName + "XLaunchPlugin";
        ServiceProfile profile = ApplicationRunner.getCurrentProfile();
        if (null != profile) {
            cls = profile.getProperty("XLaunch." + appName + ".plugin", cls);
        }
        try {
            return new XLaunchPluginProxy((XLaunchPlugin) Class.forName(cls).newInstance());
        } catch (Exception e) {
            log.info("No XLaunch plugin " + cls + " for application " + appName + ": " + e);
            return null;
        }
    }
}
