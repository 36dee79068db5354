/*
 * A security policy that grants permissions from the "policy" configuration type, where each
 * principal name has a container of permissions grouped by principal class name. implies takes the
 * current Subject and lets system principals through. Otherwise it requires every element of a
 * composite permission, plus any permissions derived from them by the containers' imply
 * transformers, to be held by at least one principal. The type manager is fetched lazily from the
 * service locator's ConfigManager, and the add and remove methods edit the same containers that
 * implies reads.
 */
package no.dravivio.mgt.security;

import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.Principal;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.security.auth.Subject;

import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.as.SubjectUtil;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.config.ConfigTypeManager;
import no.dravivio.common.security.CompositablePermission;
import no.dravivio.common.security.RolePrincipal;
import no.dravivio.common.security.UserPrincipal;
import no.dravivio.mgt.security.policy.PolicyConfigContainer;

import org.apache.commons.collections.Transformer;

/**
 * Policy that checks the permissions of the current Subject's principals against the
 * policy containers of the "policy" configuration type.
 */

public class PrincipalFunctionPolicy extends Policy {
    /**
     * Cached on first use by getTypeManager.
     */
    private ConfigTypeManager typeManager   = null;

    private static Subject      systemSubject      = SubjectUtil.getSystemSubject();
    private static Comparator    principalComparator;

    static {
        // Gives the system Subject user and role principals named "system", so implies grants it
        // through the role check as well as by identity.
        if (systemSubject != null) {
            // Set wildcards for system acces.
            Set princ = systemSubject.getPrincipals();
            princ.add(new UserPrincipal("system"));
            princ.add(new RolePrincipal("system"));
        }
        // Sorts RolePrincipal ahead of principals of other classes; principals of the same class
        // compare equal.
        principalComparator = new Comparator() {

            public int compare(Object o1, Object o2) {
                int result = 0;
                if (!o1.getClass().equals(o2.getClass())) {
                    // This will guarantee that the system user will
                    // have the priority role.
                    result = o1 instanceof RolePrincipal ? -1 : 1;
                }
                return result;
            }
        };
    }



    /**
     * Stored under the principal's name and its class name, so a user and a role with the same
     * name keep separate permissions.
     */
    public void addPermission(Principal principal, Permission permission) {
        String name = principal.getName();
        PolicyConfigContainer cont = getContainer(name);
        String roleClass = principal.getClass().getName();
        cont.add(roleClass, permission);
    }

    public void removePermission(Principal principal, Permission permission) {
        String name = principal.getName();
        PolicyConfigContainer cont = getContainer(name);
        String roleClass = principal.getClass().getName();
        cont.remove(roleClass, permission);
    }

    public void removePermissions(Principal principal) {
        String name = principal.getName();
        PolicyConfigContainer cont = getContainer(name);
        String roleClass = principal.getClass().getName();
        cont.removeAll(roleClass);
    }

    /** Check if the Subject of current executing thread have permission to execute/retreive the attribute.
     * @param domain ProtectionDomain - the domain that hold the roles to check against.
     * @param permission Permission - the permission to check.
     * @return true if access is allowed.
     */
    @Override
    public boolean implies(ProtectionDomain domain, Permission permission) {
        // A null Subject is allowed anything.
        Subject sub = SubjectUtil.getSubject();
        // No Subject is always allowed!
        if (sub == null)
            return true;
        // Only the first role principal the set iterates is tested for the name "system".
        Set sss = sub.getPrincipals(RolePrincipal.class);
        if (!sss.isEmpty()) {
            RolePrincipal rp = (RolePrincipal)sss.iterator().next();
            // System is always allowed!
            if (rp.getName().equals("system"))
                return true;
        }
        if (sub == systemSubject)
            return true;
        // The protection domain's principals are used; the Subject's principals are taken only
        // when the domain has none.
        Principal[] principals = domain.getPrincipals();
        if (principals.length == 0) {
            Set set = sub.getPrincipals();
            principals = (Principal[])set.toArray(new Principal[set.size()]);
        }
        Arrays.sort(principals, principalComparator);
        PermissionCollection[] permCols = new PermissionCollection[principals.length];
        PolicyConfigContainer[] policyConts = new PolicyConfigContainer[principals.length];
        List toCheck = new ArrayList();
        if (permission instanceof CompositablePermission) {
            Permission[] elts = ((CompositablePermission)permission).getCompositeElements();
            toCheck.addAll(Arrays.asList(elts));
        } else {
            toCheck.add(permission);
        }

        // Derived permissions come only from the original permissions, not from other derived
        // ones, and are checked in addition to them.
        Collection impliedToCheck = new ArrayList();
        for (int i = 0; i < principals.length; i++) {
            Principal principal = principals[i];
            permCols[i] = getCollection(principal);
            policyConts[i] = getContainer(principal.getName());
            Iterator iter = toCheck.iterator();
            while (iter.hasNext()) {
                Permission p = (Permission)iter.next();
                addImplied(impliedToCheck, policyConts[i], p, permCols[i]);
            }
        }
        toCheck.addAll(impliedToCheck);
        // Each permission must be implied by some principal's collection, and the first failure
        // ends the loop with false. E.g. a composite of read and write passes when one role holds
        // read and another holds write. An empty permission list, or no principals, returns false.
        boolean result = false;
        int size = toCheck.size();
        for (int j = 0; j < size; j++) {
            Permission p = (Permission)toCheck.get(j);
            result = false;
            for (int i = 0; i < permCols.length; i++) {
                PermissionCollection permCol = permCols[i];
                if (permCol != null) {
                    if (permCol.implies(p))
                        result = true;
                }
            }
            if (!result)
                // Fast death!
                break;
        }
        return result;
    }

    /**
     * Applies each imply transformer the container holds for p and keeps the non-null results.
     */
    private final void addImplied(Collection addTo, PolicyConfigContainer cont, Permission p,
            PermissionCollection permCol) {
        Collection txs = cont.getImplyTransformers(p);
        if (txs != null) {
            Iterator txIter = txs.iterator();
            while (txIter.hasNext()) {
                Transformer tx = (Transformer)txIter.next();
                Permission implied = (Permission)tx.transform(p);
                if (implied != null) {
                    addTo.add(implied);
                }
            }
        }
    }


    /**
     * Returns the first definition in the "Functions" container that implies any element, scanning
     * elements in order and, for each, the definitions in container order. Returns null if nothing
     * matches or the container is absent.
     */
    public CollectionDefinition getCollectionFor(Permission perm) {
        CollectionDefinition result = null;
        Permission[] toCheck;
        if (perm instanceof CompositablePermission) {
            toCheck = ((CompositablePermission)perm).getCompositeElements();
        } else {
            toCheck = new Permission[]{perm};
        }
        PolicyConfigContainer funcCont = getContainer("Functions");
        if (funcCont != null) {
            for (int i = 0; i < toCheck.length; i++) {
                Permission p = toCheck[i];
                Iterator funcs = funcCont.iterator();
                while (funcs.hasNext()) {
                    CollectionDefinition def = (CollectionDefinition)funcs.next();
                    if (def.implies(p)) {
                        result = def;
                        return result;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public PermissionCollection getPermissions(ProtectionDomain domain) {
        // Returns an empty collection, so grants are decided only through implies.
        return new Permissions();
    }

    @Override
    public PermissionCollection getPermissions(CodeSource codesource) {
        throw new UnsupportedOperationException("should not be invoked");
    }

    @Override
    public void refresh() {
        throw new UnsupportedOperationException("refresh not supported");
    }

    /**
     * Null when no container exists for the name; implies then skips that principal's collection.
     */
    private PermissionCollection getCollection(Principal principal) {
        String name = principal.getName();
        PolicyConfigContainer cont = getContainer(name);
        PermissionCollection result = null;
        if (cont != null) {
            String roleclass = principal.getClass().getName();
            result = cont.getPermissions(roleclass);
        }
        return result;
    }

    /**
     * Null when no type manager is available.
     */
    private PolicyConfigContainer getContainer(String name) {
        ConfigTypeManager tm = getTypeManager();
        PolicyConfigContainer result = null;
        if (tm != null) {
            result = (PolicyConfigContainer)tm.getContainer(name, true);
        }
        return result;
    }

    private ConfigTypeManager getTypeManager() {
        if (typeManager == null) {
            ServiceLocator sl = ServiceLocator.getInstance();
            ConfigManager cm = (ConfigManager)sl.lookup("ConfigManager", true);
            typeManager = cm.getTypeManager("policy");
        }
        return typeManager;
    }
}
