package no.dravivio.mgt.security;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.Principal;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.dravivio.common.Logger;
import no.dravivio.common.security.UserPrincipal;
import no.dravivio.common.update.UpdatableFile;
import no.dravivio.common.update.UpdateEvent;
import no.dravivio.common.update.UpdateListener;
import no.dravivio.common.update.UpdateMonitor;

import sun.security.provider.PolicyParser;

/**
 * Policy that grants permissions per principal, read from the file named by the
 * "java.security.policy" system property and reloaded whenever that file changes.
 */
public class PrincipalPolicy extends Policy implements UpdateListener {
    private static Logger log = Logger.getLogger("common.as.PrincipalPolicy");
    /**
     * Keyed by Principal, so a domain's principals match a grant only through their equals and
     * hashCode.
     */
    private Map permissionsMap = new HashMap();
    private UpdatableFile updatable = null;

    public PrincipalPolicy() {
        // Loads the policy file and starts watching it before the policy can be used.
        refresh();
    }

    public synchronized void addPermission(Principal principal, Permission permission) {
        PermissionCollection perms = (PermissionCollection) permissionsMap.get(principal);
        if (perms == null) {
            // Each principal gets one collection, created on its first grant; later grants for it
            // are added to the same collection.
            perms = new NegatablePermissionCollection();
            permissionsMap.put(principal, perms);
        }
        perms.add(permission);
    }

    public void removePermission(Principal principal, Permission perm) {
        throw new UnsupportedOperationException("remove not supported");
    }

    public synchronized void refresh() {
        // Unregisters the previous watcher so that repeated reloads do not leave several monitors
        // calling back into this policy.
        if (updatable != null) {
            UpdateMonitor.getInstance().remove(updatable);
        }
        String filename = System.getProperty("java.security.policy");
        File file = new File(filename);
        updatable = new UpdatableFile(file);
        updatable.addUpdateListener(this);
        try {
            // The old grants are dropped before parsing, so a read error partway through leaves
            // only the grants parsed before it.
            permissionsMap.clear();
            Reader r = new FileReader(filename);
            PolicyParser parser = new PolicyParser();
            try {
                parser.read(r);
            } finally {
                r.close();
            }
            Enumeration enumer = parser.grantElements();
            while (enumer.hasMoreElements()) {
                PolicyParser.GrantEntry entry = (PolicyParser.GrantEntry) enumer.nextElement();
                List principals = entry.principals;
                // Grants without a principal are skipped, and only the first principal of an entry
                // receives its permissions.
                if (!principals.isEmpty()) {
                    PolicyParser.PrincipalEntry princEntry = (PolicyParser.PrincipalEntry) principals.get(0);
                    String clname = princEntry.getPrincipalClass();
                    String name = princEntry.getPrincipalName();
                    Class princCl = Class.forName(clname);
                    // The principal class must have a public constructor taking one String, the
                    // principal name.
                    Constructor constr = princCl.getConstructor(new Class[]{String.class});
                    Principal princ = (Principal) constr.newInstance(new Object[]{name});
                    Enumeration permEntries = entry.permissionElements();
                    while (permEntries.hasMoreElements()) {
                        PolicyParser.PermissionEntry pentry = (PolicyParser.PermissionEntry) permEntries.nextElement();
                        String permClName = pentry.permission;
                        Object[] conArg = new Object[]{pentry.name, pentry.action};
                        Class permCl = Class.forName(permClName);
                        Class[] permSig = new Class[2];
                        permSig[0] = String.class;
                        permSig[1] = String.class;
                        // The permission class must have a public (String, String) constructor;
                        // the action string may be null when the entry has none.
                        Constructor permCon = permCl.getConstructor(permSig);
                        Permission permission = (Permission) permCon.newInstance(conArg);
                        addPermission(princ, permission);
                    }
                }
            }
        } catch (Exception e) {
            log.error("Failed reading policy file " + filename, e);
        }
        // Re-registered even after a read error, so a corrected file is picked up on its next
        // change.
        UpdateMonitor.getInstance().add(updatable);
    }

    /**
     * Granted as soon as any principal of the domain holds a collection implying the permission; a
     * domain with no principals is always denied.
     */
    public synchronized boolean implies(ProtectionDomain domain, Permission permission) {
        boolean result = false;
        Principal[] principals = domain.getPrincipals();
        //Check non-user principals before user principals.
        Arrays.sort(principals, principalComparator);
        for (int i = 0; i < principals.length; i++) {
            Principal principal = principals[i];
            PermissionCollection perms = (PermissionCollection) permissionsMap.get(principal);
            if (perms != null) {
                if (perms.implies(permission)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public PermissionCollection getPermissions(ProtectionDomain domain) {
        return new Permissions();
    }

    /**
     * Only domain-based checks are supported, because grants are kept per principal, not per code
     * source.
     */
    public PermissionCollection getPermissions(CodeSource codesource) {
        throw new UnsupportedOperationException("should not be invoked");
    }

    public void updated(UpdateEvent evt) {
        log.info("Updating security policy " + evt.getSource());
        refresh();
    }

    /**
     * Orders principals of a different class ahead of UserPrincipal; principals of the same class
     * compare equal.
     */
    private static Comparator principalComparator = new Comparator() {
        public int compare(Object o1, Object o2) {
            int result = 0;
            if (!o1.getClass().equals(o2.getClass())) {
                result = (o1 instanceof UserPrincipal ? 1 : -1);
            }
            return result;
        }
    };
}
