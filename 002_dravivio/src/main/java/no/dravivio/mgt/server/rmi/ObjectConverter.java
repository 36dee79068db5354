/*
 * Converts objects for remote use. On send, any object whose class implements a registered
 * interface is replaced by a RemoteObjectWrapper around a RemoteServerImpl. On receipt, a
 * RemoteObjectWrapper is turned into a dynamic proxy. Registration through addClass fills the
 * tables that getInterfaces, convert and isAutoCleanable read, and non-primitive arrays are
 * converted element by element in both directions. Weakly keyed records of what was sent and
 * received let cleanUp release them, and the converter's session id is copied into a per-thread
 * slot while server objects are created or wrappers invoked.
 */
package no.dravivio.mgt.server.rmi;

import java.beans.PropertyChangeListener;
import java.lang.reflect.Array;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

import javax.security.auth.Subject;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.Logger;
import no.dravivio.common.as.CleanableCallback;
import no.dravivio.common.config.ConfigContainer;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.config.ConfigTypeManager;
import no.dravivio.common.db.IPrioritizedCollection;
import no.dravivio.common.db.IResourceModificationListener;
import no.dravivio.common.db.IResourceModificationProvider;
import no.dravivio.common.swdl.FileTransferService;
import no.dravivio.common.user.CallbackObject;
import no.dravivio.common.val.ConstraintRepository;
import no.dravivio.mgt.deploy.Component;
import no.dravivio.mgt.notification.NotificationListener;
import no.dravivio.mgt.server.CommStatusListener;

import org.apache.commons.collections.CollectionUtils;
import org.xmldb.api.base.Collection;
import org.xmldb.api.modules.CollectionManagementService;

/**
 * Handles marshalling and unmarshalling of objects on the client side.
 * Replaces any registered remote interfaces with a proxy based on RemoteObjectWrapper.
 */
public class ObjectConverter implements ICleanUp {
	private static Logger log = Logger.getLogger();	
	/**
	 * Per-thread session id shared by all converters; assertSessionId fills it from this
	 * converter, and RemoteObjectWrapper.invoke sets it for each call and restores the previous
	 * value afterwards.
	 */
	private static ThreadLocal threadSessionId = new ThreadLocal();
	/**
	 * Maps each registered class to the interface list computed for it at registration; that list
	 * is what a new RemoteServerImpl and its wrapper expose.
	 */
	private Map classesToConvert = new HashMap();
	/**
	 * Registered classes ordered by assignableComparator, so getInterfaces meets a subtype before
	 * a registered supertype of it.
	 */
	private Set sortedIntf = new TreeSet(assignableComparator);
	/**
	 * Interfaces whose proxies also implement CleanableCallback, filled from the full interface
	 * list of a class registered with addCleanup.
	 */
	private Set autoCleanableInterfaces = new HashSet();
	/**
	 * Interfaces whose server objects are not cached in remoteObjects, so converting the same
	 * object again creates a new RemoteServerImpl.
	 */
	private Set noStoreInterfaces = new HashSet();
	private CommStatusListener commListener;
	/**
	 * Original object to its RemoteServerImpl, so repeated sends of one object share one server
	 * object; weak keys let an entry go once the original object is no longer strongly reachable.
	 */
	private Map remoteObjects = new WeakHashMap();
	/**
	 * Used as a weak set of wrappers handed out by convert; the values are always null.
	 */
	private Map wrappersSent = new WeakHashMap();
	/**
	 * Received proxy to the wrapper that handles it, kept so cleanUp can reach proxies
	 * implementing CleanableCallback.
	 */
	private Map wrappersReceived = new WeakHashMap();
	/**
	 * Gives 0 for the same class and 1 when o1 is a supertype of o2, so with B extending A,
	 * compare(A, B) is 1 and A sorts after B.
	 */
	static final Comparator assignableComparator = new Comparator() {
		public int compare(Object o1, Object o2) {
			int result = 0;
			
			if (!o1.equals(o2)) // same class == same result...
				result = ((Class) o1).isAssignableFrom((Class) o2) ? 1 : -1;			
			
			return result;
		}			
	};
	private String sessionId;
	
	public String getSessionId() {
		return sessionId;
	}

	/**
	 * Session id bound to the calling thread, or null if none was set on it.
	 */
	public static String getThreadSessionId() {
		return (String) threadSessionId.get();
	}

	public boolean hasSessionId() {
		return sessionId != null;
	}

	/**
	 * @param commListener The CommStatusListener to notify if comm's are failing
	 */
	public ObjectConverter(CommStatusListener commListener) {
		this.commListener = commListener;
		// Default remoting set: AxxIterator is registered with skipStoring and the dynamic data
		// listener with addCleanup; entries given by name are skipped when their classes cannot be
		// loaded.
		addClass(AxxIterator.class, false, true);
		addClass(Iterator.class);
		addClass(NotificationListener.class);
		addClass("no.dravivio.bs.dyndata.DynamicDataListener", true, false);
		addClass(ConfigManager.class);
		addClass(ConfigContainer.class);
		addClass(ConfigTypeManager.class);
		addClass(ConstraintRepository.class);
		addClass(CallbackObject.class);
		addClass(IStatusFeedback.class);
		addClass("no.dravivio.im.common.feedback.IMultiStatusFeedback");
		addClass("no.dravivio.im.common.feedback.IFeedbackListener");
		addClass("no.dravivio.im.common.wfm.WorkflowListener");
		addClass("no.dravivio.im.common.wfm.WFEngine");
		addClass(PropertyChangeListener.class);
		addClass(IResourceModificationListener.class);
		addClass(IResourceModificationProvider.class);
		addClass(IPrioritizedCollection.class);
		addClass(Collection.class);
		addClass(CollectionManagementService.class);
		addClass(Component.class);
		addClass(FileTransferService.class);
	}
	
	public void addClass(String classname) {
		addClass(classname, false, false);
	}
	
	public void addClass(Class cl) {
		addClass(cl, false, false);		
	}
	
	public void addClass(String classname, boolean addCleanup, boolean skipStoring) {
		try {
			// A class that cannot be loaded is reported and left unregistered, so the converter
			// still works without it.
			Class cl = Class.forName(classname);
			addClass(cl, addCleanup, skipStoring);
		} catch (ClassNotFoundException e) {
			// Dont bother. Better for now, because core doesnt know about IM
			e.printStackTrace();
		}
	}
	
	/**
	 * @param cl Interface to (also) remote on
	 */
	public void addClass(Class cl, boolean addCleanup, boolean skipStroring) {		
		// The flags below are applied to every interface in this computed list, not only to cl
		// itself.
		Class[] intf = RemoteServerImpl.getAllInterfaces(new Class[] {cl});
		classesToConvert.put(cl, intf);
		sortedIntf.add(cl);
		if(addCleanup || skipStroring)
		{
			for(int i=0; i<intf.length; i++)
			{
				if(addCleanup)
					autoCleanableInterfaces.add(intf[i]);
				if(skipStroring)
					noStoreInterfaces.add(intf[i]);
			}
		}
	}

	/**
	 * Returns obj unchanged unless it is a non-primitive array holding convertible elements or
	 * implements a registered interface; null gives null.
	 */
	public Object convert(Object obj, Subject subject) throws RemoteException {
		Object result = obj;
		if(obj != null){
			// Support for array of object-instances
			Class clazz = obj.getClass();		
			if (clazz.isArray()) {
				Class compType = clazz.getComponentType();
				if(!compType.isPrimitive()){
					Object[] array = (Object[])obj;
					boolean copied = false;
					// Elements are converted recursively, and a changed element is written into a
					// same-typed copy, never into the caller's array.
					for( int i = 0; i < array.length; i++ ){
						Object object = array[i];
						Object conv = convert(object, subject);
						if(conv != object){
							if(!copied){
								Object[] newArray = (Object[])Array.newInstance(compType,array.length);
								System.arraycopy(array,0,newArray,0,array.length);
								array = newArray;
								result = newArray;
							}
							array[i] = conv;
						}
					}
				}
			}else{
				// Reuses the server object already exported for this instance, if one was stored.
				RemoteServerImpl remote = (RemoteServerImpl) remoteObjects.get(obj);
				Class[] intf = getInterfaces(obj);
				// Only objects of a registered interface get a server object, and the converter's
				// session id is bound to the thread before one is created.
				if(remote == null && intf != null){
					assertSessionId();
					remote = new RemoteServerImpl(result,intf,this,subject);
					boolean skipStore = false;
					// Storing is skipped as soon as any exposed interface is marked no-store.
					for (int i=0; i < intf.length && !skipStore; i++)
						skipStore = noStoreInterfaces.contains(intf[i]); 
					if(!skipStore)
						remoteObjects.put(result, remote); // cleanup needed
				}
				// Every send gets a fresh wrapper, even when the server object is reused, and each
				// is recorded for cleanUp.
				if(remote != null){
					result = new RemoteObjectWrapper(remote,intf,ObjectConverter.this);
					wrappersSent.put(result, null);
				}
			}
		}
		return result;
	}

	/**
	 * Fills the thread's session id from this converter when the thread has none; a different
	 * existing id is kept and only logged.
	 */
	public void assertSessionId(){
		if (hasSessionId()) {
			Object existingId = threadSessionId.get();
			if (existingId == null)
				threadSessionId.set(getSessionId());
			else if(!existingId.equals(getSessionId()))
				log.error("Mismatch between thread session id (" + existingId + ") and ObjectConverter session id (" + getSessionId() + ")");
		}else if(log.isDebugEnabled())
			log.infoWhere("ObjectConverter without session id!!");
	}

	/**
	 * A received wrapper is bound to this converter and replaced by its proxy; non-primitive
	 * arrays are handled element by element into a copy as in convert; anything else is returned
	 * as is.
	 */
	public Object convertUnmarshal(Object obj) {
		if (obj instanceof RemoteObjectWrapper) {
			RemoteObjectWrapper wrapper = (RemoteObjectWrapper) obj;
			wrapper.setObjectConverter(this);
			obj = ((RemoteObjectWrapper) obj).createProxy();
			wrappersReceived.put(obj, wrapper); // FIXME could wrap into weak reference, subscribe to weakrefs in this way for .doCleanup
		} else {
			// Support for array of object-instances
			if (obj != null) {
				Class clazz = obj.getClass();				
				if (clazz.isArray()) {
					Class compType = clazz.getComponentType();
					if(!compType.isPrimitive()){
						Object[] array = (Object[])obj;
						boolean copied = false;
						for( int i = 0; i < array.length; i++ ){
							Object object = array[i];

							Object conv = convertUnmarshal(object);
							if(conv != object){
								if(!copied){
									Object[] newArray = (Object[])Array.newInstance(compType,array.length);
									System.arraycopy(array,0,newArray,0,array.length);
									array = newArray;
									obj = newArray;
								}
								array[i] = conv;
							}
						}
					}
				}				
			}
		}
		return obj;
	}
	
	/**
	 * True when obj implements a registered interface; null gives false.
	 */
	public boolean isDistributed(Object obj) {
		return getInterfaces(obj) != null;
	}

	/**
	 * True when any given interface was registered with addCleanup; an empty array gives false.
	 */
	public boolean isAutoCleanable(Class[] intfs)
	{
		java.util.Collection toCheck = Arrays.asList(intfs);
		java.util.Collection intersection = CollectionUtils.intersection(toCheck, autoCleanableInterfaces);
		return !intersection.isEmpty();
	}
	
	/**
	 * Returns the stored interface list of the first registered class, in sortedIntf order, that
	 * obj's class is assignable to, or null.
	 */
	private Class[] getInterfaces(Object obj) {
		Class[] result = null;
		if (obj != null) {
			Class objClass = obj.getClass();
			for (Iterator intfs = sortedIntf.iterator(); intfs.hasNext();) {
				Class cl = (Class) intfs.next();
				if (cl.isAssignableFrom(objClass)) {
					result = (Class[]) classesToConvert.get(cl);
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Running cleanup -> cleaning up sent wrappers, sent remote objects and received cleanable callbacks
	 */
	public void cleanUp() {
		// Sent wrappers are cleaned first, then exported server objects, then received cleanable
		// proxies.
		log.debug("Running cleanup");
		
		Iterator iter = wrappersSent.keySet().iterator();
		while (iter.hasNext()) {
			RemoteObjectWrapper wrapper = (RemoteObjectWrapper) iter.next();
			wrapper.cleanUp();
		}
		iter = remoteObjects.values().iterator();
		while (iter.hasNext()) {
			RemoteServerImpl impl = (RemoteServerImpl) iter.next();
			impl.cleanUp();
		}
		
		iter = wrappersReceived.keySet().iterator();
		while (iter.hasNext()) {
			Object proxy = iter.next();
			// Calling doCleanup on the proxy goes through RemoteObjectWrapper.invoke, which
			// removes it from its CallbackCleanup if one was set.
			if(proxy instanceof CleanableCallback)
				((CleanableCallback)proxy).doCleanup();
		}
		
		
		// Afterwards getCommStatusListener returns null, so a wrapper whose call fails on the
		// connection rethrows the error instead of notifying a listener.
		commListener = null;
	}

	/**
	 * @return Sent object wrappers
	 */
	public java.util.Collection getObjectWrappers() {
		// Live key view of the weak map, so entries can vanish as wrappers are collected.
		return wrappersSent.keySet();
	}

	/**
	 * @return Sent RemoteServerImpls
	 */
	public java.util.Collection getRemoteObjects() {
		// Live view of the weak map's values, shrinking as original objects are collected.
		return remoteObjects.values();
	}
	
	public CommStatusListener getCommStatusListener() {
		return commListener;
	}

	public void setSessionId(String id) {
		this.sessionId = id;		
	}

	public static void setThreadSessionId(String sessionId) {
		threadSessionId.set(sessionId);
	}	
}
