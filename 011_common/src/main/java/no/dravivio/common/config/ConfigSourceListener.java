package no.dravivio.common.config;

/**
 * Listener of the changes of a config source.
 */
public interface ConfigSourceListener {

    /**
     * @param evt the change
     */
    public void configSourceUpdate(ConfigSourceEvent evt);
}
