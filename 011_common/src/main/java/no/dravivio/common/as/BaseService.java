package no.dravivio.common.as;

import java.util.Properties;

/**
 * A service started by the {@link ServiceStarter}: made, bound in the {@link ServiceLocator},
 * then, once the services it depends on are ready, initialised and started.
 */
public interface BaseService {

    /**
     * @param properties the service's properties from the services file
     */
    public void init(Properties properties);

    /**
     * Starts the service.
     */
    public void startup();

    /**
     * Stops the service.
     */
    public void shutdown();

    /**
     * @return true once the service can be used
     */
    public boolean isReady();
}
