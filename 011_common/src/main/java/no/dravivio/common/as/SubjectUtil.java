package no.dravivio.common.as;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashSet;
import java.util.Iterator;

import javax.security.auth.Subject;
import javax.security.auth.SubjectDomainCombiner;

/**
 * Helpers for running code as a JAAS Subject and for reading a Subject.
 */
public class SubjectUtil {

    /** Subject of the logged-in user of this program, used when a call has none of its own. */
    private static Subject globalSubject;

    /** Subject the system's own work runs as; the security layer gives it its principals. */
    private static final Subject systemSubject = new Subject(false, new HashSet(), new HashSet(), new HashSet());

    private SubjectUtil() {
    }

    /**
     * @param subject subject of the logged-in user of this program
     */
    public static void setGlobalSubject(Subject subject) {
        globalSubject = subject;
    }

    /**
     * @return the Subject of the current call, else the global subject; null when there is none
     */
    public static Subject getSubject() {
        Subject subject = null;
        try {
            subject = Subject.getSubject(AccessController.getContext());
        } catch (SecurityException e) {
            // Not allowed to read it: treated as none.
        }
        return subject != null ? subject : globalSubject;
    }

    /**
     * @return true when {@link #getSubject()} gives a Subject
     */
    public static boolean hasSubject() {
        return getSubject() != null;
    }

    /**
     * @return the Subject the system's own work runs as (one for the program); the security layer
     *         adds its principals
     */
    public static Subject getSystemSubject() {
        return systemSubject;
    }

    /**
     * @param subject a Subject
     * @return an access control context whose permissions are checked for the Subject's
     *         principals
     */
    public static AccessControlContext createContext(Subject subject) {
        return new AccessControlContext(AccessController.getContext(), new SubjectDomainCombiner(subject));
    }

    /**
     * Runs an action as a Subject in a context.
     *
     * @param action the action
     * @param subject the Subject
     * @param context the context, or null
     * @return what the action returns
     * @throws Throwable what the action throws
     */
    public static Object doActionAs(PrivilegedExceptionAction action, Subject subject, AccessControlContext context)
            throws Throwable {
        try {
            return Subject.doAsPrivileged(subject, action, context);
        } catch (PrivilegedActionException e) {
            throw e.getException();
        }
    }

    /**
     * Runs an action as a Subject.
     *
     * @param action the action
     * @param subject the Subject
     * @return what the action returns
     * @throws Throwable what the action throws
     */
    public static Object doActionAs(PrivilegedExceptionAction action, Subject subject) throws Throwable {
        return doActionAs(action, subject, createContext(subject));
    }

    /**
     * Runs an action as the system Subject ({@link #getSystemSubject()}).
     *
     * @param action the action
     * @return what the action returns
     * @throws Throwable what the action throws
     */
    public static Object doSystemAction(PrivilegedExceptionAction action) throws Throwable {
        return doActionAs(action, systemSubject);
    }

    /**
     * @param subject a Subject, or null
     * @param cl a principal class
     * @return the first principal of that class, or null
     */
    public static Principal getPrincipal(Subject subject, Class cl) {
        if (subject != null) {
            for (Iterator i = subject.getPrincipals(cl).iterator(); i.hasNext();) {
                return (Principal) i.next();
            }
        }
        return null;
    }

    /**
     * @param subject a Subject, or null
     * @param cl a credential class
     * @return the first public credential of that class, or null
     */
    public static Object getPubCred(Subject subject, Class cl) {
        if (subject != null) {
            for (Iterator i = subject.getPublicCredentials(cl).iterator(); i.hasNext();) {
                return i.next();
            }
        }
        return null;
    }
}
