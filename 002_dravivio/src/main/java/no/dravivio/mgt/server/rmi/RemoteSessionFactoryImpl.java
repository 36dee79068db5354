package no.dravivio.mgt.server.rmi;

import java.io.Serializable;
import java.math.BigInteger;
import java.rmi.RemoteException;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;
import java.security.Principal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.security.auth.Subject;

import no.dravivio.common.Logger;
import no.dravivio.common.as.SessionId;
import no.dravivio.common.as.SubjectUtil;
import no.dravivio.common.security.UserPrincipal;
import no.dravivio.mgt.audit.AuditLog;
import no.dravivio.mgt.audit.AuditLogRecord;
import no.dravivio.mgt.security.AuthorizationUtil;
import no.dravivio.mgt.security.Password;
import no.dravivio.mgt.server.ClientMgtService;

/**
 * The session factory bound in the RMI registry. A client first authenticates with user and
 * password; the subject it gets back, which holds a secret one-time LogonToken, is the only one
 * it can open a session with.
 */
public class RemoteSessionFactoryImpl extends UnicastRemoteObject implements RemoteSessionFactory {
    private static final long serialVersionUID = 1L;
    private static Logger log = Logger.getLogger();
    private static int sessionCount = 0;
    private static final SecureRandom random = new SecureRandom();

    private final transient ClientMgtService clientMgt;
    /**
     * Principal sets (each with its LogonToken) of the subjects handed out by authenticate and not
     * yet used for a session.
     */
    private final transient List issued = new ArrayList();

    public RemoteSessionFactoryImpl(ClientMgtService clientMgt) throws RemoteException {
        super(RMIPortConfig.getInstance().getServerPort(),
                RMIPortConfig.getInstance().getClientSocketFactory(null),
                RMIPortConfig.getInstance().getServerSocketFactory(null));
        this.clientMgt = clientMgt;
    }

    public Subject authenticate(Subject toAuth, Password password) throws RemoteException {
        // Credentials do not travel with a serialized subject, so the password is put back here.
        Subject subject = new Subject(false, new HashSet(toAuth.getPrincipals()), new HashSet(), new HashSet());
        if (password != null) {
            subject.getPrivateCredentials().add(password);
        }
        String user = getUserName(subject);
        try {
            Subject authorized = AuthorizationUtil.getAuthorizationUtil().authorize(subject, clientMgt.getServiceLocator());
            Set principals = new HashSet(authorized.getPrincipals());
            principals.add(new LogonToken(new BigInteger(128, random).toString(36)));
            synchronized (issued) {
                issued.add(principals);
            }
            audit("Login", user, "Login from " + getClientName(), false);
            return new Subject(false, principals, new HashSet(), new HashSet());
        } catch (SecurityException se) {
            audit(null, user, "Login refused from " + getClientName() + ": " + se.getMessage(), true);
            throw new RemoteException(se.getMessage(), se);
        }
    }

    public RemoteSession createSession(Subject authorized) throws RemoteException {
        Set principals = new HashSet(authorized.getPrincipals());
        synchronized (issued) {
            if (!issued.remove(principals)) {
                throw new RemoteException("Subject not authenticated by this server");
            }
        }
        principals.removeAll(authorized.getPrincipals(LogonToken.class));
        Subject subject = new Subject(false, principals, new HashSet(), new HashSet());
        String sid = getUserName(subject) + "@" + getClientName() + "#" + nextCount();
        SessionId sessionId = new SessionId(sid);
        subject.getPublicCredentials().add(sessionId);
        RemoteSessionImpl session = new RemoteSessionImpl(clientMgt.getServiceLocator(), subject, clientMgt, sessionId);
        clientMgt.add(session);
        log.info("Created session " + sid);
        return session;
    }

    private static synchronized int nextCount() {
        return ++sessionCount;
    }

    private static String getUserName(Subject subject) {
        UserPrincipal up = (UserPrincipal) SubjectUtil.getPrincipal(subject, UserPrincipal.class);
        if (up != null) {
            return up.getName();
        }
        Iterator iter = subject.getPrincipals().iterator();
        return iter.hasNext() ? ((Principal) iter.next()).getName() : null;
    }

    private static String getClientName() {
        try {
            return getClientHost();
        } catch (ServerNotActiveException e) {
            return "local";
        }
    }

    private static void audit(String function, String user, String message, boolean violation) {
        try {
            AuditLogRecord record = new AuditLogRecord();
            record.setFunction(function);
            record.setUser(user);
            record.setMessage(message);
            record.setSecurityViolation(violation);
            AuditLog.getInstance().log(record);
        } catch (Exception e) {
            log.warn("Failed logging " + message, e);
        }
    }

    /**
     * The secret of one authentication: authenticate adds one to the subject it hands out, and
     * createSession opens a session only for a subject holding one that is still unused.
     */
    public static class LogonToken implements Principal, Serializable {
        private static final long serialVersionUID = 1L;
        private final String name;

        LogonToken(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public boolean equals(Object o) {
            return o instanceof LogonToken && name.equals(((LogonToken) o).name);
        }

        public int hashCode() {
            return name.hashCode();
        }
    }
}
