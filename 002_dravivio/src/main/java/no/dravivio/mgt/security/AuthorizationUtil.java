package no.dravivio.mgt.security;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.security.auth.Subject;

import no.dravivio.common.Logger;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.as.SubjectUtil;
import no.dravivio.common.security.RolePrincipal;
import no.dravivio.common.security.UserPrincipal;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;

/**
 * Authorizes a user on the server: the user is an MBean of the database resource of class User
 * (or a class extending it) whose object id is the user id; the password given must be the user's "Password" attribute, and the user's "Role"
 * attribute names the role the subject gets.
 */
public class AuthorizationUtil {
    private static final Logger log = Logger.getLogger();

    /** Class of the MBeans that stand for users. */
    public static final String USER_CLASS = "no.dravivio.coreim.usermgt.User";
    private static final String ATT_PASSWORD = "Password";
    private static final String ATT_ROLE = "Role";
    private static final RID DB_RID = new RID("DBResource");

    private static final AuthorizationUtil instance = new AuthorizationUtil();

    private AuthorizationUtil() {
    }

    public static AuthorizationUtil getAuthorizationUtil() {
        return instance;
    }

    /**
     * @param toAuthorize a subject with the user's UserPrincipal and Password (private credential)
     * @param locator     where the ManagementServer is found
     * @return a new subject with the user's principal and role principal
     * @throws SecurityException when the user is unknown or the password is wrong
     */
    public Subject authorize(final Subject toAuthorize, ServiceLocator locator) throws SecurityException {
        final UserPrincipal user = (UserPrincipal) SubjectUtil.getPrincipal(toAuthorize, UserPrincipal.class);
        Set passwords = toAuthorize.getPrivateCredentials(Password.class);
        final Password password = passwords.isEmpty() ? null : (Password) passwords.iterator().next();
        if (user == null || password == null) {
            throw new SecurityException("Unknown user or wrong password");
        }
        final ManagementServer server = (ManagementServer) locator.lookup("ManagementServer", true);
        Object role;
        try {
            role = SubjectUtil.doSystemAction(new java.security.PrivilegedExceptionAction() {
                public Object run() throws Exception {
                    MOID userMoid = findUser(server, user.getName());
                    if (userMoid == null) {
                        return null;
                    }
                    Object stored = server.getAttribute(userMoid, ATT_PASSWORD);
                    if (stored == null || !password.matches(stored.toString())) {
                        return null;
                    }
                    Object r = server.getAttribute(userMoid, ATT_ROLE);
                    return r == null ? "" : r;
                }
            });
        } catch (Throwable t) {
            log.warn("Failed authorizing " + user.getName(), t);
            throw new SecurityException("Failed authorizing user " + user.getName());
        }
        if (role == null) {
            throw new SecurityException("Unknown user or wrong password");
        }
        Set principals = new HashSet(toAuthorize.getPrincipals());
        String roleName = roleName(role);
        if (roleName.length() > 0) {
            principals.add(new RolePrincipal(roleName));
        }
        Set priv = new HashSet();
        Iterator iter = toAuthorize.getPrivateCredentials().iterator();
        while (iter.hasNext()) {
            priv.add(iter.next());
        }
        return new Subject(false, principals, new HashSet(toAuthorize.getPublicCredentials()), priv);
    }

    /**
     * @return the MBean of the user id: of class User or a class extending it; null if none
     */
    private static MOID findUser(ManagementServer server, String userId) {
        MOIDList found = server.queryMBeans(new MOID(null, userId, DB_RID));
        if (found != null) {
            for (int i = 0; i < found.size(); i++) {
                MOID m = found.getMOID(i);
                if (m.getClassname() != null && server.isInstanceOf(m, USER_CLASS)) {
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * The role is an enumeration value or plain text; its text form is the role's name.
     */
    private static String roleName(Object role) {
        if (role instanceof no.dravivio.common.val.AxxStringEnum) {
            // a role nobody set holds no value (equals compares the values set): the first of the
            // roles it may be is not the user's
            if (role.equals(new no.dravivio.common.val.AxxStringEnum())) {
                return "";
            }
            Object value = ((no.dravivio.common.val.AxxStringEnum) role).value();
            return value == null ? "" : value.toString();
        }
        return role.toString();
    }
}
