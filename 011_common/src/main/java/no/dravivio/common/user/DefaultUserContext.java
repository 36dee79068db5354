package no.dravivio.common.user;

import java.util.Iterator;

import javax.security.auth.Subject;

import no.dravivio.common.ICleanUp;
import no.dravivio.common.as.SubjectUtil;

/**
 * The user context of a login. The context made last in this process is the default context,
 * used when the current subject carries none (e.g. the system subject, or messages during login).
 */
public class DefaultUserContext implements UserContext, ICleanUp {

    private static volatile DefaultUserContext current;

    private final String userName;
    private CallbackObject callback;

    /**
     * A context whose messages are logged.
     *
     * @param userName the user
     */
    public DefaultUserContext(String userName) {
        this(userName, new DefaultCallback());
    }

    /**
     * @param userName the user
     * @param callback the way back to the user
     */
    public DefaultUserContext(String userName, CallbackObject callback) {
        this.userName = userName;
        this.callback = callback;
        current = this;
    }

    /**
     * @return the user context among the public credentials of the current subject, else the
     *         default context (null before any context was made)
     */
    public static UserContext getUserContext() {
        Subject subject = SubjectUtil.getSubject();
        if (null != subject) {
            Iterator it = subject.getPublicCredentials(UserContext.class).iterator();
            if (it.hasNext()) {
                return (UserContext) it.next();
            }
        }
        return current;
    }

    public CallbackObject getCallback() {
        return callback;
    }

    /**
     * Drops the callback; this context stops being the default.
     */
    public void cleanUp() {
        callback = null;
        if (current == this) {
            current = null;
        }
    }

    public String toString() {
        return "UserContext[" + userName + "]";
    }
}
