package no.dravivio.common.update;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import no.dravivio.common.Logger;

/**
 * A file watched for changes of its modification time. Its listeners hear of each change.
 */
public class UpdatableFile implements Updatable {

    /** Change type: the file was modified, created or deleted. */
    public static final int MODIFIED = 1;

    private static final Logger log = Logger.getLogger();

    private final File file;
    private long lastModified;
    private final List listeners = new ArrayList();

    /**
     * @param file the file to watch
     */
    public UpdatableFile(File file) {
        this.file = file;
        this.lastModified = file.lastModified();
    }

    public File getFile() {
        return file;
    }

    public synchronized void addUpdateListener(UpdateListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeUpdateListener(UpdateListener listener) {
        listeners.remove(listener);
    }

    public synchronized int checkUpdated() {
        long now = file.lastModified();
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
        UpdateEvent evt = new UpdateEvent(this, type);
        for (Iterator i = copy.iterator(); i.hasNext();) {
            UpdateListener l = (UpdateListener) i.next();
            try {
                l.updated(evt);
            } catch (RuntimeException e) {
                log.error("Update listener failed for " + file, e);
            }
        }
    }

    public String toString() {
        return file.getPath();
    }
}
