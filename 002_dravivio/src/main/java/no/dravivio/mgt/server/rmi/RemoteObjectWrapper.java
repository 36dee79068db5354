/*
 * Acts as the proxy handler for a remote object: createProxy builds a proxy over the wrapper's
 * interface list, and invoke answers Object and CleanableCallback methods locally and forwards
 * every other call through the RemoteServer. Arguments are converted with the attached
 * ObjectConverter before sending, and returned wrappers become proxies bound to the same
 * converter. Connection failures end the wrapper: if the converter still has a CommStatusListener,
 * the wrapper is deactivated and the listener told; otherwise the error is rethrown. The
 * converter, proxy, cached hash and cleanup are transient, so the converter must be set again
 * after deserialization, as ObjectConverter.convertUnmarshal does.
 */
package no.dravivio.mgt.server.rmi;

import java.io.EOFException;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.SocketException;
import java.rmi.ConnectException;
import java.rmi.ConnectIOException;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;
import java.rmi.server.RemoteRef;

import no.dravivio.common.ICleanUp;
import no.dravivio.common.Logger;
import no.dravivio.common.as.CallbackCleanup;
import no.dravivio.common.as.CleanableCallback;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.mgt.server.CommStatusListener;

/**
 * InvocationHandler for remote objects. Wraps a RemoteServer and forwards method invocations to it.
 */
public class RemoteObjectWrapper implements Serializable, InvocationHandler, ICleanUp{
	static final long serialVersionUID = -708127973840755112L;
	private static Logger log = Logger.getLogger();
	private final RemoteServer remote;
	private final Class[] intf;
	/**
	 * While false, invoke does nothing and returns null; createProxy sets it, and a handled
	 * connection failure or cleanUp clears it.
	 */
	private boolean active = false;
	/**
	 * Cached remote hash code; 0 means not yet fetched, so a remote hash of 0 is fetched again on
	 * each call.
	 */
	private transient int remoteHashCode = 0;
	private transient ObjectConverter objConv;
	private transient Object proxy = null;
	private transient CallbackCleanup callbackCleanup;

	public RemoteObjectWrapper(RemoteServer remote, Class[] intf, ObjectConverter objConv){
		this.remote = remote;
		// Auto-cleanable interfaces make the proxy also implement CleanableCallback; for two
		// interfaces the new list has three, with CleanableCallback last.
		if(objConv.isAutoCleanable(intf)){
			Class[] newIntf = new Class[intf.length + 1];
			System.arraycopy(intf,0,newIntf,0,intf.length);
			newIntf[intf.length] = CleanableCallback.class;
			intf = newIntf;
		}
		this.intf = intf;
		this.objConv = objConv;
	}

	public Class[] getInterfaces() {
		return intf;
	}
	
	final void setObjectConverter(ObjectConverter objConv){
		this.objConv = objConv;
	}
	
	private RemoteServer getRemoteServer(){
		return remote;
	}

	/**
	 * Builds the proxy once and returns the same instance afterwards; this is also what activates
	 * the wrapper.
	 */
	public Object createProxy(){
		if(proxy == null){
			active = true;
			proxy = Proxy.newProxyInstance(getClass().getClassLoader(),intf,this);
		}
		return proxy;
	}
	
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		Object result = null;
		if(active){
			// The converter's session id is bound to the thread for this call, and the caller's id
			// is restored afterwards even when an exception escapes.
			String originalThreadSessionId = ObjectConverter.getThreadSessionId();
			try {
				ObjectConverter.setThreadSessionId(objConv.getSessionId());
				Exception terminatingException = null;
				try {
					String name = method.getName();
					if (method.getDeclaringClass().equals(Object.class))
						result = handleObjectInvokation(proxy, method, args, name);
					else if (method.getDeclaringClass().equals(CleanableCallback.class))
						handleCleanupInvokation(proxy, args, name);
					else {
						if (remote == null)
							throw new IllegalStateException("Not initialized");
						// Arguments are converted in place in the proxy's args array before the
						// call.
						convertArguments(method, args);
						Class[] sig = method.getParameterTypes();
						// An UndeclaredThrowableException is replaced by its cause, so the caller
						// sees the server's exception.
						try {
							result = remote.invoke(name, args, sig, null);
						} catch (UndeclaredThrowableException ute) {
							// Unwrap the exception thrown on the server side
							throw ute.getCause();
						}						
						// A remote object returned by value arrives as a wrapper and is turned
						// into a proxy bound to this converter.
						if(result instanceof RemoteObjectWrapper) {
							RemoteObjectWrapper wrapper = (RemoteObjectWrapper) result;
							wrapper.setObjectConverter(objConv);
							if(log.isDebugEnabled())
								log.debug("Creating proxy for result on " + name);
							result = wrapper.createProxy();
						}
					}
				} catch (ConnectException ce) {
					// Connection-level failures are not thrown here; the finally block decides
					// whether they end the session.
					terminatingException = ce;
				} catch (ConnectIOException cioe) {
					terminatingException = cioe;
				} catch (EOFException eofe){
					terminatingException = eofe;
				} catch (SocketException se) {
					terminatingException = se;
				} catch (RemoteException re) {
					// A RemoteException without a cause is rethrown as is; otherwise one nested
					// RemoteException layer is unwrapped and the cause rethrown with the local
					// stack appended, except a NullPointerException raised inside
					// TCPConnection.getOutputStream, which counts as a connection failure.
					Throwable cause = re.getCause();
					if (cause == null)
						throw re;
					if((cause instanceof RemoteException) && (cause.getCause() != null))
						cause = cause.getCause();
					if(cause instanceof NullPointerException){
						boolean isTcpError = isTcpError(cause);
						if(!isTcpError){
							appendCurrentStackTrace(cause, re);
							throw cause;
						}
						terminatingException = (Exception) cause;
					} else {
						appendCurrentStackTrace(cause, re);
						throw cause;
					}
				} catch (NullPointerException npe){
					boolean isTcpError = isTcpError(npe);
					if(!isTcpError)
						throw npe;
					terminatingException = npe;
				} finally {
					// When the failure is handled by deactivating the wrapper, nothing is thrown
					// and the call returns null.
					if (terminatingException != null)
						handleTerminatingException(terminatingException);
				}
			} finally {
				ObjectConverter.setThreadSessionId(originalThreadSessionId);
			}
		}
		return result;
	}

	/**
	 * Needs both a listener and an active wrapper; otherwise the exception is logged at debug
	 * level and rethrown to the caller.
	 */
	private void handleTerminatingException(Exception terminatingException) throws Exception {
		CommStatusListener listener = objConv.getCommStatusListener();
		if(listener != null && active){
			String intfs = "";
			for (int i=0; i < intf.length; i++) {
				if(i>0)
					intfs += ", ";
				Class cl = intf[i];
				intfs+= cl.getName();
			}
			log.warn("Failed invoking client " + listener.getId() + "[" + intfs + "]" + ", terminating session" , terminatingException);
			active = false;
			listener.commFailed(terminatingException);
		}else{
			log.debug("Remote invokation failed", terminatingException);
			throw terminatingException;
		}
	}

	/**
	 * Recognises a failure by a TCPConnection.getOutputStream frame from sun.rmi.transport.tcp
	 * anywhere in its stack trace.
	 */
	private boolean isTcpError(Throwable cause) {
		StackTraceElement[] trace = cause.getStackTrace();
		boolean isTcpError = false;
		for (int i=0; i<trace.length && !isTcpError; i++)
			isTcpError = trace[i].getMethodName().equals("getOutputStream") && trace[i].getClassName().equals("sun.rmi.transport.tcp.TCPConnection");
		return isTcpError;
	}

	/**
	 * The cause's frames come first, then the local ones: a cause with 5 frames and a local
	 * exception with 8 give 13 frames.
	 */
	private void appendCurrentStackTrace(Throwable cause, Throwable localException) {
		StackTraceElement[] causeTrace = cause.getStackTrace();
		StackTraceElement[] localTrace = localException.getStackTrace();
		StackTraceElement[] newTrace = new StackTraceElement[causeTrace.length + localTrace.length];
		System.arraycopy(causeTrace, 0, newTrace, 0, causeTrace.length);
		System.arraycopy(localTrace, 0, newTrace, causeTrace.length, localTrace.length);
		cause.setStackTrace(newTrace);
	}
	
	/**
	 * An argument that is neither Serializable nor of a registered interface is logged but still
	 * sent; every argument passes through convert with no Subject.
	 */
	private void convertArguments(Method method, Object[] args) throws RemoteException {
		if(args != null) {
			for( int i = 0; i < args.length; i++){
			   if(args[i] != null){
				   if(!(args[i] instanceof Serializable)){
					   if(!objConv.isDistributed(args[i])){
						   log.fatal(args[i].getClass().getName() + " is not serializable, but passed as parameter in " + method.getDeclaringClass().getName() + "." + method.getName());
					   }
				   }
			   }
		       args[i] = objConv.convert(args[i],null);
			}
		}		
	}

	/**
	 * equals, hashCode and toString are answered from the remote reference, so two proxies for the
	 * same remote object compare equal; other Object methods run on this wrapper. The remote must
	 * be a RemoteObject for the cast to succeed.
	 */
	private Object handleObjectInvokation(Object proxy, Method method, Object[] args, String name) throws IllegalAccessException, InvocationTargetException
	{
		Object result;
		RemoteRef thisRef =  ((RemoteObject)remote).getRef();
		if("equals".equals(name)){
			if(args[0] == proxy)
				result = Boolean.TRUE;
			else{
				result = proxyEquals(args,thisRef);
			}
		}else if("hashCode".equals(name)){
			result = proxyHashCode(thisRef);
		}else if("toString".equals(name))
			result = thisRef.remoteToString();
		else 
			result = method.invoke(this,args);

		return result;
	}

	/**
	 * setCleanup stores the CallbackCleanup, doCleanup removes this proxy from it when one was
	 * set, and any other CleanableCallback method throws.
	 */
	private void handleCleanupInvokation(Object proxy, Object[] args, String name)
	{
		if("doCleanup".equals(name))
		{
			if(callbackCleanup != null && proxy != null)
			{
				if(proxy instanceof CleanableCallback)
				{
					callbackCleanup.removeCallback((CleanableCallback) proxy);
				}
				else
				{
					log.warn("doCleanup invoked, but proxy is not cleanable");
				}
			}
		}
		else if("setCleanup".equals(name))
		{
			callbackCleanup = (CallbackCleanup)args[0];
		}
		else
		{
			throw new EnvironmentException("Unknown method from CleanableCallback invoked: " + name);
		}
	}

	private Integer proxyHashCode(RemoteRef thisRef)
	{
		if(remoteHashCode == 0){
			try {
				remoteHashCode = thisRef.remoteHashCode();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return new Integer(remoteHashCode);
	}

	
	/**
	 * False for null, for non-proxies and for proxies with another kind of handler; two
	 * wrapper-backed proxies are equal when their remote references are.
	 */
	private Boolean proxyEquals(Object[] args, RemoteRef thisRef) {
		Boolean result = Boolean.FALSE;
		Object arg = args[0];
		if(arg == null){
			log.debug("proxyEquals invoked with null param", new IllegalArgumentException("Null").fillInStackTrace());
		}
		else if (Proxy.isProxyClass(arg.getClass())) {
			InvocationHandler handler = Proxy.getInvocationHandler(arg);
			if(handler instanceof RemoteObjectWrapper) {
				RemoteObject otherRemote = (RemoteObject) ((RemoteObjectWrapper)handler).getRemoteServer();
				RemoteRef otherRef = otherRemote.getRef();
				result =  thisRef.remoteEquals(otherRef);
			}
		}
		return result;
	}

	/**
	 * doCleanup goes back through invoke, which acts only while active, so it must run before the
	 * wrapper is deactivated.
	 */
	public void cleanUp() {
		if(proxy != null && proxy instanceof CleanableCallback) {
			try {
				((CleanableCallback)proxy).doCleanup();
			} catch (Exception e) {
				log.warn("Failed doing auto-cleanup on " + proxy);
			}
		}

		if(active)
			active = false;
	}
}
