/*
 * Acts as the client-side proxy for a RemoteSession, forwarding each of its five calls through the
 * inherited RemoteRef `ref`. The static initializer checks once whether RemoteRef offers the
 * four-argument reflective invoke and, if it does, caches a Method object per call. With that
 * invoke present, each call passes its cached Method, its arguments and a fixed per-method hash.
 * Otherwise each call opens a RemoteCall by index into `operations`, writes its arguments,
 * invokes, reads any result and calls done. Runtime and remote exceptions pass through unchanged,
 * and any other exception is wrapped in UnexpectedException.
 */
package no.dravivio.mgt.server.rmi;

import java.rmi.Remote;
import java.rmi.server.Operation;
import java.rmi.server.RemoteStub;

public final class RemoteSessionImpl_Stub extends RemoteStub implements RemoteSession, Remote {
	/**
	 * The position of each entry is the index the fallback path passes to newCall, so 0 is
	 * acquireLicense and 4 is releaseLicense, and the order must stay in step with those calls.
	 */
	private static final Operation[] operations = { new Operation("boolean acquireLicense(java.lang.String)"), new Operation("void endSession()"), new Operation("no.dravivio.common.as.SessionId getSessionId()"), new Operation("java.rmi.Remote lookup(java.lang.String)"), new Operation("void releaseLicense(java.lang.String)") };

	/**
	 * Sent with every fallback-path call so the receiving side can check it speaks the same
	 * interface.
	 */
	private static final long interfaceHash = 7891274424129149204L;

	private static final long serialVersionUID = 2;

	/**
	 * Written only by the static initializer and read by every call to choose between the two
	 * invoke styles.
	 */
	private static boolean useNewInvoke;

	private static java.lang.reflect.Method $method_acquireLicense_0;

	private static java.lang.reflect.Method $method_endSession_1;

	private static java.lang.reflect.Method $method_getSessionId_2;

	private static java.lang.reflect.Method $method_lookup_3;

	private static java.lang.reflect.Method $method_releaseLicense_4;

	static {
		try {
			// This probe throws NoSuchMethodException when the reflective invoke is absent. A
			// failed RemoteSession lookup further down lands in the same catch, so either case
			// sends every call down the fallback path.
			java.rmi.server.RemoteRef.class.getMethod("invoke", new java.lang.Class[] { java.rmi.Remote.class, java.lang.reflect.Method.class, java.lang.Object[].class, long.class });
			useNewInvoke = true;
			$method_acquireLicense_0 = no.dravivio.mgt.server.rmi.RemoteSession.class.getMethod("acquireLicense", new java.lang.Class[] { java.lang.String.class });
			$method_endSession_1 = no.dravivio.mgt.server.rmi.RemoteSession.class.getMethod("endSession", new java.lang.Class[] {});
			$method_getSessionId_2 = no.dravivio.mgt.server.rmi.RemoteSession.class.getMethod("getSessionId", new java.lang.Class[] {});
			$method_lookup_3 = no.dravivio.mgt.server.rmi.RemoteSession.class.getMethod("lookup", new java.lang.Class[] { java.lang.String.class });
			$method_releaseLicense_4 = no.dravivio.mgt.server.rmi.RemoteSession.class.getMethod("releaseLicense", new java.lang.Class[] { java.lang.String.class });

		} catch (java.lang.NoSuchMethodException e) {
			useNewInvoke = false;
		}
	}

	public RemoteSessionImpl_Stub() {
		super();
	}

	/**
	 * The given ref carries every call, since each method goes through `ref`.
	 */
	public RemoteSessionImpl_Stub(final java.rmi.server.RemoteRef ref) {
		super(ref);
	}

	public boolean acquireLicense(final java.lang.String $param_String_1) throws java.rmi.RemoteException {
		try {
			if (useNewInvoke) {
				// The reflective path returns the primitive boxed as a Boolean, so it is cast and
				// unboxed here.
				final Object $result = ref.invoke(this, $method_acquireLicense_0, new java.lang.Object[] { $param_String_1 }, -98472063974722052L);
				return ((java.lang.Boolean) $result).booleanValue();
			} else {
				// Index 0 selects the acquireLicense entry of `operations`.
				final java.rmi.server.RemoteCall call = ref.newCall(this, operations, 0, interfaceHash);
				try {
					final java.io.ObjectOutput out = call.getOutputStream();
					out.writeObject($param_String_1);
				} catch (final java.io.IOException e) {
					throw new java.rmi.MarshalException("error marshalling arguments", e);
				}
				// Sends the marshalled call and waits for the reply before the result stream is
				// read.
				ref.invoke(call);
				boolean $result;
				try {
					final java.io.ObjectInput in = call.getInputStream();
					// The argument went out as an object but the reply is read as a raw boolean,
					// so both sides must agree on that encoding.
					$result = in.readBoolean();
				} catch (final java.io.IOException e) {
					throw new java.rmi.UnmarshalException("error unmarshalling return", e);
				} finally {
					// In finally so the call is released even when reading the reply fails.
					ref.done(call);
				}
				return $result;
			}
		} catch (final RuntimeException e) {
			throw e;
		} catch (final java.rmi.RemoteException e) {
			throw e;
		} catch (final Exception e) {
			throw new java.rmi.UnexpectedException("undeclared checked exception", e);
		}
	}

	public void endSession() throws java.rmi.RemoteException {
		try {
			if (useNewInvoke) {
				// Passes null as the argument array because the method takes no parameters.
				ref.invoke(this, $method_endSession_1, null, 2765423912328273793L);
			} else {
				final java.rmi.server.RemoteCall call = ref.newCall(this, operations, 1, interfaceHash);
				ref.invoke(call);
				// No reply is read for a void call, so done follows straight after invoke.
				ref.done(call);
			}
		} catch (final RuntimeException e) {
			throw e;
		} catch (final java.rmi.RemoteException e) {
			throw e;
		} catch (final Exception e) {
			throw new java.rmi.UnexpectedException("undeclared checked exception", e);
		}
	}

	public no.dravivio.common.as.SessionId getSessionId() throws java.rmi.RemoteException {
		try {
			if (useNewInvoke) {
				final Object $result = ref.invoke(this, $method_getSessionId_2, null, 2427956910852512388L);
				return ((no.dravivio.common.as.SessionId) $result);
			} else {
				final java.rmi.server.RemoteCall call = ref.newCall(this, operations, 2, interfaceHash);
				ref.invoke(call);
				no.dravivio.common.as.SessionId $result;
				try {
					final java.io.ObjectInput in = call.getInputStream();
					// A reply class the client cannot load raises ClassNotFoundException, which is
					// reported as an UnmarshalException just like a stream failure.
					$result = ((no.dravivio.common.as.SessionId) in.readObject());
				} catch (final java.io.IOException e) {
					throw new java.rmi.UnmarshalException("error unmarshalling return", e);
				} catch (final java.lang.ClassNotFoundException e) {
					throw new java.rmi.UnmarshalException("error unmarshalling return", e);
				} finally {
					ref.done(call);
				}
				return $result;
			}
		} catch (final RuntimeException e) {
			throw e;
		} catch (final java.rmi.RemoteException e) {
			throw e;
		} catch (final Exception e) {
			throw new java.rmi.UnexpectedException("undeclared checked exception", e);
		}
	}

	public java.rmi.Remote lookup(final java.lang.String $param_String_1) throws java.rmi.RemoteException {
		try {
			if (useNewInvoke) {
				// The reply object is cast to Remote.
				final Object $result = ref.invoke(this, $method_lookup_3, new java.lang.Object[] { $param_String_1 }, -7538657168040752697L);
				return ((java.rmi.Remote) $result);
			} else {
				final java.rmi.server.RemoteCall call = ref.newCall(this, operations, 3, interfaceHash);
				try {
					final java.io.ObjectOutput out = call.getOutputStream();
					out.writeObject($param_String_1);
				} catch (final java.io.IOException e) {
					throw new java.rmi.MarshalException("error marshalling arguments", e);
				}
				ref.invoke(call);
				java.rmi.Remote $result;
				try {
					final java.io.ObjectInput in = call.getInputStream();
					$result = ((java.rmi.Remote) in.readObject());
				} catch (final java.io.IOException e) {
					throw new java.rmi.UnmarshalException("error unmarshalling return", e);
				} catch (final java.lang.ClassNotFoundException e) {
					throw new java.rmi.UnmarshalException("error unmarshalling return", e);
				} finally {
					ref.done(call);
				}
				return $result;
			}
		} catch (final RuntimeException e) {
			throw e;
		} catch (final java.rmi.RemoteException e) {
			throw e;
		} catch (final Exception e) {
			throw new java.rmi.UnexpectedException("undeclared checked exception", e);
		}
	}

	public void releaseLicense(final java.lang.String $param_String_1) throws java.rmi.RemoteException {
		try {
			if (useNewInvoke) {
				// Nothing is returned, so the reflective result is ignored.
				ref.invoke(this, $method_releaseLicense_4, new java.lang.Object[] { $param_String_1 }, -1162823809512550247L);
			} else {
				final java.rmi.server.RemoteCall call = ref.newCall(this, operations, 4, interfaceHash);
				try {
					final java.io.ObjectOutput out = call.getOutputStream();
					out.writeObject($param_String_1);
				} catch (final java.io.IOException e) {
					throw new java.rmi.MarshalException("error marshalling arguments", e);
				}
				ref.invoke(call);
				ref.done(call);
			}
		} catch (final RuntimeException e) {
			throw e;
		} catch (final java.rmi.RemoteException e) {
			throw e;
		} catch (final Exception e) {
			throw new java.rmi.UnexpectedException("undeclared checked exception", e);
		}
	}
}
