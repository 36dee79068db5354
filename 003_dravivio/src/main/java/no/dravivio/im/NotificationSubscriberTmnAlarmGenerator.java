/*
 * Builds a fixed TMN alarm for a resource: a warning when the code is "108", and a clear for any
 * other code or null. It is sent only when it is new. A static list of already-cleared resource
 * ids and the current TMN alarms of the resource's Alarms MBean both screen out repeats.
 */
package no.dravivio.im;

import java.util.ArrayList;
import java.util.Iterator;

import no.dravivio.common.as.ServiceLocator;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.AlarmNotificationFactory;
import no.dravivio.mgt.notification.NotificationHandler;
import no.dravivio.mgt.notification.SequenceNumberGenerator;
import no.dravivio.mgt.notification.Severity;

public class NotificationSubscriberTmnAlarmGenerator {

	/**
	 * Resource ids whose clear has been sent and not since followed by a warning. It is shared by
	 * all calls, so a second clear for the same id is dropped.
	 */
	private static ArrayList clearedAlarms = new ArrayList();

	public static void updateAlarmState(String code,MOID moid){
		AlarmNotification notif = createAlarm(code == null || !code.equals("108"), moid);
		MOID alarm_bean = IMLookup.queryOne(new MOID(("no.dravivio.im.Alarms"),"alarms",moid.getResourceId()));
		AlarmsMBean proxy = (AlarmsMBean)IMLookup.createProxy(alarm_bean);
		Iterator iter = proxy.getCurrentTMNAlarms();
		if(notif.getSeverity().equals(Severity.SEVERITY_CLEARED)){
			if(clearedAlarms.contains(moid.getResourceId())){
				notif=null;
			}else{
				clearedAlarms.add(moid.getResourceId());
			}
		}else{
			clearedAlarms.remove(moid.getResourceId());
		}
		// The loop stops once notif is null, which also covers a clear already dropped above. A
		// current alarm matching on severity, alarm id and source is not sent again.
		while(iter.hasNext() && notif != null){
			AlarmNotification o = (AlarmNotification)iter.next();
			if(o.getSeverity().equals(notif.getSeverity())
				&& o.getAlarmId().equals(notif.getAlarmId())
				&& o.getSource().equals(notif.getSource())){
				notif = null;
			}
		}
		if(notif != null){
			NotificationHandler notHandler = (NotificationHandler) ServiceLocator.getInstance().lookup("NotificationHandler", true);
			notHandler.handleNotification(notif,null);
			proxy.handleTMNNotifications(notif);
		}
	}

	private static AlarmNotification createAlarm(boolean cleared, MOID moid) {
		Severity severity = null;
		if (!cleared) {
			severity = Severity.SEVERITY_WARNING;
		} else if (cleared) {
			severity = Severity.SEVERITY_CLEARED;
		}
		String alarmId = "5.1.5";
		String alarmTxt = "The Notification Subscriber table is full, delete an inactive subscriber to be able to add a new one.";
		String probCause = "FullTable";
		String probCQ = "The Notification Subscriber table is full";
		MOID myNE = IMLookup.getNeMoid(moid);
		// The alarm's source is the NE MOID found for the resource, while the resource itself
		// becomes the defined aggregation.
		AlarmNotification notif = AlarmNotificationFactory.createNotification(myNE, SequenceNumberGenerator.getInstance().getSequnceNumber());
		notif.setMeMoid(myNE);
		notif.setAdditionalText(alarmTxt);
		notif.setAlarmId(alarmId);
		notif.setAlarmType("tmn");
		notif.setClearable(true);
		notif.setDefinedAggregation(moid);
		notif.setNeTimeStamp(System.currentTimeMillis());
		notif.setEmsTimeStamp(System.currentTimeMillis());
		notif.setProbableCause(probCause);
		notif.setProbCauseQual(probCQ);
		notif.setSeverity(severity);
		return notif;
	}
}
