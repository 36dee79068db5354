package no.dravivio.common.security;

import java.security.AccessControlException;
import java.security.CodeSource;
import java.security.Permission;
import java.security.Policy;
import java.security.Principal;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.Set;

import javax.security.auth.Subject;

import no.dravivio.common.as.SubjectUtil;

/**
 * Checks permissions of the current subject against the installed security policy, whether or
 * not a SecurityManager is installed: the principals of the subject (see
 * {@link SubjectUtil#getSubject()}) form the protection domain the policy is asked about.
 */
public class BasicAxxAccessController {

    private static final BasicAxxAccessController instance = new BasicAxxAccessController();

    /**
     * @return the access controller
     */
    public static BasicAxxAccessController getBasicAccessController() {
        return instance;
    }

    /**
     * @param perm the permission wanted
     * @throws AccessControlException if the policy does not grant it to the current subject
     */
    public void checkPermission(Permission perm) throws AccessControlException {
        Subject subject = SubjectUtil.getSubject();
        Principal[] principals = new Principal[0];
        if (null != subject) {
            Set set = subject.getPrincipals();
            principals = (Principal[]) set.toArray(new Principal[set.size()]);
        }
        ProtectionDomain domain = new ProtectionDomain(new CodeSource(null, (Certificate[]) null), null, null, principals);
        if (!Policy.getPolicy().implies(domain, perm)) {
            throw new AccessControlException("access denied " + perm, perm);
        }
    }
}
