package no.dravivio.mgt.server.rmi;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

/**
 * Remote stub for RemoteServerImpl: the client side of an object handed across a session. Being a
 * RemoteObject, it gives RemoteObjectWrapper the remote reference for equals and hashCode.
 */
public final class RemoteServerImpl_Stub extends RemoteStub implements RemoteServer {
    private static final long serialVersionUID = 2;

    private static final Method invokeMethod;
    private static final Method getInterfacesMethod;

    static {
        try {
            invokeMethod = RemoteServer.class.getMethod("invoke",
                    new Class[] {String.class, Object[].class, Class[].class, String.class});
            getInterfacesMethod = RemoteServer.class.getMethod("getInterfaces", new Class[] {});
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError("stub class initialization failed");
        }
    }

    public RemoteServerImpl_Stub() {
        super();
    }

    public RemoteServerImpl_Stub(RemoteRef ref) {
        super(ref);
    }

    /**
     * The long is the RMI method hash of invoke(String, Object[], Class[], String).
     */
    public Object invoke(String method, Object[] args, Class[] sig, String sessionId) throws Exception {
        return ref.invoke(this, invokeMethod, new Object[] {method, args, sig, sessionId}, -3863189941389332566L);
    }

    /**
     * The long is the RMI method hash of getInterfaces().
     */
    public Class[] getInterfaces() throws RemoteException {
        try {
            return (Class[]) ref.invoke(this, getInterfacesMethod, null, 1135919120760853306L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
}
