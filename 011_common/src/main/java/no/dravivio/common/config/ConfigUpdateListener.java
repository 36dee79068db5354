package no.dravivio.common.config;

/**
 * Listener of the reloads of a config container.
 */
public interface ConfigUpdateListener {

    /**
     * @param evt the reload
     */
    public void configUpdated(ConfigUpdateEvent evt);
}
