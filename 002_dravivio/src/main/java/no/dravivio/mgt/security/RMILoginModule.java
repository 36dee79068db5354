package no.dravivio.mgt.security;

import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;

import no.dravivio.common.Logger;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.as.BaseService;
import no.dravivio.common.as.ConnectorFactory;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.as.Session;
import no.dravivio.common.as.SessionId;
import no.dravivio.common.as.SubjectUtil;
import no.dravivio.common.security.RolePrincipal;
import no.dravivio.common.security.UserPrincipal;
import no.dravivio.common.user.CallbackObject;
import no.dravivio.common.user.DefaultCallback;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.impl.DBResource;
import no.dravivio.mgt.server.ClientMgtService;
import no.dravivio.mgt.server.IClientMgtService;
import no.dravivio.mgt.server.rmi.RIDPermission;
import no.dravivio.mgt.server.rmi.RMIConnectorFactory;
import no.dravivio.mgt.server.rmi.RMIPortConfig;
import no.dravivio.mgt.server.rmi.RemoteSession;
import no.dravivio.mgt.server.rmi.RemoteSessionFactory;

/**
 * Login module that authenticates against the server over RMI.
 * If succeed a session is created and easy access to the remote objects is granted.
 */
public class RMILoginModule extends AbstractLoginModule {
    /**
     * Set only once the remote session exists and the connector factory has started.
     */
    private boolean succeeded = false;
    private boolean commitSucceeded = false;
    private static String DEFAULT_HOST = "localhost";
    private static int DEFAULT_PORT = 13170;
    private static Logger log = Logger.getLogger();
    private RemoteSession session;
    /**
     * Remember the last user id and server typed in the dialog, so a later login through this
     * instance offers them as defaults.
     */
    private transient String previousUserId = null;
    private transient String previousHost = null;
    private static final String PREFS_USERS = "TMN.user";
    private static final String PREFS_SERVER = "TMN.host";

    /**
     *
     * @return true on success (opens af login-dialog as well.).
     * @throws LoginException
     */
    public synchronized boolean login() throws LoginException {
        // A login through the operating-system subject is tried first; when it fails, the command
        // line or the dialog is used instead.
        Subject authorized = null;
        boolean quietLogin = false;
        try {
            Subject osSubject = ApplicationRunner.getOsSubject();
            if (osSubject != null) {
                String server = getDefaultHost();
                // A host without a port gets the default one, e.g. "srv" becomes "srv:13170" when
                // the profile sets no port.
                if (server.indexOf(':') == -1) {
                    server += ":" + getDefaultPort();
                }
                authorized = login(quietLogin, osSubject, null, server, new DefaultCallback());
                updateSubject(authorized);
                SubjectUtil.setGlobalSubject(getSubject());
            }
        } catch (LoginException le) {
            // Only logged at debug level, because the command-line or dialog login that follows
            // can still succeed.
            log.debug("Failed os principal for login", le);
        }

        if (authorized == null) {
            Properties cmdLine = ApplicationRunner.getCommandLineProperties();
            String cmdUser = cmdLine.getProperty("user", null);
            String cmdPw = cmdLine.getProperty("password", null);
            String cmdHost = cmdLine.getProperty("host", null);
            String cmdRid = cmdLine.getProperty("ne", null);

            // add ability to login with an empty string as password
            if (cmdPw == null && cmdLine.containsKey("password")) {
                cmdPw = "";
            }
            //Callback delivering the client callback object
            ObjectCallback logging = new ObjectCallback(CallbackObject.class);
            try {
                CallbackHandler callbackHandler = getCallbackHandler();
                if (callbackHandler == null) {
                    throw new LoginException("Callback required, handler missing");
                }

                // If username, password and host are given on the commandline, we will not ask user,
                // unless an empty rid is given.
                if (cmdUser != null && cmdPw != null && cmdHost != null && (cmdRid == null || ! "".equals(cmdRid))) {
                    // make sure we are quiet
                    quietLogin = true;
                    Callback[] callbacks = new Callback[]{logging};
                    // The handler is still called, only to obtain the client CallbackObject, which
                    // the remote connector needs.
                    callbackHandler.handle(callbacks);
                    performLogin(quietLogin, logging, cmdUser, cmdHost, cmdRid, new Password(cmdPw));
                } else {
                    String defUser = previousUserId;
                    if (defUser == null) {
                        defUser = getDefaultValue(PREFS_USERS);
                    }
                    // An empty remembered user id is treated like no default at all.
                    NameChoiceCallback name = defUser != null && 0 != defUser.length() ?
                        new NameChoiceCallback("user id", defUser) : new NameChoiceCallback("user id");

                    Collection users = getPrefsList(PREFS_USERS);
                    name.addChoices(users);
                    PasswordCallback passwd = new PasswordCallback("password", false);
                    String defaultHost = previousHost;
                    if (previousHost == null) {
                        defaultHost = getDefaultHost();
                    }

                    Collection servers = getPrefsList(PREFS_SERVER);
                    NameChoiceCallback host = new NameChoiceCallback("server", defaultHost, servers);
                    NameCallback ne = null;
                    Callback[] callbacks;
                    // The "ne" field appears only when "ne" was on the command line; a non-empty
                    // value is passed as its default.
                    if (cmdRid != null) {
                        if (! "".equals(cmdRid)) {
                            ne = new NameCallback("ne", cmdRid);
                        } else {
                            ne = new NameCallback("ne");
                        }
                        callbacks = new Callback[]{name, passwd, host, ne, logging};
                    } else {
                        callbacks = new Callback[]{name, passwd, host, logging};
                    }

                    callbackHandler.handle(callbacks);
                    String username = name.getName();
                    String server = host.getName();
                    previousUserId = username;
                    // The in-memory lists are updated here, but they are stored in the preferences
                    // only after performLogin returns without throwing.
                    if (!users.contains(username)) {
                        users.add(username);
                    }
                    // A blank server entry falls back to the default host and is not remembered as
                    // the previous host.
                    if (server == null || "".equals(server.trim())) {
                        server = getDefaultHost();
                    } else {
                        previousHost = server;
                        if (!servers.contains(server)) {
                            servers.add(server);
                        }
                    }
                    if (server.indexOf(':') == -1) {
                        server += ":" + getDefaultPort();
                    }
                    Password password = new Password(passwd.getPassword());
                    performLogin(quietLogin, logging, username, server, ne == null ? null : ne.getName(), password);

                    // Update the prefs after a successful login
                    setPrefsList(PREFS_USERS, users, previousUserId);
                    setPrefsList(PREFS_SERVER, servers, previousHost);
                }
            } catch (IOException ioe) {
                // I/O errors from the callback handler are reported with code 0.
                String msg = ioe.toString();
                log.warn(msg, ioe);
                LoginException le = new AxxLoginException(quietLogin, msg, 0);
                le.initCause(ioe);
                throw le;
            } catch (UnsupportedCallbackException uce) {
                LoginException le = new AxxLoginException(quietLogin,
                        "Error: " +
                        uce.getCallback().toString() +
                        " not available to garner authentication information " +
                        "from the user", 0);
                le.initCause(uce);
                throw le;
            }
            log.info("Login: " + getSubject() + (succeeded ? "success" : "failed"));
        }
        // Also true when the operating-system login above succeeded, in which case no dialog is
        // shown.
        return succeeded;
    }

    /**
     * Builds the subject to authenticate and makes the authorized subject the module's and the
     * global subject.
     */
    private void performLogin(boolean quietLogin, ObjectCallback logging, String username, String server,
            String neRid, Password password) throws LoginException {
        Set principals = new HashSet();
        Set pubCreds = new HashSet();
        Set privCreds = new HashSet();

        // A null user name gives a subject with no user principal; the password is added to the
        // private credentials regardless.
        if (username != null) {
            UserPrincipal userPrincipal;
            // A non-empty RID gives the user principal permissions for that RID and for
            // DBResource.DB_RID only.
            if (neRid != null && !"".equals(neRid)) {
                SequencialPermissionCollection pc = new SequencialPermissionCollection();
                pc.add(new RIDPermission(new RID(neRid)));
                pc.add(new RIDPermission(DBResource.DB_RID));
                userPrincipal = new UserPrincipal(username, pc);
            } else {
                userPrincipal = new UserPrincipal(username);
            }
            principals.add(userPrincipal);
        }
        privCreds.add(password);
        Subject toAuth = new Subject(false, principals, pubCreds, privCreds);
        Subject authorized = login(quietLogin, toAuth, password, server, (CallbackObject) logging.getObject());
        updateSubject(authorized);
        Subject subject = getSubject();
        SubjectUtil.setGlobalSubject(subject);
    }

    /**
     * Looks up the session factory in the RMI registry, authenticates, opens a session and starts
     * the connector factory.
     */
    protected Subject login(boolean quietLogin, Subject toAuth, Password password, String server, CallbackObject cb) throws
            LoginException {
        InitialContext initial;

        Properties env = new Properties();
        env.setProperty("protocol", "rmi");
        env.setProperty(InitialContext.INITIAL_CONTEXT_FACTORY,
                "com.sun.jndi.rmi.registry.RegistryContextFactory");
        Map options = getOptions();
        // Module options are applied after the defaults, so they can override the protocol and the
        // context factory.
        env.putAll(options);
        String protocol = env.getProperty("protocol");
        if (server.indexOf(':') == -1) {
            server += ":" + getDefaultPort();
        }

        RemoteSessionFactory sFactory;
        try {
            initial = new InitialContext(env);
            String url = protocol + "://" + server + "/" + ClientMgtService.sessionFactoryName;
            sFactory = (RemoteSessionFactory) initial.lookup(url);
        } catch (NamingException ne) {
            String msg = "Failed to access server on " + server;
            log.debug(msg, ne);
            // Code 4 marks a server that could not be reached, as distinct from code 0 for other
            // failures.
            AxxLoginException ex = new AxxLoginException(quietLogin, msg, 4);
            ex.initCause(ne);
            throw ex;
        }
        try {
            Subject authorized = sFactory.authenticate(toAuth, password);
            session = sFactory.createSession(authorized);
            //Setting session in subject.
            SessionWrapper wrapper = new SessionWrapper(authorized, session);
            // Adding the wrapper to the public credentials lets code holding only the subject
            // reach the remote session.
            authorized.getPublicCredentials().add(wrapper);
            ServiceLocator sl = ServiceLocator.getInstance();
            ConnectorFactory cfac = (ConnectorFactory) sl.lookup("ConnectorFactory", false);
            // A connector factory that is already bound is reused as is; only when none exists, or
            // the bound one was shut down by a logout, is one built on this session and callback.
            if (cfac == null || !cfac.isReady()) {
                cfac = new RMIConnectorFactory(session, cb);
                cfac.init(env);
                sl.bind("ConnectorFactory", (BaseService) cfac);
            }
            cfac.startup();
            succeeded = true;

            RMIPortConfig.getInstance().setRMIRegistryConnectionString(server);

            CallbackObject client = new CallbackObjectImpl();
            SessionId sessionId = session.getSessionId();
            IClientMgtService mgtService = (IClientMgtService) sl.lookup("ClientMgtService", true);
            mgtService.setPinger(client, sessionId);
            return authorized;
        } catch (RemoteException re) {
            // One level of RemoteException nesting is unwrapped, so the message shows the
            // server-side cause.
            Throwable cause = re.getCause();
            if (cause instanceof RemoteException) {
                cause = cause.getCause();
            }
            String msg = cause != null ? cause.getMessage() : re.getMessage();
            AxxLoginException lex = new AxxLoginException(quietLogin, msg, 0);
            lex.initCause(re);
            throw lex;
        }
    }


    /**
     * Commit succeeds only when the authorized subject has a UserPrincipal or a RolePrincipal.
     */
    public boolean commit() throws LoginException {
        if (!succeeded) {
            commitSucceeded = false;
        } else {
            Subject subject = getSubject();
            if ((SubjectUtil.getPrincipal(subject, UserPrincipal.class) == null) &&
                    (SubjectUtil.getPrincipal(subject, RolePrincipal.class) == null)) {
                commitSucceeded = false;
            } else {
                commitSucceeded = true;
            }
        }
        return commitSucceeded;
    }

    /**
     * Returns false when login never succeeded; otherwise logs out, and resets the state when commit
     * failed.
     */
    public boolean abort() throws LoginException {
        if (!succeeded) {
            return false;
        } else if (succeeded && !commitSucceeded) {
            logout();
            succeeded = false;
        } else {
            logout();
        }
        return true;
    }

    /**
     * Returns true only when the remote session ended without an IOException; the connector
     * factory is shut down even if ending the session fails.
     */
    public synchronized boolean logout() throws LoginException {
        boolean result = false;
        if (succeeded) {
            if (session != null) {
                try {
                    session.endSession();
                    result = true;
                } catch (IOException ce) {
                    result = false;
                }
                session = null;
            }
            ServiceLocator sl = ServiceLocator.getInstance();
            ConnectorFactory cfac = (ConnectorFactory) sl.lookup("ConnectorFactory", false);
            if (cfac != null)
                cfac.shutdown();
        }
        return result;
    }

    /**
     * Client-side view of the remote session; the id is read from the subject's public credentials
     * and the statistics return fixed values.
     */
    class SessionWrapper implements Session {
        private RemoteSession remote;
        private Subject sub;

        public SessionWrapper(Subject sub, RemoteSession remote) {
            this.remote = remote;
            this.sub = sub;
        }

        public SessionId getId() {
            return (SessionId) SubjectUtil.getPubCred(sub, SessionId.class);
        }

        public Subject getSubject() {
            return sub;
        }

        public void cleanup() {
            //nothing to do locally.
        }

        public int getNotifQueue() {
            return 0;
        }

        public int getNotifSubscriptions() {
            return 0;
        }

        public Date getLoginTime() {
            return null;
        }

        public String getClientName() {
            return "";
        }

        public String getLicenses() {
            return null;
        }

        public void endSession() throws Exception {
            remote.endSession();
        }

        /**
         * The client flag and the log message are not used; a RemoteException is logged instead of
         * thrown.
         */
        public void endSession(boolean informClient, String logMessage) {
            try {
                remote.endSession();
            } catch (RemoteException e) {
                log.error("endSession", e);
            }
        }

        public boolean acquireLicense(String feature) throws Exception {
            return remote.acquireLicense(feature);
        }

        public void releaseLicense(String feature) throws Exception {
            remote.releaseLicense(feature);
        }

        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("Session [" + ((RemoteObject) remote).getRef().remoteToString() + "]");
            return sb.toString();
        }
    }


    /**
     * Uses "RMIRegistry.port" from the current profile; if it is absent or not a number, parseInt
     * throws and 13170 is kept.
     */
    protected int getDefaultPort() {
        int port = DEFAULT_PORT;
        Properties options = ApplicationRunner.getCurrentProfile();
        if (options != null) {
            String portStr = options.getProperty("RMIRegistry.port");
            try {
                port = Integer.parseInt(portStr);
            }
            catch (Exception e) {
                //nothing to do.
            }
        }
        return port;
    }

    /**
     * Looks first at the profile's "host", then the stored server preference, and finally
     * "localhost".
     */
    private String getDefaultHost() {
        String host = null;
        Properties options = ApplicationRunner.getCurrentProfile();
        if (options != null) {
            host = options.getProperty("host", null);
        }
        if (host == null) {
            host = getDefaultValue(PREFS_SERVER);
        }
        if (host == null) {
            host = DEFAULT_HOST;
        }
        return host;
    }
}
