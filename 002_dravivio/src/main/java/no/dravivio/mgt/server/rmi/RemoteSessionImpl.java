/*
 * Serves one authenticated client over RMI. It is exported on the configured server port with
 * socket factories keyed by the session id, hands out cached remote wrappers for services through
 * lookup, and tracks the licenses the client holds. Service lookups and license calls run as the
 * session's Subject via invoke. endSession runs as a system action that writes a logout audit
 * record, may notify the client, and removes the session from ClientMgtService. Services
 * implementing NotificationHandler are fronted by a per-session handler fed through
 * NotificationAccessFilter, and cleanup empties every map and unexports this object.
 */
package no.dravivio.mgt.server.rmi;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;
import java.security.AccessControlContext;
import java.security.PermissionCollection;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;

import no.dravivio.common.Logger;
import no.dravivio.common.as.BaseService;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.as.Session;
import no.dravivio.common.as.SessionId;
import no.dravivio.common.as.SubjectUtil;
import no.dravivio.common.lm.LicenseHandle;
import no.dravivio.common.lm.LicenseUtil;
import no.dravivio.common.lm.LicensingException;
import no.dravivio.common.security.UserPrincipal;
import no.dravivio.common.thread.AxxThread;
import no.dravivio.common.user.CallbackObject;
import no.dravivio.common.user.DefaultUserContext;
import no.dravivio.mgt.audit.AuditLog;
import no.dravivio.mgt.audit.AuditLogRecord;
import no.dravivio.mgt.impl.NotificationHandlerImpl;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationHandler;
import no.dravivio.mgt.notification.NotificationListener;
import no.dravivio.mgt.notification.SysMgtNotification;
import no.dravivio.mgt.security.NotificationAccessFilter;
import no.dravivio.mgt.server.ClientMgtService;
import no.dravivio.mgt.server.ClientNotifSenderThread;
import no.dravivio.mgt.server.CommStatusListener;
import no.dravivio.mgt.server.NotificationDropEvent;

/**
 * Also serves as the pinger: addPinger starts a thread on run(), which calls back to the client
 * every five seconds while isActive holds.
 */
public class RemoteSessionImpl extends UnicastRemoteObject implements RemoteSession, Session, CommStatusListener, NotificationListener, Runnable {
    final static long serialVersionUID = 4323096709156763881L;

    private static Logger log = Logger.getLogger();
    private Subject subject;
    private ObjectConverter objConv;
    private ServiceLocator sLocator;
    private CallbackObject client = null;
    private String clientName = null;
    /**
     * Keyed by the BaseService the locator returned, before any swap to a per-session handler, so
     * repeated lookups of one service share one RemoteServerImpl.
     */
    private Map rmiServices = new HashMap();
    /**
     * Feature name to LicenseHandle; holds at most one handle per feature because acquireLicense
     * skips features already present.
     */
    private Map licenses = new HashMap();
    /**
     * Lookup name to the NotificationHandlerImpl built by createClientHandler; endSession reads
     * the entry named ClientNotificationHandler.
     */
    private Map notificationHandlers = new HashMap();
    /**
     * Shared service handler to the filter listener registered on it, kept so cleanup can
     * unsubscribe exactly that listener.
     */
    private Map systemHandlerSubscriptions = new HashMap();
    private AccessControlContext accessContext;
    private SessionId sessionId;
    private ClientMgtService clientMgt;
    private Date loginDate;
    /**
     * Set by the full constructor and cleared by endSession's action or a failed ping; it ends the
     * pinger loop and makes later endSession calls do nothing.
     */
    private boolean isActive = false;
    /**
     * Only stored and returned by the session permission accessors; nothing else in this class
     * reads it.
     */
    private PermissionCollection extraPerms;

    /**
     * Exports on an anonymous port and sets no session fields, so isActive stays false and a
     * pinger thread would exit at once.
     */
    public RemoteSessionImpl() throws RemoteException {
    }


    /**
     * Exports on the given port only; session fields stay unset as in the no-argument constructor.
     */
    public RemoteSessionImpl(int port) throws RemoteException {
        super(port);
    }


    /**
     * Delegates with a null SessionId, so the socket factories are requested for a null id and
     * getId later returns null.
     */
    public RemoteSessionImpl(ServiceLocator sLocator, Subject subject, ClientMgtService clientMgt) throws RemoteException {
        this(sLocator, subject, clientMgt, null);
    }


    public RemoteSessionImpl(ServiceLocator sLocator, Subject subject, ClientMgtService clientMgt, SessionId sessionId) throws RemoteException {
        // The superclass export must come first, so port and socket factories are taken from
        // RMIPortConfig using the id string, or null when no id is given.
        super(RMIPortConfig.getInstance().getServerPort(),
                RMIPortConfig.getInstance().getClientSocketFactory(sessionId == null ? null : sessionId.getId()),
                RMIPortConfig.getInstance().getServerSocketFactory(sessionId == null ? null : sessionId.getId()));
        this.sessionId = sessionId;
        this.subject = subject;
        this.sLocator = sLocator;
        objConv = new ObjectConverter(this);
        // This context goes to each NotificationAccessFilter; invoke builds a fresh one for every
        // call instead of reusing it.
        accessContext = SubjectUtil.createContext(subject);
        objConv.setSessionId(sessionId == null ? null : sessionId.getId());
        this.clientMgt = clientMgt;
        loginDate = new Date();
        isActive = true;
    }


    /**
     * Needs addPinger to have set client. Each pass sleeps before pinging, so the first callback
     * comes five seconds after start; an interrupt only shortens the wait.
     */
    public void run() {
        while (isActive) {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
            }
            try {
                // Checked again after the sleep because endSession may have cleared the flag in
                // the meantime.
                if (isActive) {
                    client.callback(sessionId);
                }
            } catch (Throwable e) {
                // Any failure of the callback, runtime errors included, ends the session without
                // informing the client and stops this loop.
                endSession(false, "Failed to ping client");
                isActive = false;
                log.warn("Removed session since the pinging of the client failed:" + sessionId);
            }
        }
    }


    /**
     * Looks up a service on the given name
     *
     * @param name the name of the service to retrieve
     * @return Returns the instance  given by the name,
     *         returns null if not found
     * @throws java.rmi.RemoteException
     */
    public Remote lookup(final String name) throws RemoteException {
        //Run the code as the subject
        PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
            // Runs under the session Subject through invoke, so the locator lookup and the wrapper
            // creation happen with that Subject's permissions.
            public Object run() throws Exception {
                Remote result = null;

                BaseService service = sLocator.lookup(name, true);

                // An unknown name leaves result null, and lookup returns null to the client.
                if (service != null) {
                    try {
                        //Check if we got an object earlier
                        result = (Remote) rmiServices.get(service);
                        if (result == null) {
                            // getInterfaces lists only interfaces declared on the concrete class
                            // itself, so a NotificationHandler inherited from a superclass is not
                            // detected. Even when the service is swapped, the wrapper is built
                            // with this interface list.
                            Object key = service;
                            //Use reflection to get all the interfaces which are implemented by the serviceClass
                            Class[] intf = service.getClass().getInterfaces();

                            //Check if the instance implements NotificationHandler directly
                            if (Arrays.asList(intf).contains(NotificationHandler.class)) {
                                //Create a local handler
                                service = (BaseService) createClientHandler(name, (NotificationHandler) service);
                            }

                            //Create a new rmi-specific service to handle communication with the client
                            result = new RemoteServerImpl(service, intf, objConv, subject);
                            // Cached only once the wrapper exists, so a failure leaves no entry
                            // and the next lookup tries again.
                            rmiServices.put(key, result);
                        }
                    } catch (Exception e) {
                        // Any exception while wrapping, a failed cast included, is logged and
                        // rethrown as a RemoteException.
                        String msg = "Error on lookup from remote location";
                        log.error(msg, e);
                        throw new RemoteException(msg, e);
                    }
                }
                return result;
            }
        };

        return (Remote) invoke(action);
    }


    /**
     * Executes the given privileged action, with the current subject
     *
     * @param action The action to execute
     * @return Returns the result of the action
     * @throws RemoteException Will wrap the thrown Throwable, if it is not a RemoteException otherwise
     *                         the resulting RemoteException will be the one thrown
     */
    private Object invoke(PrivilegedExceptionAction action) throws RemoteException {
        //Create an access control context for the subject
        AccessControlContext context = SubjectUtil.createContext(subject);

        try {
            return SubjectUtil.doActionAs(action, subject, context);
        } catch (Throwable t) {
            // A RemoteException from doActionAs is rethrown unchanged. Any other Throwable, Errors
            // included, becomes a RemoteException carrying the original message and cause.
            RemoteException ex;

            if (t instanceof RemoteException) {
                ex = (RemoteException) t;
            } else {
                ex = new RemoteException(t.getMessage(), t);
            }

            throw ex;
        }
    }


    /**
     * Builds at most one per-session handler per lookup name; a second call with the same name
     * returns the cached one and adds no second subscription.
     */
    private NotificationHandler createClientHandler(String name, NotificationHandler handler) {
        NotificationHandler result = (NotificationHandler) notificationHandlers.get(name);
        if (result == null) {
            // The sender thread's name uses the SessionId held as a public credential of the
            // Subject, not the sessionId field, so the Subject must carry one.
            SessionId sessionId = (SessionId) SubjectUtil.getPubCred(subject, SessionId.class);

            ClientNotifSenderThread sender = new ClientNotifSenderThread(null, "NotificationHandler_" + sessionId.getId());

            NotificationHandlerImpl impl = new NotificationHandlerImpl(sender);
            impl.startup();

            // The handler is started before the sender is pointed back at it. This session
            // registers as drop listener so notificationDropped can report lost notifications.
            sender.setSource(impl);
            sender.addDropListener(this);

            // Notifications from the shared service pass through NotificationAccessFilter, built
            // with the Subject and the constructor's context, before reaching the per-session
            // handler.
            NotificationListener filterListener = new NotificationAccessFilter(impl, subject, accessContext);
            handler.addNotificationListener(filterListener, null, null);
            systemHandlerSubscriptions.put(handler, filterListener);

            notificationHandlers.put(name, impl);
            result = impl;
        }

        return result;
    }


    /**
     * Builds a SysMgtNotification for this session that carries the dropped count, logs it, and
     * hands it to the handler given as the event source.
     */
    public void notificationDropped(NotificationDropEvent event) {
        NotificationHandler source = (NotificationHandler) event.getSource();
        SysMgtNotification mgtnotif = new SysMgtNotification(3, getId());
        mgtnotif.setNumber(event.getNumberDropped());
        log.warn(mgtnotif.toString());
        source.handleNotification(mgtnotif, null);
    }


    /**
     * A broken connection ends the session without trying to notify the client.
     */
    public synchronized void commFailed(Exception ex) {
        endSession(false, "Communication Failure");
    }


    /**
     * Remote entry point for a client that asked to leave, so the client is not notified back.
     */
    public synchronized void endSession() throws RemoteException {
        endSession(false, "Client Initiated");
    }


    /**
     * Synchronized and guarded by isActive, so calls made after shutdown has started do nothing.
     */
    public synchronized void endSession(final boolean informClient, final String logMessage) {
        if (isActive) {
            //Run as a system action
            PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
                public Object run() throws Exception {
                    // Cleared first so the pinger loop and later endSession calls stop even if a
                    // later step throws.
                    isActive = false;

                    if (logMessage != null) {
                        // The audit user comes from the Subject current inside this system action,
                        // not the session's subject field; with no UserPrincipal the record gets a
                        // null user.
                        Subject subject = SubjectUtil.getSubject();
                        String username = null;
                        UserPrincipal user = (UserPrincipal) SubjectUtil.getPrincipal(subject, UserPrincipal.class);
                        if (user != null) {
                            username = user.getName();
                        }

                        AuditLogRecord record = new AuditLogRecord();
                        record.setFunction("Logout");
                        record.setUser(username);
                        record.setMessage(logMessage);
                        AuditLog.getInstance().log(record);
                    }

                    //Send logout notification
                    NotificationHandler sessionInstance = (NotificationHandler) notificationHandlers.get("ClientNotificationHandler");
                    // Only the ClientNotificationHandler entry gets the logout notice, and only if
                    // informClient is true and the handler has a sender thread.
                    if (sessionInstance != null) {
                        Object src = getId();
                        NotificationHandlerImpl impl = (NotificationHandlerImpl) sessionInstance;
                        ClientNotifSenderThread sender = impl.getSenderThread();

                        if ((sender != null) && informClient) {
                            SysMgtNotification notif = new SysMgtNotification(2, src);

                            //Send to event consumers
                            sessionInstance.handleNotification(notif, null);
                        }
                    }

                    // Reached whether or not the client was informed, so the session leaves
                    // ClientMgtService either way.
                    clientMgt.remove(sessionId);

                    return null;
                }
            };

            try {
                // Failures are logged and swallowed, so callers such as commFailed never see an
                // exception.
                SubjectUtil.doSystemAction(action);
            } catch (Throwable e) {
                log.error("Failed shutting down session " + this.getId(), e);
            }
        }
    }


    /**
     * Cleans up connection specific stuff
     */
    public void cleanup() {
        log.debug("Running cleanup");
        
        // Unsubscribing from the shared handlers before shutting down the per-session ones stops
        // new notifications from being routed into handlers that are being stopped.
        for (Iterator iter = systemHandlerSubscriptions.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();

            NotificationHandler handler = (NotificationHandler) entry.getKey();
            NotificationListener listener = (NotificationListener) entry.getValue();

            //Remove the subscription
            handler.removeNotificationListener(listener);
            // Removing through the iterator empties each map in place without a
            // ConcurrentModificationException.
            iter.remove();
        }

        for (Iterator iter = notificationHandlers.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();

            NotificationHandler sessionInstance = (NotificationHandler) entry.getValue();
            ((BaseService) sessionInstance).shutdown();
            iter.remove();
        }

        for (Iterator iter = rmiServices.values().iterator(); iter.hasNext();) {
            RemoteServerImpl impl = (RemoteServerImpl) iter.next();
            impl.cleanUp();
            iter.remove();
        }

        for (Iterator iter = licenses.values().iterator(); iter.hasNext();) {
            LicenseHandle lh = (LicenseHandle) iter.next();
            lh.release();
            iter.remove();
        }

        // The user context is cleaned and removed from the Subject while the subject field is
        // still set.
        DefaultUserContext ctx = (DefaultUserContext) SubjectUtil.getPubCred(subject, DefaultUserContext.class);
        if (ctx != null) {
            ctx.cleanUp();
            subject.getPublicCredentials().remove(ctx);
        }

        // From here on objConv and subject are null, so cleanup has to be the last call that
        // relies on them; getRemoteObjects, for one, needs objConv.
        objConv.cleanUp();
        objConv = null;
        subject = null;

        try {
            // Forcing (true) unexports the object even while calls are pending or in progress.
            UnicastRemoteObject.unexportObject(this, true);
        } catch (NoSuchObjectException e) {
            e.printStackTrace();
        }

        // The socket directory is cleaned on its own thread after ten seconds, so cleanup returns
        // at once; getSessionId still works there because sessionId is never cleared.
        Thread t = new Thread(new Runnable() {
            public void run() {
                //Sleep 10 seconds before cleaning up callback socket directory
                try {
                    Thread.sleep(10 * 1000);
                } catch (InterruptedException e1) {
                }

                CallbackSocketDirectory csd = (CallbackSocketDirectory) ServiceLocator.getInstance().lookup("CallbackSocketDirectory", false);
                if (csd != null) {
                    try {
                        String sessionId = getSessionId().getId();
                        csd.cleanSession(sessionId);
                        //Clean up the whole directory
                        csd.cleanDirectory();
                    } catch (Exception e) {
                        log.warn("Failed cleaning CallbackSocketDirectory", e);
                    }
                }
            }
        }, "CleanCallbackSocketDirectory");
        t.start();
    }


    public SessionId getSessionId() throws RemoteException {
        return getId();
    }


    public SessionId getId() {
        return sessionId;
    }


    public Subject getSubject() {
        return subject;
    }


    /**
     * Sums pending queue sizes of every per-session sender thread; two handlers with 4 and 7
     * queued give 11, and no handlers give 0.
     */
    public int getNotifQueue() {
        int result = 0;

        for (Iterator iter = notificationHandlers.values().iterator(); iter.hasNext();) {
            NotificationHandlerImpl handler = (NotificationHandlerImpl) iter.next();
            result += handler.getSenderThread().size();
        }

        return result;
    }


    /**
     * Counts listeners registered on the per-session handlers, not the filter listeners placed on
     * shared services.
     */
    public int getNotifSubscriptions() {
        int result = 0;

        for (Iterator iter = notificationHandlers.values().iterator(); iter.hasNext();) {
            NotificationHandlerImpl handler = (NotificationHandlerImpl) iter.next();
            result += handler.getListenerCount();
        }

        return result;
    }


    /**
     * Cached service wrappers plus objects tracked by the ObjectConverter; it relies on objConv,
     * which cleanup sets to null.
     */
    public int getRemoteObjects() {
        return rmiServices.size() + objConv.getRemoteObjects().size();
    }


    public Date getLoginTime() {
        return loginDate;
    }


    /**
     * Caches the caller's host from the first successful read. Outside a remote call
     * ServerNotActiveException yields an empty string and nothing is cached, so a later call can
     * still fill it in.
     */
    public String getClientName() {
        try {
            if (clientName == null) {
                clientName = getClientHost();
            }

            return clientName;
        } catch (ServerNotActiveException e) {
            return "";
        }
    }


    /**
     * Returns true both for a new license and for a feature already held, which is not acquired
     * again; a LicensingException becomes a RemoteException naming the feature.
     */
    public boolean acquireLicense(final String feature) throws RemoteException {
        PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
            public Object run() throws Exception {
                try {
                    if (licenses.get(feature) == null) {
                        LicenseHandle lh = LicenseUtil.aquireLicense(feature);

                        // The handle is kept both in the map and in the Subject's public
                        // credentials; releaseLicense removes it from both.
                        licenses.put(feature, lh);

                        //Add the new licensehandle to the subject
                        subject.getPublicCredentials().add(lh);
                    }

                    return Boolean.TRUE;
                } catch (LicensingException e) {
                    log.error("Caught exeption", e);
                    throw new RemoteException("acquireLicense:" + feature, e);
                }
            }
        };

        Boolean result = (Boolean) invoke(action);

        return result.booleanValue();
    }


    /**
     * Unknown or already released features are ignored; the handle leaves the Subject's
     * credentials before it is released and its map entry dropped.
     */
    public void releaseLicense(final String feature) throws RemoteException {
        PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
            public Object run() throws Exception {
                LicenseHandle lh = (LicenseHandle) licenses.get(feature);
                if (lh != null) {
                    //Remove the licens handle
                    subject.getPublicCredentials().remove(lh);

                    lh.release();
                    licenses.remove(feature);
                }

                return null;
            }
        };

        invoke(action);
    }


    /**
     * Each feature name gets a leading space, so features A and B give " A B" and no licenses give
     * an empty string; order follows HashMap iteration and is not fixed.
     */
    public String getLicenses() {
        String retval = "";

        for (Iterator iter = licenses.keySet().iterator(); iter.hasNext();) {
            String element = (String) iter.next();
            retval = retval + " " + element;
        }

        return retval;
    }


    /**
     * Passes on to all the local handlers
     *
     * @param notification
     * @param handback
     */
    public void handleNotification(Notification notification, Object handback) {
        // Every per-session handler receives each notification, whichever service it came from.
        for (Iterator iter = notificationHandlers.values().iterator(); iter.hasNext();) {
            NotificationHandler handler = (NotificationHandler) iter.next();
            handler.handleNotification(notification, handback);
        }
    }


    /**
     * Passes on to all the local handlers
     *
     * @param notifications
     * @param handback
     */
    public void handleNotifications(List notifications, Object handback) {
        // An empty list does nothing; every element must be a Notification or the cast fails.
        for (Iterator iter = notifications.iterator(); iter.hasNext();) {
            Notification notif = (Notification) iter.next();

            //Handle the notifications one by one
            handleNotification(notif, handback);
        }
    }


    /**
     * Replaces the callback target. A null argument starts no thread, while each non-null call
     * starts another pinger thread.
     */
    public void addPinger(CallbackObject cb) {
        client = cb;
        if (client != null) {
            Thread thread = new AxxThread(this, "RemoteSession:" + sessionId);

            thread.start();
        }
    }


    public PermissionCollection getSessionPermissions() {
        return extraPerms;
    }


    public void setSessionPermissions(PermissionCollection permissionCollection) {
        extraPerms = permissionCollection;
    }
}
