/*
 * Schedules attribute polling in a Quartz scheduler and reacts to attribute value change
 * notifications. addSubscription splits a subscription by interval into one repeating job per
 * interval. Each job uses the subscription id as job name and the interval as job group, and has a
 * PollListenerWrapper for the caller's PollListener attached to it. listenerRegistry records every
 * wrapper per PollListener and interval, so removeSubscription can unschedule all jobs of a
 * listener and handleNotification can walk all scheduled jobs. startup must run before the other
 * methods, since it creates the registry and the scheduler that the synchronized methods share.
 */
package no.dravivio.mgt.poll;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import no.dravivio.common.Logger;
import no.dravivio.common.as.DefaultBaseService;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.msg.ServiceException;
import no.dravivio.mgt.notification.AVCNotification;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationHandler;
import no.dravivio.mgt.notification.NotificationListener;
import no.dravivio.mgt.notification.filter.TypeFilter;

import org.quartz.Scheduler;
import org.quartz.SchedulerFactory;
import org.quartz.SchedulerListener;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Attribute polling service. Each subscription is scheduled as one Quartz job
 * per poll interval, and received AVC notifications are matched against the
 * scheduled jobs so that changed values are reported without waiting for the
 * next poll.
 */

public class AttributePollServiceImpl extends DefaultBaseService implements AttributePollService, NotificationListener {
	public static Logger log = Logger.getLogger();

	private NotificationHandler notHdl = null;

	private SchedulerFactory schedFact;

	private Scheduler sched;

	/**
	 * Maps each PollListener to a map from interval string to the list of PollListenerWrappers
	 * added at that interval; it is null until startup creates it.
	 */
	private Map listenerRegistry;

	/**
	 * Add a subscription as one PollSubscriptionDetail.
	 * The subscription is split up into multiple PollListenerWrappers according to interval,
	 * and scheduled in the Quartz Scheduler.
	 * 
	 * @param subscriptionDetails
	 * @param listenerForNewSubscription
	 */
	public synchronized void addSubscription(PollSubscriptionDetails subscriptionDetails,
			PollListener listenerForNewSubscription) {
		if (subscriptionDetails == null) {
			throw new IllegalArgumentException("Subscription can not be null");
		}

		if (listenerForNewSubscription == null) {
			throw new IllegalArgumentException("PollListener can not be null");
		}

		// Keys are interval strings in milliseconds, and each key becomes its own job; entries
		// under "5000" and "60000" for id "s1" give jobs s1/5000 and s1/60000.
		LinkedHashMap pollEntryMapForNewSubscription = subscriptionDetails.getAllEntries();
		Set key = pollEntryMapForNewSubscription.keySet();
		Iterator intervalIterator = key.iterator();
		while (intervalIterator.hasNext()) {
			String interval = (String) intervalIterator.next();
			ArrayList pollEntryListForNewSubscription = (ArrayList) pollEntryMapForNewSubscription.get(interval);
			try {				
				// The job detail carries only this interval's entries and runs PollSubscription as
				// its job class.
				PollSubscriptionDetails newJobDetail  = new PollSubscriptionDetails(subscriptionDetails.getId(), interval, 
						                                                   pollEntryListForNewSubscription, PollSubscription.class );
				// The trigger starts now, has no end time and repeats every Long.valueOf(interval)
				// ms. A non-numeric interval throws here, before the registry is touched, so
				// through the catch below only that interval is skipped.
				Trigger newTrigger = new SimpleTrigger(subscriptionDetails.getId(), interval, new Date(), null,
						SimpleTrigger.REPEAT_INDEFINITELY, Long.valueOf(interval));
				/* wrap the listener by a JobListener */
				PollListenerWrapper listenerWrapperForNewSubscription = new PollListenerWrapper(listenerForNewSubscription);
				// The wrapper takes the subscription id as its name, the same name the job links
				// to below.
				listenerWrapperForNewSubscription.SetName(subscriptionDetails.getId());
				/* check if we have a listener on the same interval in the listener registry */
				Map existingOverlappingListenersMap = (Map) listenerRegistry.get(listenerForNewSubscription);
				if (existingOverlappingListenersMap == null) {
					existingOverlappingListenersMap = new HashMap();
					listenerRegistry.put(listenerForNewSubscription, existingOverlappingListenersMap);
				}

				ArrayList listenersForSpecificIntervalList = (ArrayList) existingOverlappingListenersMap.get(interval);
				if (listenersForSpecificIntervalList == null) {
					listenersForSpecificIntervalList = new ArrayList();
				}

				listenersForSpecificIntervalList.add(listenerWrapperForNewSubscription);
				existingOverlappingListenersMap.put(interval, listenersForSpecificIntervalList);

				// The job refers to its listener only by name, so the wrapper must also be
				// registered with the scheduler under that name for Quartz to call it after each
				// run.
				newJobDetail.addJobListener(listenerWrapperForNewSubscription.getName());
				sched.addJobListener(listenerWrapperForNewSubscription);
				sched.scheduleJob(newJobDetail, newTrigger);
				log.debug("Added job " + subscriptionDetails.getId());
			} catch (Throwable t) {
				// Failures are logged per interval and the loop goes on; if scheduleJob itself
				// fails, the wrapper added above stays in the registry and in the scheduler.
				String msg = "Could not add the polling job to the scheduler";
				log.error(new ServiceException(msg, t), t);
			}
		}
	}

	/**
	 * Remove the subscription that is connected a certain PollListener.
	 * A PollListener can have multiple scheduled jobs (at different intervals).
	 * @param listener
	 */
	public synchronized void removeSubscription(PollListener listener) {
		log.debug("Trying to remove job/listener: " + listener);
		Map listenerMap = (Map) listenerRegistry.get(listener);
		if (listenerMap!=null) {
			Set keys = listenerMap.keySet();
			try {
				Iterator iter = keys.iterator();
				while (iter.hasNext()) {
					String interval = (String) iter.next();
					ArrayList listenerForSpecificInterval = (ArrayList)listenerMap.get(interval);
					Iterator listenerIterator = listenerForSpecificInterval.iterator();
					while (listenerIterator.hasNext()) {                
						PollListenerWrapper pollListenerWrapper = (PollListenerWrapper)listenerIterator.next();
						String id = pollListenerWrapper.getName();
						// The job detail is fetched before deleteJob so that its job listener
						// names can still be read afterwards.
						PollSubscriptionDetails sub = (PollSubscriptionDetails)sched.getJobDetail(id, interval);
						// Sets the cancel flag of a running PollSubscription, which also cancels
						// its batch, so a poll in progress stops reporting.
						sched.interrupt(id, interval);
						sched.unscheduleJob(id, interval);
						sched.deleteJob(id, interval);
						sched.removeTriggerListener(id);
						if (sub != null) {
							String[] names = sub.getJobListenerNames();
							for (int i = 0; i < names.length; i++) {
								sched.removeJobListener(names[i]);
							}
						}
						// Drops the whole entry for this listener, while iteration goes on over
						// the local listenerMap, so the remaining intervals are still unscheduled;
						// any exception stops the remaining removals and is only logged.
						listenerRegistry.remove(listener);
						log.debug("Unscheduled job successfully: " + pollListenerWrapper.getName() + "\nRemaining entries:" + listenerRegistry.toString());
					}
				}
			} catch (Throwable t) {
				String msg = "Failed removing polling subscription";
				log.error(msg, new ServiceException(msg, t));
			}
		}
	}

	public void startup() {
		this.listenerRegistry = new HashMap();
		ServiceLocator locator = ServiceLocator.getInstance();
		this.notHdl = (NotificationHandler) locator.lookup("NotificationHandler", true);
		notHdl.addNotificationListener(this, new TypeFilter(2), null);
		try {
			schedFact = new StdSchedulerFactory();
			sched = schedFact.getScheduler();
			// StdSchedulerFactory can hand back an existing scheduler that already has listeners;
			// removing them all leaves PollSchedulerListener as the only scheduler listener.
			List list = sched.getSchedulerListeners();
			Iterator iter = list.iterator();
			while (iter.hasNext()) {
				sched.removeSchedulerListener((SchedulerListener) iter.next());
			}
			sched.addSchedulerListener(new PollSchedulerListener());
			sched.start();
		} catch (Throwable t) {
			String msg = "Could not start scheduler for the attribute polling service";
			log.error(new ServiceException(msg, t), t);
		}
		// Base startup runs even when the scheduler could not be created, since the errors above
		// are only logged.
		super.startup();
	}

	public void init(Properties prop) {
		super.init(prop);

	}

	public void shutdown() {
		// Notifications are detached before the scheduler shuts down; registry entries are left as
		// they are.
		this.notHdl.removeNotificationListener(this);

		log.debug("Cleaning up subscriptions...");
		try {
			sched.shutdown();
		} catch (Throwable t) {
			String msg = "Could not shutdown  scheduler for the attribute polling service";
			log.error(new ServiceException(msg, t), t);
		}
	}

	public synchronized void handleNotification(Notification notification, Object handback) {
		// The cast throws ClassCastException for any other notification type, and it is outside
		// the try.
		AVCNotification avc = (AVCNotification) notification;
		Map listenerMap = null;
		// Every wrapper of every listener is visited, so each AVC is offered to all scheduled
		// jobs.
		Iterator mapIter = listenerRegistry.keySet().iterator();
		while (mapIter.hasNext()) {
			listenerMap = (Map) listenerRegistry.get(mapIter.next());
			if (listenerMap != null) {
				Set keys = listenerMap.keySet();
				try {
					Iterator iter = keys.iterator();
					while (iter.hasNext()) {
						String interval = (String) iter.next();
						ArrayList listenerList = (ArrayList)listenerMap.get(interval);
						Iterator listenerIterator = listenerList.iterator();
						while (listenerIterator.hasNext()) {                
							PollListenerWrapper pollListenerWrapper = (PollListenerWrapper)listenerIterator.next();
							String id = pollListenerWrapper.getName();
							// A job already deleted, for example by a failing run in
							// PollListenerWrapper, yields null and is skipped.
							PollSubscriptionDetails sub = (PollSubscriptionDetails)sched.getJobDetail(id, interval);
							if (sub != null){
								Map map = sub.handleAVC(avc);
								// A non-null result fires the job once, right away and outside its
								// repeat schedule, so the poll runs without waiting for the next
								// interval.
								if (map != null)
									sched.triggerJob(sub.getName(), sub.getGroup());
							}
						}
					}
				} catch (Throwable t) {
					// An exception ends only the current listener's intervals; the outer loop
					// moves on to the next listener.
					String msg = "Failed handling AVC notification";
					log.error(msg, new ServiceException(msg, t));
				}
			}
		}
	}

	/**
	 * Not synchronized itself: each notification takes the lock separately, so add or remove calls
	 * can run between items.
	 */
	public void handleNotifications(List notifications, Object handback) {
		Iterator iter = notifications.iterator();
		while (iter.hasNext()) {
			this.handleNotification((Notification) iter.next(), handback);
		}
	}
}
