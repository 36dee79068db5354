package no.dravivio.common.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import no.dravivio.common.Logger;
import no.dravivio.common.ResourceRepository;
import no.dravivio.common.update.Updatable;
import no.dravivio.common.update.UpdateMonitor;

/**
 * A config source read from a file (or the resource of that path in the resource repository).
 * While it has listeners, the update monitor watches its modification time.
 */
public class FileConfigSource implements ConfigSource, Updatable {

    /** Change type: the file changed. */
    public static final int MODIFIED = 1;

    private static final Logger log = Logger.getLogger();

    private final File file;
    private final ConfigSourceFactory factory;
    private final List listeners = new ArrayList();
    private long lastModified;

    /**
     * @param file the file
     * @param factory the factory it belongs to; gives the sources it refers to
     */
    public FileConfigSource(File file, ConfigSourceFactory factory) {
        this.file = file;
        this.factory = factory;
        this.lastModified = ResourceRepository.getInstance().lastModified(file);
    }

    public File getFile() {
        return file;
    }

    public SourceId getId() {
        return new SourceId(file.getName());
    }

    public boolean exists() {
        return ResourceRepository.getInstance().exists(file);
    }

    public InputStream getInputStream() throws IOException {
        InputStream is = ResourceRepository.getInstance().getResourceInputStream(file);
        if (is == null) {
            throw new IOException("Cannot read " + file.getPath());
        }
        return is;
    }

    /**
     * A path relative to the directory of this file when that file exists; otherwise the source
     * of that name found by the factory; otherwise the (missing) relative file.
     */
    public ConfigSource getSource(String ref) {
        File rel = new File(file.getParentFile(), ref);
        if (ResourceRepository.getInstance().exists(rel)) {
            return factory != null ? factory.getSource(rel) : new FileConfigSource(rel, null);
        }
        ConfigSource found = factory != null ? factory.getSource(new SourceId(rel.getName())) : null;
        return found != null ? found : new FileConfigSource(rel, factory);
    }

    public synchronized void addConfigSourceListener(ConfigSourceListener listener) {
        listeners.add(listener);
        UpdateMonitor monitor = factory != null ? factory.getUpdateMonitor() : null;
        if (monitor != null) {
            monitor.add(this);
        }
    }

    public synchronized void removeConfigSourceListener(ConfigSourceListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty() && factory != null && factory.getUpdateMonitor() != null) {
            factory.getUpdateMonitor().remove(this);
        }
    }

    public synchronized int checkUpdated() {
        long now = ResourceRepository.getInstance().lastModified(file);
        if (now != lastModified) {
            lastModified = now;
            return MODIFIED;
        }
        return 0;
    }

    public void fireUpdate(int type) {
        List copy;
        synchronized (this) {
            copy = new ArrayList(listeners);
        }
        ConfigSourceEvent evt = new ConfigSourceEvent(this, type, file.getPath() + " changed");
        for (Iterator i = copy.iterator(); i.hasNext();) {
            try {
                ((ConfigSourceListener) i.next()).configSourceUpdate(evt);
            } catch (RuntimeException e) {
                log.error("Config source listener failed for " + file, e);
            }
        }
    }

    private String key() {
        return file.getAbsoluteFile().toPath().normalize().toString();
    }

    public boolean equals(Object o) {
        return o instanceof FileConfigSource && key().equals(((FileConfigSource) o).key());
    }

    public int hashCode() {
        return key().hashCode();
    }

    public String toString() {
        return file.getPath();
    }
}
