/*
 * Client-side RMI proxy for TrapDistr: each interface method forwards its call through the
 * inherited RemoteRef to the remote object and casts the reply to its declared return type. A
 * static initializer picks one of two call paths once per class load. If RemoteRef offers
 * invoke(Remote, Method, Object[], long), each method passes its cached Method and boxed
 * arguments. Otherwise it opens a RemoteCall by index into operations, writes its arguments,
 * invokes, reads the result and releases the call. Every method maps exceptions the same way:
 * runtime and remote ones pass through, and any other checked exception becomes
 * UnexpectedException.
 */
package no.dravivio.il.cyberons.trapdist;

import java.rmi.Remote;
import java.rmi.server.Operation;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

/**
 * RMI Stub for the TrapDistr.
 */
public final class TrapDistrImpl_Stub
    extends RemoteStub
    implements TrapDistr, Remote
{
    /**
     * Order matters: the index passed to newCall is the position here (0 addInport through 5
     * shutdown), and each signature string must match the interface method.
     */
    private static final Operation[] operations = {
	new Operation("no.dravivio.il.cyberons.trapdist.UdpPortData addInport(int, boolean)"),
	new Operation("java.lang.String addTrapSubscriber(no.dravivio.il.cyberons.trapdist.TrapSubscriber)"),
	new Operation("no.dravivio.il.cyberons.trapdist.UdpPortData addUdpOutPort(int)"),
	new Operation("java.util.List getStatus()"),
	new Operation("boolean removeTrapSubscriber(java.lang.String)"),
	new Operation("void shutdown()")
    };
    
    /**
     * Sent with every newCall on the operation-based path so the server can check that this proxy
     * matches the interface it exports.
     */
    private static final long interfaceHash = -4497214243769168553L;
    /**
     * RemoteStub is serializable, and the proxy is itself sent to clients, so its stream version
     * is fixed.
     */
    private static final long serialVersionUID = 2;
    
    /**
     * Written only by the static initializer; when true, all six Method fields below have been
     * set.
     */
    private static boolean useNewInvoke;
    private static java.lang.reflect.Method $method_addInport_0;
    private static java.lang.reflect.Method $method_addTrapSubscriber_1;
    private static java.lang.reflect.Method $method_addUdpOutPort_2;
    private static java.lang.reflect.Method $method_getStatus_3;
    private static java.lang.reflect.Method $method_removeTrapSubscriber_4;
    private static java.lang.reflect.Method $method_shutdown_5;
    
    // Uses the method based invoke when RemoteRef offers it, otherwise the operation based one
    static {
	try {
	    // Probe only: if this lookup throws NoSuchMethodException, the Method lookups below are
	    // skipped.
	    java.rmi.server.RemoteRef.class.getMethod("invoke",
						      new java.lang.Class[] {
						      java.rmi.Remote.class,
						      java.lang.reflect.Method.class,
						      java.lang.Object[].class,
						      long.class
	    });
	    useNewInvoke = true;
	    // Looked up on the interface, not the implementation, so ref.invoke receives the interface
	    // method.
	    $method_addInport_0 = TrapDistr.class.getMethod("addInport", new java.lang.Class[] {
		int.class,
		boolean.class
	    });
	    $method_addTrapSubscriber_1 = TrapDistr.class.getMethod("addTrapSubscriber", new java.lang.Class[] {
		no.dravivio.il.cyberons.trapdist.TrapSubscriber.class
	    });
	    $method_addUdpOutPort_2 = TrapDistr.class.getMethod("addUdpOutPort", new java.lang.Class[] {
		int.class
    });
	    $method_getStatus_3 = TrapDistr.class.getMethod("getStatus", new java.lang.Class[] {
	    });
	    $method_removeTrapSubscriber_4 = TrapDistr.class.getMethod("removeTrapSubscriber", new java.lang.Class[] {
		java.lang.String.class
	    });
	    $method_shutdown_5 = TrapDistr.class.getMethod("shutdown", new java.lang.Class[] {});
	} catch (java.lang.NoSuchMethodException e) {
	    // A missing probe method and a failed interface lookup both land here, so any Method
	    // fields already set are ignored.
	    useNewInvoke = false;
	}
    }
    
        /** Constructors for TrapDistrImpl_Stub
         */
    public TrapDistrImpl_Stub() { }
    /**
     * Every call below is routed through this ref.
     */
    public TrapDistrImpl_Stub(RemoteRef ref) { super(ref); }
    
    public no.dravivio.il.cyberons.trapdist.UdpPortData addInport(int $param_int_1, boolean $param_boolean_2)
	throws java.rmi.RemoteException
    {
	try {
	    if (useNewInvoke) {
		// The Method path takes Object[], so primitives are boxed; the long is this method's hash,
		// which identifies the method to the server.
		java.lang.Object $result = ref.invoke(this, $method_addInport_0,
						      new java.lang.Object[] {new java.lang.Integer($param_int_1), new java.lang.Boolean($param_boolean_2)},
						      950935860076854034L);
		return ((no.dravivio.il.cyberons.trapdist.UdpPortData) $result);
	    } else {
		java.rmi.server.RemoteCall call = ref.newCall(this, operations, 0, interfaceHash);
		try {
		    java.io.ObjectOutput out = call.getOutputStream();
		    // Primitives are written with writeInt and writeBoolean in declared order, which is
		    // the order the server reads them back.
		    out.writeInt($param_int_1);
		    out.writeBoolean($param_boolean_2);
		} catch (java.io.IOException ex) {
		    // A write failure happens before anything is sent and is reported as MarshalException.
		    throw new java.rmi.MarshalException("error marshalling arguments", ex);
		}
		// Sends the call and blocks for the reply; an exception thrown on the server surfaces
		// here.
		ref.invoke(call);
		try {
		    java.io.ObjectInput in = call.getInputStream();
		    java.lang.Object $result = in.readObject();
		    return ((no.dravivio.il.cyberons.trapdist.UdpPortData) $result);
		} catch (java.io.IOException ex) {
		    throw new java.rmi.UnmarshalException("error unmarshalling return", ex);
		} catch (java.lang.ClassNotFoundException ex) {
		    throw new java.rmi.UnmarshalException("error unmarshalling return", ex);
		} finally {
		    // Runs whether reading succeeds or fails, so the call's connection is always released
		    // after invoke returns.
		    ref.done(call);
		}
	    }
	} catch (RuntimeException ex) {
	    // These two clauses must come before the Exception clause, or RuntimeException and
	    // RemoteException would be wrapped as UnexpectedException.
	    throw ex;
	} catch (java.rmi.RemoteException ex) {
	    throw ex;
	} catch (java.lang.Exception ex) {
	    // Catches any remaining checked exception, including ones the Method-based invoke may
	    // throw, so callers see only RemoteException.
	    throw new java.rmi.UnexpectedException("undeclared checked exception", ex);
	}
    }
    
    public java.lang.String addTrapSubscriber(no.dravivio.il.cyberons.trapdist.TrapSubscriber $param_TrapSubscriber_1)
	throws java.rmi.RemoteException
    {
	try {
	    if (useNewInvoke) {
		java.lang.Object $result = ref.invoke(this, $method_addTrapSubscriber_1,
						      new java.lang.Object[] {$param_TrapSubscriber_1},
						      2808227265281105440L);
		return ((java.lang.String) $result);
	    } else {
		java.rmi.server.RemoteCall call = ref.newCall(this, operations, 1, interfaceHash);
		try {
		    java.io.ObjectOutput out = call.getOutputStream();
		    // An object argument goes through Java serialization; if it cannot be written, the
		    // call fails here with MarshalException.
		    out.writeObject($param_TrapSubscriber_1);
		} catch (java.io.IOException ex) {
		    throw new java.rmi.MarshalException("error marshalling arguments", ex);
		}
		ref.invoke(call);
		try {
		    java.io.ObjectInput in = call.getInputStream();
		    java.lang.Object $result = in.readObject();
		    return ((java.lang.String) $result);
		} catch (java.io.IOException ex) {
		    throw new java.rmi.UnmarshalException("error unmarshalling return", ex);
		} catch (java.lang.ClassNotFoundException ex) {
		    throw new java.rmi.UnmarshalException("error unmarshalling return", ex);
		} finally {
		    ref.done(call);
		}
	    }
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (java.rmi.RemoteException ex) {
	    throw ex;
	} catch (java.lang.Exception ex) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", ex);
	}
    }
    
    public no.dravivio.il.cyberons.trapdist.UdpPortData addUdpOutPort(int $param_int_1)
	throws java.rmi.RemoteException
    {
	try {
	    if (useNewInvoke) {
		java.lang.Object $result = ref.invoke(this, $method_addUdpOutPort_2,
						      new java.lang.Object[] {new java.lang.Integer($param_int_1)},
						      -6316673882747410720L);
		return ((no.dravivio.il.cyberons.trapdist.UdpPortData) $result);
	    } else {
		// Index 2 selects addUdpOutPort in operations.
		java.rmi.server.RemoteCall call = ref.newCall(this, operations, 2, interfaceHash);
		try {
		    java.io.ObjectOutput out = call.getOutputStream();
		    out.writeInt($param_int_1);
		} catch (java.io.IOException ex) {
		    throw new java.rmi.MarshalException("error marshalling arguments", ex);
		}
		ref.invoke(call);
		try {
		    java.io.ObjectInput in = call.getInputStream();
		    java.lang.Object $result = in.readObject();
		    return ((no.dravivio.il.cyberons.trapdist.UdpPortData) $result);
		} catch (java.io.IOException ex) {
		    throw new java.rmi.UnmarshalException("error unmarshalling return", ex);
		} catch (java.lang.ClassNotFoundException ex) {
		    throw new java.rmi.UnmarshalException("error unmarshalling return", ex);
		} finally {
		    ref.done(call);
		}
	    }
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (java.rmi.RemoteException ex) {
	    throw ex;
	} catch (java.lang.Exception ex) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", ex);
	}
    }
    
    public java.util.List getStatus()
	throws java.rmi.RemoteException
    {
	try {
	    if (useNewInvoke) {
		// The method takes no arguments, so null is passed instead of an argument array.
		java.lang.Object $result = ref.invoke(this, $method_getStatus_3, null, -2092127706553498103L);
		return ((java.util.List) $result);
	    } else {
		// With nothing to marshal, the call is invoked straight after it is created.
		java.rmi.server.RemoteCall call = ref.newCall(this, operations, 3, interfaceHash);
		ref.invoke(call);
		try {
		    java.io.ObjectInput in = call.getInputStream();
		    java.lang.Object $result = in.readObject();
		    return ((java.util.List) $result);
		} catch (java.io.IOException ex) {
		    throw new java.rmi.UnmarshalException("error unmarshalling return", ex);
		} catch (java.lang.ClassNotFoundException ex) {
		    throw new java.rmi.UnmarshalException("error unmarshalling return", ex);
		} finally {
		    ref.done(call);
		}
	    }
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (java.rmi.RemoteException ex) {
	    throw ex;
	} catch (java.lang.Exception ex) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", ex);
	}
    }
    
    public boolean removeTrapSubscriber(java.lang.String $param_String_1)
	throws java.rmi.RemoteException
    {
	try {
	    if (useNewInvoke) {
		java.lang.Object $result = ref.invoke(this, $method_removeTrapSubscriber_4,
						      new java.lang.Object[] {$param_String_1},
						      -5964630367590848917L);
		// The Method path returns the primitive boxed as a Boolean, so it is unboxed here.
		return ((java.lang.Boolean) $result).booleanValue();
	    } else {
		java.rmi.server.RemoteCall call = ref.newCall(this, operations, 4, interfaceHash);
		try {
		    java.io.ObjectOutput out = call.getOutputStream();
		    out.writeObject($param_String_1);
		} catch (java.io.IOException ex) {
		    throw new java.rmi.MarshalException("error marshalling arguments", ex);
		}
		ref.invoke(call);
		try {
		    java.io.ObjectInput in = call.getInputStream();
		    // The primitive is read with readBoolean, so no ClassNotFoundException can occur and
		    // no clause for it is needed.
		    boolean $result = in.readBoolean();
		    return $result;
		} catch (java.io.IOException ex) {
		    throw new java.rmi.UnmarshalException("error unmarshalling return", ex);
		} finally {
		    ref.done(call);
		}
	    }
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (java.rmi.RemoteException ex) {
	    throw ex;
	} catch (java.lang.Exception ex) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", ex);
	}
    }
    
    public void shutdown()
	throws java.rmi.RemoteException
    {
	try {
	    if (useNewInvoke) {
		// The method is void, so the value returned by invoke is ignored.
		ref.invoke(this, $method_shutdown_5, null, -7207851917985848402L);
	    } else {
		java.rmi.server.RemoteCall call = ref.newCall(this, operations, 5, interfaceHash);
		ref.invoke(call);
		// With no return value to read, the call is released right after invoke.
		ref.done(call);
	    }
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (java.rmi.RemoteException ex) {
	    throw ex;
	} catch (java.lang.Exception ex) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", ex);
	}
    }
}
