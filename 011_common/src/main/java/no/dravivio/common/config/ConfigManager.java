package no.dravivio.common.config;

import no.dravivio.common.as.BaseService;
import no.dravivio.common.as.ServiceLocator;

/**
 * The config containers of the application, by type and id.
 */
public interface ConfigManager {

    /** Name the config manager service is bound under. */
    public static final String SERVICE_NAME = "ConfigManager";

    /**
     * @param type a config type, e.g. "mbeans"
     * @return its type manager, or null when the type is not known
     */
    public ConfigTypeManager getTypeManager(String type);

    /**
     * @param type a config type
     * @param id container id
     * @param create whether to make the container when it is not made yet
     * @return the container; null when the type is not known
     */
    public ConfigContainer getContainer(String type, String id, boolean create);

    /**
     * @return the factory of the config sources
     */
    public ConfigSourceFactory getSourceFactory();

    /**
     * Finds the config manager service.
     */
    public static class Default {

        private Default() {
        }

        /**
         * @return the config manager bound as "ConfigManager", once it is ready; null when none
         *         is bound
         */
        public static ConfigManager lookup() {
            ServiceLocator sl = ServiceLocator.getInstance();
            BaseService service = sl.lookup(SERVICE_NAME, false);
            if (service == null) {
                return null;
            }
            return (ConfigManager) sl.lookup(SERVICE_NAME, true);
        }
    }
}
