/*
 * Client-side RMIClient that forwards ping to a remote RMIClientImpl and returns its boolean
 * reply. A static check picks, once per class load, between the RemoteRef invoke that takes a
 * Method and method hash and the older call protocol that takes an operation index and interface
 * hash; both hashes match those RMIClientImpl_Skel checks.
 */
package no.dravivio.mgt.server.rmi;

public final class RMIClientImpl_Stub
    extends java.rmi.server.RemoteStub
    implements RMIClient
{
    private static final java.rmi.server.Operation operations[] = {
	new java.rmi.server.Operation("boolean ping()")
    };
    
    static {
	// If RemoteRef has the Method-based invoke, it is used and ping's Method is looked up;
	// otherwise useNewInvoke is false and pingMethod stays null.
	try {
	    java.rmi.server.RemoteRef.class.getMethod("invoke",
			      new java.lang.Class[] {
				  java.rmi.Remote.class,
				  java.lang.reflect.Method.class,
				  java.lang.Object[].class,
				  long.class
			      });
	    useNewInvoke = true;
	    pingMethod = RMIClient.class.getMethod("ping", new java.lang.Class[] {});
	} catch (java.lang.NoSuchMethodException e) {
	    useNewInvoke = false;
	}
    }
    
    private static final long interfaceHash = -7148403520435452696L;
    
    private static boolean useNewInvoke;
    private static java.lang.reflect.Method pingMethod;
    private static final long serialVersionUID = 2;
    
    public RMIClientImpl_Stub() {
	super();
    }
    
    public RMIClientImpl_Stub(java.rmi.server.RemoteRef ref) {
	super(ref);
    }
    
    public boolean ping()
	throws java.rmi.RemoteException
    {
	try {
	    if (useNewInvoke) {
		Object $result = ref.invoke(this, pingMethod, null, 587447140426392889L);
		return ((Boolean) $result).booleanValue();
	    } else {
		// Older protocol: open a call for operation 0, run it, read the boolean, and release the
		// call in finally whether or not reading succeeded.
		java.rmi.server.RemoteCall call = ref.newCall((java.rmi.server.RemoteObject) this, operations, 0, interfaceHash);
		ref.invoke(call);
		boolean $result;
		try {
		    java.io.ObjectInput in = call.getInputStream();
		    $result = in.readBoolean();
		} catch (java.io.IOException e) {
		    throw new java.rmi.UnmarshalException("error unmarshalling return", e);
		} finally {
		    ref.done(call);
		}
		return $result;
	    }
	} catch (RuntimeException e) {
	    // RuntimeException and RemoteException pass through unchanged; any other checked exception
	    // is wrapped in UnexpectedException, since ping declares only RemoteException.
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
}
