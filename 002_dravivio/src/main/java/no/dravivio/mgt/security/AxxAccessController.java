package no.dravivio.mgt.security;

import java.security.AccessControlException;
import java.security.Permission;
import java.security.Policy;
import java.security.Principal;
import java.security.ProtectionDomain;
import java.util.Set;

import javax.security.auth.Subject;

import no.dravivio.common.Logger;
import no.dravivio.common.as.SubjectUtil;
import no.dravivio.common.security.UserPrincipal;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.audit.AuditLog;
import no.dravivio.mgt.audit.AuditLogRecord;

/**
 * Checks permissions of the current subject against the installed policy, and writes the audit
 * records of what a user did or was refused.
 * <p>
 * A permission is checked for the principals of the subject of the current call
 * ({@link SubjectUtil#getSubject()}). Audit records are filed under the function (policy
 * collection) a permission falls in; the audit configuration tells which functions are logged.
 */
public class AxxAccessController {
    private static final Logger log = Logger.getLogger();
    private static final AxxAccessController instance = new AxxAccessController();

    private AxxAccessController() {
    }

    public static AxxAccessController getAccessController() {
        return instance;
    }

    /**
     * @return true when the policy grants the permission to the current subject
     */
    public boolean isAllowed(Permission perm) {
        Subject subject = SubjectUtil.getSubject();
        Principal[] principals;
        if (subject == null) {
            principals = new Principal[0];
        } else {
            Set set = subject.getPrincipals();
            principals = (Principal[]) set.toArray(new Principal[set.size()]);
        }
        ProtectionDomain domain = new ProtectionDomain(null, null, null, principals);
        return Policy.getPolicy().implies(domain, perm);
    }

    /**
     * @throws AccessControlException when the current subject lacks the permission
     */
    public void checkPermission(Permission perm) throws AccessControlException {
        if (!isAllowed(perm)) {
            throw new AccessControlException("Permission denied: " + perm, perm);
        }
    }

    /**
     * Like {@link #checkPermission}, but a refusal is written to the audit log as a security
     * violation before it is thrown.
     */
    public void checkAuditablePermission(Permission perm) throws AccessControlException {
        try {
            checkPermission(perm);
        } catch (AccessControlException e) {
            log(perm, true);
            throw e;
        }
    }

    /**
     * Checks every permission; the first refused one is audited and thrown.
     */
    public void checkAuditablePermission(Permission[] perms) throws AccessControlException {
        for (int i = 0; i < perms.length; i++) {
            checkAuditablePermission(perms[i]);
        }
    }

    /**
     * Writes the audit record of an operation a user carried out with the permission. Nothing is
     * written for operations without a user subject, nor for permissions outside any function.
     */
    public void audit(Permission perm) {
        if (SubjectUtil.hasSubject()) {
            log(perm, false);
        }
    }

    public void audit(Permission[] perms) {
        for (int i = 0; i < perms.length; i++) {
            audit(perms[i]);
        }
    }

    private void log(Permission perm, boolean violation) {
        try {
            String function = null;
            Policy policy = Policy.getPolicy();
            if (policy instanceof PrincipalFunctionPolicy) {
                CollectionDefinition def = ((PrincipalFunctionPolicy) policy).getCollectionFor(perm);
                if (def != null) {
                    function = def.getName();
                }
            }
            if (function == null && !violation) {
                return;
            }
            AuditLogRecord record = new AuditLogRecord();
            record.setFunction(function);
            record.setSecurityViolation(violation);
            record.setUser(getUser());
            record.setAction(AuditLogRecord.actionCode(perm.getActions()));
            StringBuffer msg = new StringBuffer(violation ? "Denied " : "");
            msg.append(perm.getActions());
            if (perm instanceof MBeanPermission) {
                MBeanPermission mp = (MBeanPermission) perm;
                record.setMoid(mp.getMoid());
                record.setAttributes(mp.getAttributes());
                if (mp.getMethod() != null) {
                    msg.append(" ").append(mp.getMethod());
                } else if (mp.getMember() != null) {
                    msg.append(" ").append(mp.getMember());
                }
                AttributeList atts = mp.getAttributes();
                if (atts != null) {
                    for (int i = 0; i < atts.size(); i++) {
                        Attribute att = atts.get(i);
                        msg.append(i == 0 ? " " : ", ").append(att.getName());
                    }
                }
            } else {
                msg.append(" ").append(perm.getName());
            }
            record.setMessage(msg.toString());
            AuditLog.slog(record);
        } catch (Exception e) {
            log.warn("Failed writing audit record for " + perm, e);
        }
    }

    private static String getUser() {
        Subject subject = SubjectUtil.getSubject();
        if (subject == null) {
            return null;
        }
        UserPrincipal up = (UserPrincipal) SubjectUtil.getPrincipal(subject, UserPrincipal.class);
        return up == null ? null : up.getName();
    }
}
