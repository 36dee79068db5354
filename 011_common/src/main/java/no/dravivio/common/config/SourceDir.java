package no.dravivio.common.config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import no.dravivio.common.ResourceRepository;
import no.dravivio.common.update.Updatable;
import no.dravivio.common.update.UpdateMonitor;

import org.apache.commons.collections.Closure;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;

/**
 * Creates and maintains config sources for directories and files
 * contained within it:
 * <p>
 * SourceDir(configdir)
 * + fooEntity.xml
 * + barEntity.xml
 * + subfolder
 *    + anotherEntity.xml
 *
 * Correctly cleans up and shares the established configuration sources.
 *
 */
public class SourceDir extends SourceContainer implements Updatable {

    /**
     * Identity of this container: equals, hashCode and toString depend only on this directory.
     */
    private File dir;

    /* Array of File objects representing current sub-entities (files or dirs) in this dir.
    * Matching assumes that File.equals() works! */
    private File[] dirlist;

    /**
     * Keyed by File and guarded by locking the map itself, not this object, so checkUpdated and
     * child lookups do not block each other.
     */
    private Map children = new HashMap();
    private Set sourceIdCache;
    private transient String lastChangeDescr;
    /* Use the ResourceRepository method wrappers when accessing files. */
    private ResourceRepository resourceRepository = ResourceRepository.getInstance();

    /**
     * Building this dir also builds a SourceDir for every subdirectory, recursively. Each one
     * registers with the update monitor only after its children exist.
     */
    public SourceDir(final File dir, ConfigSourceFactory pcsf) {
        super(pcsf);
        this.dir = dir;

        /* Update child conf sources. */
        dirlist = resourceRepository.listFiles(dir);
        updateChildren(dirlist);

        /* Register with updatemonitor. */
        UpdateMonitor updateMonitor = pcsf.getUpdateMonitor();
        if(updateMonitor!=null) {
            updateMonitor.add(this);
        }
    }

    /**
     * @caller UpdateMonitor
     * @postcondition true, dirlist updated, change description set.
     */
    public synchronized int checkUpdated() {
        int update = 0;

        File[] newlist = resourceRepository.listFiles(dir);
        Set old;
        if(dirlist!=null) {
            old = new HashSet(Arrays.asList(dirlist));
        } else {
            old = Collections.EMPTY_SET;
        }

        Set set;
        if(newlist!=null) {
            set = new HashSet(Arrays.asList(newlist));
        } else {
            set = Collections.EMPTY_SET;
        }
        boolean changed = ! old.equals(set);

        if(changed) {
            update = 2;
            dirlist = newlist;
            if(sourceIdCache!=null) {
                // changed is filelist, so definitely an invalid cache
                sourceIdCache.clear();
            }

            /* Prepare change description */
            Set added = new HashSet(set);
            Set removed = new HashSet(old);
            added.removeAll(old);
            removed.removeAll(set);
            StringBuffer sb = new StringBuffer();
            appendIfNonEmpty(sb, added, "added");
            appendIfNonEmpty(sb, removed, "removed");
            lastChangeDescr = sb.toString();

            // Clean up the defunct config sources!!
            // ... could be children, but need only to clean up those in config source shared cache
            for(Iterator iter=removed.iterator(); iter.hasNext(); ) {
                File file = (File)iter.next();
                // Cached sources are keyed by bare file name, not by path.
                SourceId sid = new SourceId(file.getName());
                removeCachedSource(sid);
            }
        } else {
            // Cleared so that an unchanged check passes a null description to fireUpdate.
            lastChangeDescr = null;
        }
        return update;
    }

    /**
     * @caller UpdateMonitor
     * @postcondition true, children updated, descendant sources removed.
     */
    public void fireUpdate(int type) {
        // Children are added and removed before listeners hear of the change.
        updateChildren(dirlist);
        super.fireConfigSourceEvent(type, lastChangeDescr);
    }

    public boolean equals(Object o) {
        boolean result = false;
        if(o instanceof SourceDir) {
            result = dir.equals(((SourceDir)o).dir);
        }
        return result;
    }

    public int hashCode() {
        return dir.hashCode();
    }

    public String toString() {
        return dir.getPath();
    }

    /**
     * Visits a snapshot of this dir's ids, then recurses into the children. The closure runs while
     * the children lock is held.
     */
    void forAllDo(final Closure closure) {
        CollectionUtils.forAllDo(getSourceIdCache(), closure);
        synchronized(children) {
            CollectionUtils.forAllDo(children.values(), new Closure() {
                public void execute(Object input) {
                    ((SourceContainer)input).forAllDo(closure);
                }
            });
        }
    }

    protected File getFile() {
        return dir;
    }

    /**
     * The first container registered for a file is kept. Only a kept child gets the relaying
     * listener.
     */
    protected void addChild(SourceContainer cont) {
        File file = cont.getFile();
        synchronized(children) {
            if(children.containsKey(file)) {
                cat.warn("Already contains "+file.getPath());
            } else {
                cont.addConfigSourceListener(childListener);
                children.put(file, cont);
            }
        }
        if(cat.isDebugEnabled()) {
            cat.debug("Child added "+cont);
        }
    }

    /**
     * The container is detached from this dir's listener before it is disposed.
     */
    protected void removeChild(File file) {
        SourceContainer cont;
        synchronized(children) {
            cont = (SourceContainer)children.remove(file);
        }
        if(cont!=null) {
            cont.removeConfigSourceListener(childListener);
            cont.dispose();
            if(cat.isDebugEnabled()) {
                cat.debug("Child removed "+cont);
            }
        } else {
            cat.warn(file+" was not associated with any container");
            }
    }

    /*
     * The requestType flag bits:
     *  1: build a source for exactly this id from a file in this dir.
     *  2: search the child dirs and jars for the id, then climb into subdirs.
     *
     * @return null or matching source.
     */
    protected ConfigSource createSource(final SourceId sid, final int requestType) {
        ConfigSource result = null;
        ConfigSourceFactory pcsf = getFactory();

        String fullname = sid.getFullName();
        File file = new File(dir, fullname);
        if((requestType&1)==1 && ResourceRepository.getInstance().exists(file)) {
            result = new FileConfigSource(file, pcsf);
            if(cat.isDebugEnabled()) {
                cat.debug("Created source "+result);
            }
        }
        if(result==null && (requestType&2)==2) {
            SourceForId sfi = new SourceForId(sid);
            /* Climb, take result from first child container that succeeds. */

            Collection childrenCopy;
            synchronized(children) {
                // Copied under the lock so that child lookups run without holding it.
                childrenCopy = new ArrayList(children.values());
            }

            Collection selection = CollectionUtils.select(childrenCopy, dirPredicate);
            // find stops at the first match, and sfi.source still holds that match's result.
            if(CollectionUtils.find(selection, sfi)!=null) {
                result = sfi.source;
            } else {
                Collection jars = CollectionUtils.select(childrenCopy, jarPredicate);
                if(CollectionUtils.find(jars, sfi)!=null) {
                    result = sfi.source;
                }
            }
            // climb to subdirs if not found in this dir
            if(result==null) {
                for(Iterator iter = selection.iterator(); iter.hasNext(); ) {
                    SourceDir child = (SourceDir)iter.next();
                    // Type 2 only, because each subdir's own files were already tried with type 1
                    // above.
                    result = child.createSource(sid, 2);
                    if(result!=null) break;
                }
            }
        }
        return result;
    }
        
    /**
     * Stateful predicate that keeps the source from its last evaluation. Use a fresh instance for
     * each lookup.
     */
    static// for path based lookup
    class SourceForId implements Predicate {
        SourceId id;
        ConfigSource source;
        SourceForId(SourceId id) { this.id = id; }

        public boolean evaluate(Object arg) {
            SourceContainer cont = (SourceContainer)arg;
            source = cont.createSource(id, 1);
            return source!=null;
        }
    }

    /**
     * Update the hold child containers based on the given file array.
     * Will destroy obsolete children.
     */
    protected void updateChildren(File[] files) {
        synchronized(children) {
            Collection oldFiles = new HashSet(children.keySet());
            if(files != null) {
                for (int i=0; i<files.length; i++) {
                    File file = files[i];
                    /* Keep existing. */
                    oldFiles.remove(file);
                    if(!children.containsKey(file)) {
                        if(resourceRepository.isDirectory(file)) {
                            SourceDir child = new SourceDir(file, getFactory());
                        addChild(child);
                        }
                    }
                }
            }
            /* Kill missing/unused. */
            for(Iterator iter=oldFiles.iterator(); iter.hasNext(); ) {
                File file = (File)iter.next();
                removeChild(file);
            }
        }
    }

    /**
     * Refilled whenever its size differs from the listing length. For example, after a clear, a
     * listing of 3 files gives 3 ids. Returns a copy so callers iterate without this lock.
     */
    private synchronized Set getSourceIdCache() {
        if (sourceIdCache == null) {
        	sourceIdCache = new HashSet();
        }

        if(dirlist!=null && sourceIdCache.size()!=dirlist.length) {
            for (int i = 0; i < dirlist.length; i++) {
                File file = dirlist[i];
                sourceIdCache.add(new SourceId(file.getName()));
            }
        }
        return new HashSet(sourceIdCache);
    }

    private void appendIfNonEmpty(StringBuffer sb, Set set, String label) {
        if(!set.isEmpty()) {
            sb.append(label).append(": ");
            for(Iterator iter = set.iterator(); iter.hasNext(); ) {
                File file = (File)iter.next();
                sb.append(file.getName()).append(" ");
            }
        }
    }

    /**
     * Re-fires child events so that a change deep in the tree reaches listeners of this dir.
     */
    private ConfigSourceListener childListener = new ConfigSourceListener() {
        public void configSourceUpdate(ConfigSourceEvent evt) {
            fireConfigSourceEvent(evt);
        }
    };

    /**
     * Matches objects of exactly the given class.
     */
    private static class ClassPredicate implements Predicate {
        private final Class clazz;

        public ClassPredicate(Class clazz) {
            this.clazz = clazz;
        }

        public boolean evaluate(Object arg) {
            return arg!=null && arg.getClass().equals(clazz);
        }
    }

    private static final Predicate dirPredicate = new ClassPredicate(SourceDir.class);
    private static final Predicate jarPredicate = new ClassPredicate(SourceJar.class);
}
