/*
 * Publishes an RMI session factory in a registry this service creates, keeps live client sessions
 * in a map keyed by SessionId, and mirrors each session as a management object. init reads the
 * registry port; startup creates the registry, binds the factory, looks up the management,
 * relation and notification services, and then deletes every Session MBean found under DBResource
 * along with relations that reference the Sessions object as parent. add and remove use the
 * services set in startup, so they depend on it having run. Both send a SessionNotification (1 on
 * add, 0 on remove) and create or delete the Session MBean under the sessions lock, and shutdown
 * unbinds the factory and ends every session.
 */
package no.dravivio.mgt.server;

import java.rmi.AlreadyBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import no.dravivio.common.Logger;
import no.dravivio.common.as.DefaultBaseService;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.as.Session;
import no.dravivio.common.as.SessionId;
import no.dravivio.common.user.CallbackObject;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.NotificationHandler;
import no.dravivio.mgt.notification.SequenceNumberGenerator;
import no.dravivio.mgt.notification.SessionNotification;
import no.dravivio.mgt.relation.RelationNotFoundException;
import no.dravivio.mgt.relation.RelationService;
import no.dravivio.mgt.server.rmi.RemoteSessionFactoryImpl;
import no.dravivio.mgt.server.rmi.RemoteSessionImpl;

public class ClientMgtService extends DefaultBaseService implements IClientMgtService {

	/**
	 * The registry name under which the factory is bound in startup and unbound in shutdown.
	 */
	public static String sessionFactoryName = "SessionFactory";
	private static final Logger log = Logger.getLogger();
	private ServiceLocator slocator;
	/**
	 * 1099 is the standard RMI registry port; it stays in effect when the property cannot be
	 * parsed.
	 */
	private int port = 1099;
	private Registry registry;
	private RemoteSessionFactoryImpl impl;
	private ManagementServer mgt;
	private RelationService rel;
	private NotificationHandler notHandler;

	/**
	 * SessionId to Session; every access synchronizes on this map.
	 */
	private Map sessions = new HashMap();

	public void init(Properties properties) {
		super.init(properties);
		slocator = ServiceLocator.getInstance();

		try {
			// An unparsable value such as "abc" throws NumberFormatException, which is ignored, so
			// the port keeps its earlier value of 1099.
			port = Integer.parseInt(properties.getProperty("RMIRegistry.port", "1099"));
		} catch (NumberFormatException nfe) {
		}
	}
	public void startup() {
		super.startup();

		String name = sessionFactoryName;

		try {
			// The registry is created inside this JVM; if that fails nothing can be bound, and the
			// process exits with status 1.
			registry = LocateRegistry.createRegistry(port);
		} catch (RemoteException e) {
			final String msg = "Failed creating RMI registry on port " + port;
			log.error(msg, e);
			String line = "------------------------------------------";
			System.err.println(line);
			System.err.println(msg);
			System.err.println("Terminating server");
			System.err.println(line);
			System.exit(1);
		}
		log.info("Created RMI registry on port " + port);

		try {
			impl = new RemoteSessionFactoryImpl(this);
			// bind throws AlreadyBoundException when the name is taken, which leads to rebind
			// replacing the old entry. A RemoteException from the factory constructor or from bind
			// is only logged.
			registry.bind(name, impl);
		} catch (AlreadyBoundException e) {
			log.warn("Already bound SessionFactory - Rebinding", e);
			try {
				registry.rebind(name, impl);
			} catch (Exception e2) {
				log.warn("Failed rebinding SessionFactory", e2);
			}
		} catch (RemoteException e) {
			log.warn("Failed creating SessionFactory", e);
		}
		mgt = (ManagementServer) ServiceLocator.getInstance().lookup("ManagementServer", true);
		rel = (RelationService) ServiceLocator.getInstance().lookup("RelationService", true);
		notHandler = (NotificationHandler) ServiceLocator.getInstance().lookup("NotificationHandler", true);

		//	 Clean up "dead" sessions
		MOID sessionQ = new MOID("no.dravivio.coreim.usermgt.Session", null, new RID("DBResource"));
		// Every MOID this query returns is deleted.
		MOIDList query = mgt.queryMBeans(sessionQ);
		Iterator iter = query.iterator();
		while (iter.hasNext()) {
			MOID moid = (MOID) iter.next();
			mgt.delete(moid);
		}

		//	 Clean up relations for "Sessions"
		try {
			// find returns null when no Sessions object exists, and the relation cleanup is then
			// skipped.
			MOID sessions = find(new MOID("no.dravivio.coreim.usermgt.Sessions", null, new RID("DBResource")));
			if(sessions!=null){
			Map rels = rel.findReferencingRelations(sessions, null, "parent");
			rel.removeRelation(rels);
			}
		} catch (RelationNotFoundException e1) {
			log.warn("Failed cleaning relations ",e1);
		}
	}

	public void setPinger(CallbackObject cb, SessionId sessionId) {
		log.info("setPinger:" + sessionId);
		// Unknown session ids are ignored; the session is cast to RemoteSessionImpl.
		RemoteSessionImpl session = (RemoteSessionImpl) getSession(sessionId);
		if (session != null) {
			session.addPinger(cb);
		}
	}
	public ServiceLocator getServiceLocator() {
		return slocator;
	}

	public Session getSession(SessionId id) {
		synchronized (sessions) {
			return (Session) sessions.get(id);
		}
	}

	public void add(Session session) {
		// Rejected with IllegalStateException when the base service reports it is not ready.
		if (!isReady()) {
			throw new IllegalStateException("Adding session when not ready");
		}
		synchronized (sessions) {
			SessionId sessionId = session.getId();
			sessions.put(sessionId, session);
			String sid = sessionId.getId();

			//	 Push notification
			long seq = SequenceNumberGenerator.getInstance().getSequnceNumber();
			// The notification goes out before the MBean is created, so it is sent even if
			// creation fails below.
			SessionNotification notif = new SessionNotification(1, sessionId, session.getClientName(), seq);
			notHandler.handleNotification(notif, null);

			// The parent Sessions object is looked up by name on each add; without it the session
			// is created with no relation.
			MOID parentMoid = find(new MOID("no.dravivio.coreim.usermgt.Sessions", "Sessions", null));

			MOID sessionMoid = new MOID("no.dravivio.coreim.usermgt.Session", sid, null);
			try {
				// The MOID returned by create replaces the query-form one for the relation and the
				// log.
				sessionMoid = mgt.create(sessionMoid, null, null);
				if (parentMoid != null) {
					// The relation is named by the session id string.
					rel.createRelation(sid, "AXXRelation", "parent", parentMoid, "child", sessionMoid);
				}
				log.info("Added session " + sessionId);
			} catch (Exception e) {
				// The session stays in the map and the notification has already been sent even
				// when this fails.
				log.warn("Failed creating Session MBean " + sessionMoid, e);
			}
		}
	}

	public void remove(SessionId sessionId) {
		synchronized (sessions) {
			// Returns null for an id not in the map, which leads only to the warning below.
			Session session = (Session) sessions.remove(sessionId);
			if (session != null) {
				log.info("Removing session " + sessionId);

				long seq = SequenceNumberGenerator.getInstance().getSequnceNumber();
				SessionNotification notif = new SessionNotification(0, sessionId, session.getClientName(), seq);
				notHandler.handleNotification(notif, null);
				// Cleanup runs after the removal notification and before the MBean is deleted.
				session.cleanup();

				String sid = sessionId.getId();
				// The session MBean is found by its id string, the same name used when add created
				// it.
				MOID query = new MOID("no.dravivio.coreim.usermgt.Session", sid, null);
				MOID sessionMoid = find(query);
				if (sessionMoid != null) {
					mgt.delete(sessionMoid);
				} else {
					log.warn("Unable to find session MBean " + query + "; already deleted?");
				}
			} else {
				log.warn("Remove: No such session exists - " + sessionId);
			}
		}
	}

	/**
	 * Locks this object; the sessions map that add and remove lock is held only while it is copied.
	 */
	public synchronized void shutdown() {
		super.shutdown();

		try {
			// A failure here is logged, and the sessions are still ended below.
			registry.unbind(sessionFactoryName);
			UnicastRemoteObject.unexportObject(impl, true);
		} catch (Exception e) {
			log.warn("Failed unbinding session factory");
		}
		Collection sess;
		synchronized (sessions) {
			// Sessions are ended from this copy, outside the map lock, so the map may change while
			// they end.
			sess = new ArrayList(sessions.values());
		}
		Iterator iter = sess.iterator();
		while (iter.hasNext()) {
			// Each stored session is cast to RemoteSessionImpl; any other Session type throws
			// ClassCastException here.
			RemoteSessionImpl impl = (RemoteSessionImpl) iter.next();
			impl.endSession(true, "Server Shutdown");
		}
	}

	//	 Retrieve real MOID from management
	private MOID find(MOID moid) {
		// Returns the first MOID matching the query, or null when there is none.
		MOIDList query = mgt.queryMBeans(moid);
		if (!query.isEmpty()) {
			moid = query.getMOID(0);
		} else {
			moid = null;
		}
		return moid;

	}
}
