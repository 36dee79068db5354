/*
 * Finds the startup code execution plugin through the plugin manager and calls the one hook that
 * matches the given stage number. When no such plugin is registered, the call does nothing.
 */
package no.dravivio.mgt;

import no.dravivio.common.PluginContainer;
import no.dravivio.common.PluginManager;
import no.dravivio.mgt.security.AxxLoginException;

/**
 * Perform operations according to launch phases
 */
public class LaunchUtil {

    /**
     * Execute the start up code plugin if it exists
     *
     * @param stage      From what phase this execution will start
     * @param parameters Any parameters
     */
    public static void executeCode(int stage, Object parameters) throws AxxLoginException {
        // The container is looked up by plugin id, interface name and the "*.startup.plugins"
        // pattern on each call.
        PluginContainer ctr = PluginManager.getInstance().
                getPluginContainer(IStartupCodeExecutionPlugin.startupCodeExecutionId,
                        IStartupCodeExecutionPlugin.class.getName(), null,
                        "*.startup.plugins");

        IStartupCodeExecutionPlugin plugin =
                (IStartupCodeExecutionPlugin) ctr.getPlugin(
                        IStartupCodeExecutionPlugin.startupCodeExecutionId);

        // A missing plugin is not an error; the method just returns.
        if (plugin != null) {

            // Stage values other than 1 to 4 match no case and are silently ignored.
            switch (stage) {
                case IStartupCodeExecutionPlugin.preLogon:
                    // Only this stage casts the parameters, so they must be a MOID or null here;
                    // any other type throws ClassCastException.
                    plugin.preLogon((MOID) parameters);
                    break;
                case IStartupCodeExecutionPlugin.preDesktop:
                    plugin.preDesktop(parameters);
                    break;
                case IStartupCodeExecutionPlugin.postDesktop:
                    plugin.postDesktop(parameters);
                    break;
                case IStartupCodeExecutionPlugin.shutdown:
                    plugin.shutDown(parameters);
                    break;
            }
        }
    }


}
