package no.dravivio.common.config;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import no.dravivio.common.Logger;
import no.dravivio.common.update.Updatable;
import no.dravivio.common.update.UpdateMonitor;

import org.apache.commons.collections.Closure;

/**
 * A place holding config sources, such as a directory or a jar: it makes the sources of the names
 * it holds and tells its listeners when its content changes.
 */
public abstract class SourceContainer {

    /** Logger of the source containers. */
    protected static final Logger cat = Logger.getLogger();

    private final ConfigSourceFactory factory;
    private final List listeners = new ArrayList();

    /**
     * @param factory the factory the sources belong to
     */
    protected SourceContainer(ConfigSourceFactory factory) {
        this.factory = factory;
    }

    protected ConfigSourceFactory getFactory() {
        return factory;
    }

    /**
     * @return the file of this container
     */
    protected abstract File getFile();

    /**
     * @param sid name of a source
     * @param requestType 1: this container only; 2: what it contains; 3: both
     * @return the source, or null when this container does not hold it
     */
    protected abstract ConfigSource createSource(SourceId sid, int requestType);

    /**
     * Runs the closure on the name ({@link SourceId}) of every source held.
     *
     * @param closure the closure
     */
    abstract void forAllDo(Closure closure);

    public synchronized void addConfigSourceListener(ConfigSourceListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeConfigSourceListener(ConfigSourceListener listener) {
        listeners.remove(listener);
    }

    protected void fireConfigSourceEvent(int type, String description) {
        fireConfigSourceEvent(new ConfigSourceEvent(this, type, description));
    }

    protected void fireConfigSourceEvent(ConfigSourceEvent evt) {
        List copy;
        synchronized (this) {
            copy = new ArrayList(listeners);
        }
        for (Iterator i = copy.iterator(); i.hasNext();) {
            ((ConfigSourceListener) i.next()).configSourceUpdate(evt);
        }
    }

    /**
     * Drops a source from the factory cache, so it is made anew next time.
     *
     * @param sid name of the source
     */
    protected void removeCachedSource(SourceId sid) {
        factory.removeCachedSource(sid);
    }

    /**
     * Stops watching this container and drops its listeners.
     */
    public void dispose() {
        if (this instanceof Updatable) {
            UpdateMonitor monitor = factory.getUpdateMonitor();
            if (monitor != null) {
                monitor.remove((Updatable) this);
            }
        }
        synchronized (this) {
            listeners.clear();
        }
    }
}
