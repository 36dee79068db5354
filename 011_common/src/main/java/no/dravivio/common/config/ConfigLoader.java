package no.dravivio.common.config;

import java.io.IOException;

/**
 * Reads a config source into a config container.
 */
public interface ConfigLoader {

    /**
     * @param cont the container to fill
     * @param source the source to read
     * @throws IOException when the source cannot be read
     */
    public void load(ConfigContainerImpl cont, ConfigSource source) throws IOException;
}
