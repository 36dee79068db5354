/*
 * Stores permission grants per role class name and answers permission lookups by merging this
 * container's grants with those of its included containers, caching the merged result per role
 * class. Every change to the grants (add, remove, removeAll, setPermissions, clear) empties the
 * whole merged cache, so the next getPermissions call rebuilds it. Permissions that are
 * CollectionPermission instances get a reference to this container when they are added or set. A
 * separate multi-valued map links permission class names to Transformer objects built by
 * reflection, which getImplyTransformers returns.
 */
package no.dravivio.mgt.security.policy;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import no.dravivio.common.Logger;
import no.dravivio.common.config.ConfigContainerImpl;
import no.dravivio.mgt.security.CollectionPermission;
import no.dravivio.mgt.security.NegatablePermissionCollection;

import org.apache.commons.collections.MultiHashMap;
import org.apache.commons.collections.Transformer;

public class PolicyConfigContainer extends ConfigContainerImpl {
    private static Logger log = Logger.getLogger();
    /**
     * Role class name to the PermissionCollection stored for it, holding only this container's own
     * grants and not those of included containers.
     */
    private Map grants = new HashMap();
    /**
     * Role class name to the result of getPermissions; a null result is stored too, but a stored
     * null looks the same as a miss, so it is recomputed on each call.
     */
    private Map mergedGrantsCache = new HashMap();
    /**
     * Commons MultiHashMap: each put adds to a collection for the key instead of replacing it, and
     * get returns that collection, or null when the key was never put.
     */
    private Map implies = new MultiHashMap();

    //	 Create permission


    public void add(String roleclass, Permission perm) {
        // The collection for a role class is created on its first add.
        PermissionCollection col = (PermissionCollection) grants.get(roleclass);
        if (col == null) {
            col = new NegatablePermissionCollection();
            grants.put(roleclass, col);
        }
        // The container reference is set before the permission becomes visible in the collection.
        applyContainer(perm);
        // Locks the collection object itself, the same lock addAll and setPermissions take while
        // enumerating it.
        synchronized (col) {
            col.add(perm);
        }
        // Merged results may be the stored collection itself or copies of it, so any cached entry
        // can be stale after a change.
        mergedGrantsCache.clear();
    }

    //	 Remove permission
    public void remove(String roleclass, Permission perm) {
        // The stored collection is cast, so remove expects a NegatablePermissionCollection under
        // roleclass; an unknown role class is ignored.
        NegatablePermissionCollection col = (NegatablePermissionCollection) grants.get(roleclass);
        if (col != null) {
            synchronized (col) {
                col.remove(perm);
            }
        }
        mergedGrantsCache.clear();
    }

    /**
     * Only this container's grants are dropped; permissions from included containers still appear
     * in getPermissions.
     */
    public void removeAll(String roleclass) {
        grants.remove(roleclass);
        mergedGrantsCache.clear();
    }

    //	 Return roleclasses
    public Set getRoleClasses() {
        // Returns a copy, so callers cannot change the key set of grants.
        return new HashSet(grants.keySet());
    }

    //	 Return the collection stored for roleclass, without the included grants
    PermissionCollection getGrants(String roleclass) {
        // Package-private; XmlPolicyLoader uses it to find an existing grant collection before
        // creating one.
        return (PermissionCollection) grants.get(roleclass);
    }

    //	 Return permissions for roleclass
    public PermissionCollection getPermissions(String roleclass) {
        ensureInitialized();
        PermissionCollection collection = (PermissionCollection) mergedGrantsCache.get(roleclass);
        if (collection == null) {
            collection = (PermissionCollection) grants.get(roleclass);
            boolean merged = false;
            // Each included container resolves its part through its own getPermissions and cache.
            // Example: this container grants A, included X grants B and Y grants C; B triggers a
            // copy holding A, then B and C are added, giving {A, B, C}.
            Iterator included = getIncluded().iterator();
            while (included.hasNext()) {
                PolicyConfigContainer next = (PolicyConfigContainer) included.next();
                PermissionCollection pc = next.getPermissions(roleclass);
                if (pc != null) {
                    // When this container grants nothing itself, the first included collection is
                    // used as it is; later included permissions are added into a copy of it, so
                    // no stored collection is changed.
                    if (collection == null) {
                        collection = pc;
                    } else {
                        if (!merged) {
                            collection = addAll(new NegatablePermissionCollection(), collection);
                            merged = true;
                        }
                        addAll(collection, pc);
                    }
                }
            }
            // Cached even when null, which happens when neither this container nor any included
            // one grants the role class.
            mergedGrantsCache.put(roleclass, collection);
        }
        return collection;
    }

    /**
     * The transformer class is loaded by name and needs a public no-argument constructor; any
     * failure is logged and the implication is left out.
     */
    public void addImply(String permClass, String txClassName) {
        try {
            Class txClass = Class.forName(txClassName);
            Transformer tx = (Transformer) txClass.newInstance();
            implies.put(permClass, tx);
        } catch (Exception e) {
            log.error("Failed adding implication for " + permClass, e);
        }
    }

    /**
     * Keyed by the exact runtime class name, so a subclass of a registered permission class does
     * not match; null when nothing is registered.
     */
    public Collection getImplyTransformers(Permission p) {
        String clname = p.getClass().getName();
        return (Collection) implies.get(clname);
    }

    /**
     * The given collection is stored as it is, so later changes made directly to it show in the
     * grants.
     */
    public void setPermissions(String roleclass, PermissionCollection col) {
        synchronized (col) {
            Enumeration enumer = col.elements();
            while (enumer.hasMoreElements()) {
                applyContainer((Permission) enumer.nextElement());
            }
        }
        grants.put(roleclass, col);
        mergedGrantsCache.clear();
    }


    /**
     * Base state, grants and cache are emptied; the implies map keeps its transformers.
     */
    public void clear() {
        super.clear();
        grants.clear();
        mergedGrantsCache.clear();
    }

    // Adds the permissions of src to dest and returns dest. Locks src while enumerating, as add
    // and remove do.
    private static PermissionCollection addAll(PermissionCollection dest, PermissionCollection src) {
        synchronized (src) {
            Enumeration enumer = src.elements();
            while (enumer.hasMoreElements()) {
                dest.add((Permission) enumer.nextElement());
            }
        }
        return dest;
    }

    /**
     * Only CollectionPermission instances receive the back-reference.
     */
    private void applyContainer(Permission p) {
        if (p instanceof CollectionPermission) {
            ((CollectionPermission) p).setPolicyContainer(this);
        }
    }
}
