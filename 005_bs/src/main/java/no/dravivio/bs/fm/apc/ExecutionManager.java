package no.dravivio.bs.fm.apc;

import no.dravivio.common.Logger;
import no.dravivio.common.config.ConfigContainer;
import no.dravivio.common.config.ConfigContainerImpl;
import no.dravivio.common.config.ConfigManager;

/**
 * Runs one alarm processing function in the fault manager's circuit and holds what it needs
 * there: its name and its configuration, the container of config type "apf" named after the
 * function (e.g. Lnk.apf.xml).
 */
public class ExecutionManager {

    /** The config type of the configurations of the alarm processing functions. */
    public static final String CONFIG_TYPE = "apf";

    private static Logger log = Logger.getLogger();

    private final String name;
    private ConfigContainer configuration;

    public ExecutionManager(String name) {
        this.name = name;
    }

    /**
     * The name of the function in the circuit.
     */
    public String getName() {
        return name;
    }

    /**
     * The configuration of the function; an empty container when it has none.
     */
    public synchronized ConfigContainer getConfiguration() {
        if (configuration == null) {
            ConfigContainer cc = null;
            ConfigManager cm = ConfigManager.Default.lookup();
            if (cm != null) {
                try {
                    cc = cm.getContainer(CONFIG_TYPE, name, true);
                } catch (RuntimeException e) {
                    log.error("Could not read the configuration of alarm processing function " + name, e);
                }
            }
            configuration = cc != null ? cc : new ConfigContainerImpl();
        }
        return configuration;
    }
}
