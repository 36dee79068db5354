package no.dravivio.im.common.neenum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import no.dravivio.common.Logger;
import no.dravivio.common.config.ConfigContainer;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.val.AxxValueConstraint;
import no.dravivio.common.val.ConstraintRepositoryImpl;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.impl.AbstractManagedResource;
import no.dravivio.mgt.notification.AVCNotification;
import no.dravivio.mgt.notification.NeMgtNotification;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationFilter;
import no.dravivio.mgt.notification.OCNotification;
import no.dravivio.mgt.notification.ODNotification;

/**
 * The prime task of this dynamic MBean is to feed the ManagedResource it
 * attaches to with aattribute value constraints. This class will load values
 * automatically as soon as a MeMgt has reached connected state and during
 * runtime. The classes which connect to this MBean are listed in the enum
 * config type (neenums).
 * <p>
 * Classes which want to load parameter values must implement
 * {@linkplain DynamicEnumLoader}. More classes can be registred by adding new
 * items to the neenum config.
 */
public class DynamicEnumManager extends DefaultDynamicMBean {

	/** A logger */
	private Logger log = Logger.getLogger();

	/**
	 * This container is empty at startup, populated by initManager, and used when
	 * queueing updates.
	 */
	private List enumLoaders = new ArrayList();

	/** This is the queue where all update items goes into */
	private List updateQueue = Collections.synchronizedList(new ArrayList());

	/** This lock is used to guarde the update queue */
	private Object updateQueueLock = new Object();

	/** This flag is true if the owning resource removed in delete phase */
	private boolean isFinished = false;

	/** The tread object which handle actual updates */
	private Thread enumUpdater = null;

	/** Update rule 1, initiial */
	static int RULE_INIT = 1;

	/** Update rule 2, notification */
	static int RULE_UPDATE = 2;

	/**
	 * Default contrsructor.
	 * 
	 * @param info
	 *            an MBeanInfo object with at least the classname set
	 */
	public DynamicEnumManager(MBeanInfo info) {
		super(info);
	}

	/** reads registred loaders and populate enumLoader list */
	private void initManager() {
		String eqType = resource.getEquipmentType();
		ConfigManager cm = ConfigManager.Default.lookup();
		ConfigContainer cfgCont = cm.getContainer("neenums", eqType, true);
		// I will run through the config, extract each class-entry,
		// and create new instances with reflection
		for (Iterator all_enums_iter = cfgCont.keySet().iterator(); all_enums_iter
				.hasNext();) {
			try {
				String key = (String) all_enums_iter.next();
				ArrayList params = (ArrayList) cfgCont.get(key);
				//{type0_class1_name, param0_to_type0, type1_class1_name, param1_to_type1, ...}
				//I need to treat this array as a bag of parameters
				//which I embrace in Class and Object arrays
				//which further is passed as parameters to the class
				//stored in params.get(i)
				Class[] signature = new Class[0];
				Object[] arguments = new Object[0];
				if (params.size() > 0) {
					// params alternates type name and argument text, so four entries give a
					// two-argument constructor. An odd count makes get(i + 1) throw, and that
					// loader is skipped.
					signature = new Class[params.size() / 2];
					arguments = new Object[params.size() / 2];
					for (int i = 0; i < params.size(); i = i + 2) {
						String next_sign = (String) params.get(i);
						String next_arg = (String) params.get(i + 1);
						Class sign = Class.forName(next_sign);
						// Each param type needs a public constructor taking one String, which
						// receives the configured arg text.
						Object arg = sign.getConstructor(new Class[] { String.class })
								.newInstance(new Object[] { next_arg });
						signature[i / 2] = sign;
						arguments[i / 2] = arg;
					}
				}
				//now I will try to create an instance of the class "key"
				//which is expected to implement DynamicEnumLoader
				DynamicEnumLoader ec = (DynamicEnumLoader) Class.forName(key)
						.getConstructor(signature).newInstance(arguments);
				if (log.isDebugEnabled())
					log.debug("Registred enum-loader " + ec.getClass().getName() + " ["
							+ resource.getRID() + "]");
				enumLoaders.add(ec);
			} catch (Exception ex) {
				log.error("Unable to initiate DynamicEnumManager for " + resource, ex);
			}
		}
	}

	/**
	 * puts an update entry for each enum->resource into the update queue.
	 */
	private void initEnums() {
		List allUpdates = new ArrayList();
		for (Iterator iter = enumLoaders.iterator(); iter.hasNext();) {
			DynamicEnumLoader loader = (DynamicEnumLoader) iter.next();
			EnumUpdateEntry entry = new EnumUpdateEntry(loader, null, RULE_INIT);
			allUpdates.add(entry);
		}
		// Entries are added before the notify, so a woken thread finds them even though addAll
		// runs outside updateQueueLock.
		updateQueue.addAll(allUpdates);
		synchronized (updateQueueLock) {
			updateQueueLock.notify();
		}
	}

	/**
	 * deploys the enum from the loader to the resource
	 * 
	 * @param items
	 *            the enum to deploy
	 */
	private void deployEnum(AxxValueConstraint items) {
		//deploy the enum to the object where all enums goes
		ConstraintRepositoryImpl rep = resource.getConstraintRepository();
		// Any earlier constraint with the same id is removed from this resource's repository and
		// from the default instance, so the new one replaces it rather than sitting beside it.
		rep.remove(items.getConstraintId());
		ConstraintRepositoryImpl defrep = (ConstraintRepositoryImpl)ConstraintRepositoryImpl.getInstance();
		defrep.remove(items.getConstraintId());
		rep.addConstraint(items);
	}

	/**
	 * @see no.dravivio.mgt.DefaultDynamicMBean#handleNotification(no.dravivio.mgt.notification.Notification,
	 *      java.lang.Object)
	 * 
	 */
	public void handleNotification(Notification notification, Object handback) {
		//if MeMgt has reached connecte state (NeMgt notification), initiate all loaders
		if (notification.getTypeId() == NeMgtNotification.TYPE_ID) {
			// Reaching here with id 22 means the filter matched this resource, so every loader
			// gets a full init.
			initEnums();
			return;
		}
		Object sourceObj = notification.getSource();
		// Notifications whose source is not a MOID queue nothing.
		if (sourceObj instanceof MOID) {
			List allUpdates = new ArrayList();
			MOID source = (MOID) sourceObj;
			for (Iterator iter = enumLoaders.iterator(); iter.hasNext();) {
				DynamicEnumLoader loader = (DynamicEnumLoader) iter.next();
				EnumUpdateEntry entry = new EnumUpdateEntry(loader, source, RULE_UPDATE);
				allUpdates.add(entry);
			}
			updateQueue.addAll(allUpdates);
			synchronized (updateQueueLock) {
				updateQueueLock.notify();
			}
		}
	}

	/**
	 * Passes each notification in the list to handleNotification.
	 */
	public void handleNotifications(List notifications, Object handback) {
		for (Iterator iter = notifications.iterator(); iter.hasNext();)
			handleNotification((Notification) iter.next(), handback);
	}

	/**
	 * The NotificationFilter used when I register myself as listener to my parent
	 * ManagedResources. I will catch notifications that typically I am interested
	 * in.
	 */
	private NotificationFilter updateFilter = new NotificationFilter() {
		// AVC, create and delete notifications pass only when their source MOID has this MBean's
		// resource id; each source is cast to MOID.
		public boolean match(Notification notification) {
			boolean result = false;
			//type ids: 2 = AVC, 0 = object created, 1 = object deleted, 22 = NeMgt
			if (notification.getTypeId() == AVCNotification.TYPE_ID) {
				AVCNotification avcNotif = (AVCNotification) notification;
				RID rid = ((MOID) avcNotif.getSource()).getResourceId();
				if (rid.equals(getId().getResourceId())) {
					result = true;
				}
			} else if (notification.getTypeId() == OCNotification.TYPE_ID) {
				OCNotification ocNotif = (OCNotification) notification;
				RID rid = ((MOID) ocNotif.getSource()).getResourceId();
				if (rid.equals(getId().getResourceId())) {
					//the object owning this dynamic mbean is created
					result = true;
				}
			} else if (notification.getTypeId() == ODNotification.TYPE_ID) {
				ODNotification odNotif = (ODNotification) notification;
				RID rid = ((MOID) odNotif.getSource()).getResourceId();
				if (rid.equals(getId().getResourceId())) {
					//the object owning this dynamic mbean is deleted
					result = true;
				}
			} else if (notification.getTypeId() == NeMgtNotification.TYPE_ID) {
				NeMgtNotification nemgt = (NeMgtNotification) notification;
				// Only NeMgt notifications of this kind with a non-null ME MOID matching this
				// resource pass.
				if (nemgt.getMgtNotifType() == 2) {
					if (nemgt.getMeMoid() != null) {
						RID rid = nemgt.getMeMoid().getResourceId();
						if (rid.equals(getId().getResourceId())) result = true;
					}
				}

			}
			return result;
		}
	};

	/**
	 * Registers myself as listener of all notifications caused on my parent
	 * MangedResource.
	 */
	public void onCreate() {
		super.onCreate();
		initManager();
		context.getNotificationHandler().addNotificationListener(this, updateFilter,
				null);
		String thread_name = "EnumUpdateThread:" + this.resource.getRID();
		ThreadGroup tg = null;
		if (context.getResource() instanceof AbstractManagedResource) {
			tg = ((AbstractManagedResource) context.getResource()).getThreadGroup();
		}
		// A null group puts the thread in the creating thread's group.
		this.enumUpdater = new Thread(tg, new EnumUpdateThread(), thread_name);
		this.enumUpdater.start();
		// Queued after the thread starts. If not yet connected, the thread holds the entries and
		// sleeps until it is.
		initEnums();
	}

	/**
	 * remove myself as a listener from everywhere. Triggers the enumUpdater
	 * thread to exit.
	 */
	public void onDelete() {
		// Set before the notify so the woken thread ends its loop rather than waiting again.
		this.isFinished = true;
		synchronized (updateQueueLock) {
			updateQueueLock.notify();
		}
		super.onDelete();
		context.getNotificationHandler().removeNotificationListener(this);
	}

	/**
	 * This class hold the DynamicEnumLoader to update and any MOID ref of a
	 * notification ref.
	 * 
	 */
	class EnumUpdateEntry {
		/**
		 * alarmedMOID is null for init entries and only read for update entries.
		 */
		private DynamicEnumLoader loader;

		private MOID alarmedMOID;

		private int rule;

		public EnumUpdateEntry(DynamicEnumLoader loader, MOID alarmed, int updateRule) {
			this.loader = loader;
			this.alarmedMOID = alarmed;
			this.rule = updateRule;
		}

	}

	/**
	 * This runnable is responsible for updating all enums. This runnable is
	 * optimized so it takes all updated items, keeps one update per loader class
	 * (first-wins) and deploys just that.
	 */
	class EnumUpdateThread implements Runnable {

		/**
		 * 1000 is only the starting capacity.
		 */
		List processQueue = new ArrayList(1000);

		String myId = "EnumUpdateThread:" + resource.getRID();

		public void run() {
			while (!isFinished) {
				try {
					//wait for notification
					synchronized (updateQueueLock) {
						if (updateQueue.size() == 0) {
							if (log.isDebugEnabled()) log.debug(myId + " going into wait");
							updateQueueLock.wait();
						}
						//then run through the queue
						synchronized (updateQueue) {
							// While disconnected, entries stay queued and the thread sleeps one
							// second holding both locks, so notifiers block on updateQueueLock
							// meanwhile. The entries are retried once connected.
							if (resource.isConnected() && !updateQueue.isEmpty()) {
								for (Iterator iter = updateQueue.iterator(); iter.hasNext();) {
									Object o = iter.next();
									if (o != null) {
										processQueue.add(o);
									}
								}
								// Copying and clearing happen under the synchronized list's own
								// lock, so an addAll from a notification cannot land between the
								// copy and the clear and be lost.
								updateQueue.clear();
							} else {
								//If the MgtAgent is not connected, all enums will fail
								//coz no values will ever arrive. So I wait...
								try {
									Thread.sleep(1000);
								} catch (InterruptedException ie) {
								}
							}
						}
					}
				} catch (Exception ex) {
					log.warn("EnumUpdateThread. Failed to empty queue ["
							+ resource + "]", ex);
				}
				if (log.isDebugEnabled()) log.debug(myId + " out of wait");
				//grab backlog
				if (!isFinished) {
					try {
						if (log.isDebugEnabled())
							log.debug(myId + " " + processQueue.size() + " updates detected....");
						//and update
						HashMap updates = new HashMap();
						long startTime = System.currentTimeMillis();
						int initCount = 0;
						for (Iterator queueIter = processQueue.iterator(); queueIter
								.hasNext();) {
							EnumUpdateEntry next_entry = (EnumUpdateEntry) queueIter.next();
							if (!isFinished && next_entry != null) {
								if (log.isDebugEnabled()) log.debug("Next loader to run: '"
										+ next_entry.loader.getClass().getName() + "'");
								// Init entries are all deployed, one by one. Update entries are
								// merged by loader class name, first wins, so two loaders of the
								// same class only run the first.
								if (next_entry.rule == RULE_INIT) {
									initCount++;
									//initialize
									try {
										// An init entry found disconnected here is dropped, not
										// requeued.
										if (resource.isConnected()) {
											AxxValueConstraint[] items = next_entry.loader
													.getConstraint(resource);
											for (int i = 0; i < items.length; i++) {
												deployEnum(items[i]);
											}
										}
									} catch (Exception ex) {
										// One failing loader does not stop the rest of the batch.
										log.warn("Init of loader " + next_entry + " failed", ex);
									}
								} else if (next_entry.rule == RULE_UPDATE) {
									//add enum to update map if needed
									if (next_entry.loader
											.updateNeeded(next_entry.alarmedMOID)) {
										//unless the loader name is already here
										if (!updates
												.containsKey(next_entry.loader.getClass().getName())) {
											//then fill loader name and class
											updates.put(next_entry.loader.getClass().getName(),
													next_entry.loader);
										}
									}
								}
							}
						}
						long queueDoneTime = System.currentTimeMillis();
						if (log.isDebugEnabled()) log.debug("Updates handled in " + (queueDoneTime - startTime)
								+ "ms (" + initCount + " inits)");
						int updateCount = updates.size();
						// Merged update loaders run after every init entry in the batch has been
						// handled.
						for (Iterator queueIter = updates.values().iterator(); queueIter
								.hasNext();) {
							DynamicEnumLoader loader = (DynamicEnumLoader) queueIter.next();
							if (resource.isConnected()) {
								AxxValueConstraint[] items = loader.getConstraint(resource);
								for (int i = 0; i < items.length; i++) {
									deployEnum(items[i]);
								}
							}
						}
						long endTime = System.currentTimeMillis();
						if (log.isDebugEnabled()) log.debug(updateCount + " updated in " + (endTime - queueDoneTime) + "ms");
					} catch (Exception ex) {
						log.warn("EnumUpdateThread. Failed to empty update enums. ["
								+ resource + "]", ex);
					}
				}
				// Cleared every pass, even after an exception, so entries are never processed
				// twice.
				processQueue.clear();
			}
			if (log.isDebugEnabled()) log.debug(myId + " ending...");
		}

	}

}
