package no.dravivio.common.config;

import java.io.IOException;
import java.io.InputStream;

/**
 * A place a config container is read from, e.g. a file. Listeners hear when it changes.
 */
public interface ConfigSource {

    /**
     * @return the name of the source
     */
    public SourceId getId();

    /**
     * @return true when there is something to read
     */
    public boolean exists();

    /**
     * @return the content
     * @throws IOException when it cannot be read
     */
    public InputStream getInputStream() throws IOException;

    /**
     * Finds a source referred to from this one, e.g. by an include.
     *
     * @param ref the reference: a path relative to this source, or a source name
     * @return the source; it may not exist
     */
    public ConfigSource getSource(String ref);

    public void addConfigSourceListener(ConfigSourceListener listener);

    public void removeConfigSourceListener(ConfigSourceListener listener);
}
