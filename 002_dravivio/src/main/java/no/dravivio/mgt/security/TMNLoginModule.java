package no.dravivio.mgt.security;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;

import no.dravivio.common.Logger;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.as.Session;
import no.dravivio.common.as.SessionId;
import no.dravivio.common.as.SubjectUtil;
import no.dravivio.common.lm.LicenseHandle;
import no.dravivio.common.lm.LicenseManagementException;
import no.dravivio.common.lm.LicenseService;
import no.dravivio.common.lm.LicensingException;
import no.dravivio.common.security.UserPrincipal;
import no.dravivio.common.user.CallbackObject;
import no.dravivio.common.user.DefaultUserContext;

/**
 * LoginModule that authorizes the user locally and attaches a user context
 * and a local session to the subject's public credentials.
 */


public class TMNLoginModule extends AbstractLoginModule {
    private boolean succeeded = false;
    private static Logger log = Logger.getLogger();

    /**
     * Every login module instance binds a license service that reports all features as licensed.
     */
    public TMNLoginModule() {
        ServiceLocator sl = ServiceLocator.getInstance();
        sl.bind("LicenseManager", new DisabledLicenseService());
    }

    public boolean login() throws LoginException {
        ObjectCallback logging = new ObjectCallback(CallbackObject.class);
        Properties cl = ApplicationRunner.getCommandLineProperties();
        String username = cl.getProperty("user");
        String passwordStr = cl.getProperty("password");
        // True exactly when the user name or the password is missing from the command line, which
        // is the case where the dialog is shown.
        boolean quietlogin = username == null || passwordStr == null;
        NameCallback name = username == null ? new RequiredNameCallback("user name") : new RequiredNameCallback("user name", username);
        PasswordCallback passwd = new PasswordCallback("password", false);
        Callback[] callbacks;
        CallbackHandler callbackHandler = getCallbackHandler();
        try {
            Password password;
            // Both values must come from the command line to skip the dialog; otherwise the dialog
            // asks for both.
            if (username == null || passwordStr == null) {
                callbacks = new Callback[]{name, passwd, logging};
                callbackHandler.handle(callbacks);
                password = new Password(passwd.getPassword());
                username = name.getName();
            } else {
                callbacks = new Callback[]{logging};
                callbackHandler.handle(callbacks);
                password = new Password(passwordStr);
            }

            CallbackObject cb = (CallbackObject) logging.getObject();
            Set princ = new HashSet();
            Set priv = new HashSet();
            Set pub = new HashSet();
            // A null user name gives a subject with no principal; the password goes into the
            // private credentials either way.
            if (username != null) {
                princ.add(new UserPrincipal(username));
            }
            priv.add(password);
            Subject toAuthorize = new Subject(false, princ, pub, priv);

            AuthorizationUtil authz = AuthorizationUtil.getAuthorizationUtil();

            // Authorization happens locally; a SecurityException arrives here with its message,
            // which is used without logging the exception.
            toAuthorize = authz.authorize(toAuthorize, ServiceLocator.getInstance());
            updateSubject(toAuthorize);

            Subject subject = getSubject();
            DefaultUserContext context = new DefaultUserContext(name.getName(), cb);

            // The user context and a local session are added to the public credentials, where
            // later code finds them through the subject.
            subject.getPublicCredentials().add(context);
            Session session = new LocalSession(name.getName());
            subject.getPublicCredentials().add(session);

            SubjectUtil.setGlobalSubject(subject);
            succeeded = true;
        } catch (SecurityException se) {
            String msg = se.getMessage();
            AxxLoginException le = new AxxLoginException(quietlogin, msg, 1);
            le.initCause(se);
            throw le;
        } catch (Exception e) {
            // Any other failure is logged and, like a SecurityException, reported with code 1.
            String msg = e.toString();
            log.error(msg, e);
            AxxLoginException le = new AxxLoginException(quietlogin, msg, 1);
            le.initCause(e);
            throw le;
        }
        log.info("Login: user=" + name.getName() + " " + (succeeded ? "success" : "failed"));
        return succeeded;
    }

    public boolean commit() throws LoginException {
        // Commit and abort both return the login result, and abort does not reset it.
        return succeeded;
    }

    public boolean abort() throws LoginException {
        return succeeded;
    }

    public boolean logout() throws LoginException {
        // Always reports success; nothing is removed from the subject.
        return true;
    }

    /**
     * In-process session whose id is built from the user name and whose login time is the moment
     * it was created.
     */
    class LocalSession implements Session {
        private SessionId id;
        private Date created = new Date();
        private Map licenses = new HashMap();

        public LocalSession(String user) {
            id = new SessionId(user);
        }

        public SessionId getId() {
            return id;
        }

        public Subject getSubject() {
            return TMNLoginModule.this.getSubject();
        }

        /**
         * Releases every license handle held in the map; both endSession variants call this.
         */
        public void cleanup() {
            Iterator iter = licenses.values().iterator();
            while (iter.hasNext()) {
                LicenseHandle handle = (LicenseHandle) iter.next();
                handle.release();
            }
        }

        public int getNotifQueue() {
            return 0;
        }

        public int getNotifSubscriptions() {
            return 0;
        }

        public Date getLoginTime() {
            return created;
        }

        public String getLicenses() {
            return null;
        }

        public void endSession() throws Exception {
            cleanup();
        }

        public void endSession(boolean informClient, String logMessage) {
            cleanup();
        }

        public boolean acquireLicense(String feature) throws Exception {
            // Always grants the feature without storing a handle.
            return true;
        }

        public void releaseLicense(String feature) throws Exception {
            LicenseHandle lh = (LicenseHandle) licenses.get(feature);
            if (lh != null) {
                lh.release();
            }
        }

        public String getClientName() {
            return "local";
        }
    }

    /**
     * Reports every feature as licensed; acquireLicense returns null, so callers get no handle to
     * release.
     */
    public static class DisabledLicenseService extends LicenseService {
        public LicenseHandle acquireLicense(String feature) throws LicensingException {
            return null;
        }

        public boolean isLicensed(String feature) throws LicenseManagementException {
            return true;
        }

    }
}
