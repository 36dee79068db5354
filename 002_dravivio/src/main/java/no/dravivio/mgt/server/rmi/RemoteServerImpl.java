package no.dravivio.mgt.server.rmi;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.security.AccessControlContext;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.Subject;

import no.dravivio.common.Logger;
import no.dravivio.common.as.SubjectUtil;

/**
 * Exported stand-in for one object (a server service, or a callback of the client) that is used
 * across a session. Calls arrive through {@link RemoteServer#invoke}; arguments that stand for
 * objects on the other side are turned into local proxies, and results that are to stay here are
 * handed out as new remote objects. On the server the call runs as the session's subject.
 */
public class RemoteServerImpl extends UnicastRemoteObject implements RemoteServer {
    private static final long serialVersionUID = 1L;
    private static Logger log = Logger.getLogger();

    private transient Object target;
    private final Class[] intf;
    private transient ObjectConverter objConv;
    private transient Subject subject;

    /**
     * @param target  the object calls go to
     * @param intf    the interfaces it is used through
     * @param objConv the converter of the session
     * @param subject the subject calls run as, or null to run them as they come
     */
    public RemoteServerImpl(Object target, Class[] intf, ObjectConverter objConv, Subject subject) throws RemoteException {
        super(RMIPortConfig.getInstance().getServerPort(),
                RMIPortConfig.getInstance().getClientSocketFactory(objConv.getSessionId()),
                RMIPortConfig.getInstance().getServerSocketFactory(objConv.getSessionId()));
        this.target = target;
        this.intf = intf;
        this.objConv = objConv;
        this.subject = subject;
    }

    public Class[] getInterfaces() {
        return intf;
    }

    public Object invoke(String methodName, Object[] args, Class[] sig, String sessionId) throws Exception {
        final Object obj = target;
        final ObjectConverter conv = objConv;
        if (obj == null || conv == null) {
            throw new NoSuchObjectException("Remote object has been cleaned up");
        }
        final Method method = findMethod(methodName, sig);
        final Object[] localArgs = args == null ? null : (Object[]) conv.convertUnmarshal(args);
        String previous = ObjectConverter.getThreadSessionId();
        ObjectConverter.setThreadSessionId(sessionId != null ? sessionId : conv.getSessionId());
        try {
            PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
                public Object run() throws Exception {
                    try {
                        return method.invoke(obj, localArgs);
                    } catch (InvocationTargetException e) {
                        Throwable t = e.getTargetException();
                        if (t instanceof Exception) {
                            throw (Exception) t;
                        }
                        throw (Error) t;
                    }
                }
            };
            Object result;
            Subject sub = subject;
            if (sub != null) {
                AccessControlContext ctx = SubjectUtil.createContext(sub);
                result = SubjectUtil.doActionAs(action, sub, ctx);
            } else {
                result = action.run();
            }
            return conv.convert(result, sub);
        } catch (PrivilegedActionException e) {
            throw e.getException();
        } catch (Exception e) {
            throw e;
        } catch (Error e) {
            throw e;
        } catch (Throwable t) {
            throw new RemoteException(t.getMessage(), t);
        } finally {
            ObjectConverter.setThreadSessionId(previous);
        }
    }

    /**
     * The method is taken from the interfaces only, so calls work on objects of classes that are
     * not public themselves.
     */
    private Method findMethod(String name, Class[] sig) throws NoSuchMethodException {
        for (int i = 0; i < intf.length; i++) {
            try {
                return intf[i].getMethod(name, sig);
            } catch (NoSuchMethodException e) {
                // try the next interface
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Unexports this object and lets go of the target.
     */
    public void cleanUp() {
        try {
            UnicastRemoteObject.unexportObject(this, true);
        } catch (NoSuchObjectException e) {
            log.debug("Already unexported", e);
        }
        target = null;
        objConv = null;
        subject = null;
    }

    /**
     * Returns the given interfaces and every interface they extend or their classes implement,
     * each once, in the order found.
     */
    public static Class[] getAllInterfaces(Class[] classes) {
        List result = new ArrayList();
        for (int i = 0; i < classes.length; i++) {
            collect(classes[i], result);
        }
        return (Class[]) result.toArray(new Class[result.size()]);
    }

    private static void collect(Class cl, List result) {
        if (cl == null) {
            return;
        }
        if (cl.isInterface() && !result.contains(cl)) {
            result.add(cl);
        }
        Class[] intfs = cl.getInterfaces();
        for (int i = 0; i < intfs.length; i++) {
            collect(intfs[i], result);
        }
        collect(cl.getSuperclass(), result);
    }
}
