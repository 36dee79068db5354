package no.dravivio.common.db.xmldb.local;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import no.dravivio.common.Logger;

/**
 * Watches files of one directory by polling their modification times, and tells its listeners
 * when a watched file is modified or deleted. With discoverNew set, files that appear in the
 * directory after the watcher was made are reported as created and watched from then on.
 */
public class FileWatcher {

    /** Milliseconds between two checks. */
    public static final long INTERVAL = 2000;

    /** One daemon thread polls for all watchers. */
    private static final Timer TIMER = new Timer("axxlocal-FileWatcher", true);

    private static final Logger log = Logger.getLogger("common.db.fw.axxlocal");

    private final File directory;
    /** Modification time by absolute path of each watched file. */
    private final Map watched = new HashMap();
    /** Names of the files of the directory, for discovering new ones. */
    private final Set known = new HashSet();
    private final List listeners = new ArrayList();
    private boolean discoverNew = false;
    /** The polling task of this watcher on the shared timer. */
    private final TimerTask task;

    /**
     * Starts watching; no file is watched until added.
     *
     * @param path the directory
     */
    public FileWatcher(String path) {
        directory = new File(path);
        known.addAll(listNames());
        task = new TimerTask() {
            public void run() {
                try {
                    check();
                } catch (RuntimeException e) {
                    log.warn("File check failed in " + directory, e);
                }
            }
        };
        TIMER.schedule(task, INTERVAL, INTERVAL);
    }

    /**
     * Stops watching for good: the polling task is cancelled, so the shared timer lets go of this
     * watcher and its listeners.
     */
    public void stop() {
        task.cancel();
    }

    public synchronized void addUpdateListener(FileUpdateListener l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    /**
     * @param flag whether files appearing in the directory are reported and watched
     */
    public synchronized void setDiscoverNew(boolean flag) {
        discoverNew = flag;
    }

    /**
     * Watches a file; a file already watched keeps its recorded time.
     *
     * @param absolutePath the file
     */
    public synchronized void addFile(String absolutePath) {
        if (!watched.containsKey(absolutePath)) {
            watched.put(absolutePath, Long.valueOf(new File(absolutePath).lastModified()));
        }
    }

    /**
     * Stops watching a file.
     *
     * @param absolutePath the file
     */
    public synchronized void removeFile(String absolutePath) {
        watched.remove(absolutePath);
        known.remove(new File(absolutePath).getName());
    }

    /**
     * Compares the watched files with the disk and tells the listeners of each change.
     */
    void check() {
        List events = new ArrayList();
        synchronized (this) {
            Iterator it = watched.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry e = (Map.Entry) it.next();
                File f = new File((String) e.getKey());
                long recorded = ((Long) e.getValue()).longValue();
                if (!f.exists()) {
                    it.remove();
                    known.remove(f.getName());
                    events.add(new Object[] {e.getKey(), Integer.valueOf(FileUpdateListener.FILE_DELETED)});
                } else if (f.lastModified() != recorded) {
                    e.setValue(Long.valueOf(f.lastModified()));
                    events.add(new Object[] {e.getKey(), Integer.valueOf(FileUpdateListener.FILE_MODIFIED)});
                }
            }
            if (discoverNew) {
                Set now = listNames();
                Iterator nit = now.iterator();
                while (nit.hasNext()) {
                    String name = (String) nit.next();
                    if (!known.contains(name)) {
                        String path = new File(directory, name).getAbsolutePath();
                        watched.put(path, Long.valueOf(new File(path).lastModified()));
                        events.add(new Object[] {path, Integer.valueOf(FileUpdateListener.FILE_CREATED)});
                    }
                }
                known.clear();
                known.addAll(now);
            }
        }
        fire(events);
    }

    private void fire(List events) {
        FileUpdateListener[] ls;
        synchronized (this) {
            ls = (FileUpdateListener[]) listeners.toArray(new FileUpdateListener[listeners.size()]);
        }
        for (int i = 0; i < events.size(); i++) {
            Object[] ev = (Object[]) events.get(i);
            for (int j = 0; j < ls.length; j++) {
                try {
                    ls[j].fileChanged((String) ev[0], ((Integer) ev[1]).intValue());
                } catch (RuntimeException e) {
                    log.warn("File listener failed on " + ev[0], e);
                }
            }
        }
    }

    private Set listNames() {
        Set rc = new HashSet();
        String[] names = directory.list(new FileFilter(null, null));
        if (null != names) {
            for (int i = 0; i < names.length; i++) {
                rc.add(names[i]);
            }
        }
        return rc;
    }
}
