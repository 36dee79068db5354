/*
 * Alarm object with two sources of data. Most getters forward to the underlying resource by
 * attribute name, and the rest serve an in-memory store of TMN-level alarms. Each history, cache
 * and refetch getter asks the resource for the matching ATTR_ constant. hardResync and softResync
 * start their resync by reading an attribute and throwing the value away. handleTMNNotifications
 * keeps a map from alarm id plus source to the first raised notification. getCurrentTMNAlarms
 * wraps that map's values while holding the map's lock.
 */
package no.dravivio.im;

import java.io.Serializable;
import java.util.HashMap;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.il.snmp.trapsync.TrapRefetch;
import no.dravivio.mgt.DefaultMo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.NotificationFilter;

/**
 *
 * This is a purely virtual management object. There is no "real" instance of this managed object.
 * Its attributes are read from the underlying resource.
 *
 */
public class Alarms extends DefaultMo implements AlarmsMBean, Serializable {

    /**
     * These attribute names are passed to resource.getAttribute, and the resource decides what
     * each name returns or triggers.
     */
    public static final String ATTR_CURRENT = "CurrentAlarms";
    public static final String ATTR_HARDRESYNC = "HardResync";
    public static final String ATTR_SOFTRESYNC = "SoftResync";
    public static final String ATTR_HISTORY = "History";
    public static final String ATTR_ALARM_HISTORY = "AlarmHistory";
    public static final String ATTR_EVENT_HISTORY = "EventHistory";
    public static final String ATTR_PROTECTION_SWITCH_HISTORY = "ProtectionSwitchHistory";
    public static final String ATTR_REFETCH = "Refetch";
    public static final String ATTR_CACHE = "Cache";

    /**
     * Raw map from the alarm id joined with the source to an AlarmNotification. Every read and
     * write of the map synchronizes on the map itself.
     */
    private HashMap tmn_alarms_repository = new HashMap();

    public AxxIterator getCurrentAlarms() {
        return (AxxIterator) resource.getAttribute(moid, ATTR_CURRENT);
    }

    public AxxIterator getHistory() {return (AxxIterator) resource.getAttribute(moid, ATTR_HISTORY );}

    public AxxIterator getAlarmHistory() {return (AxxIterator) resource.getAttribute(moid, ATTR_ALARM_HISTORY);}

    public AxxIterator getEventHistory() {return (AxxIterator) resource.getAttribute(moid, ATTR_EVENT_HISTORY);}

    public AxxIterator getProtectionSwitchHistory() {return (AxxIterator) resource.getAttribute(moid, ATTR_PROTECTION_SWITCH_HISTORY);}

    public TrapRefetch getRefetch() {return (TrapRefetch) resource.getAttribute(moid, ATTR_REFETCH);}

    public AxxIterator getCache() {return (AxxIterator) resource.getAttribute(moid, ATTR_CACHE);}
    
    /**
     * Reading this attribute is what makes the resource run the resync. The returned value is
     * discarded.
     */
    public void hardResync() {resource.getAttribute(moid, ATTR_HARDRESYNC);}

    public void softResync() {resource.getAttribute(moid, ATTR_SOFTRESYNC );}

    /**
     * All three counting overloads return 0, whatever filter or MOID they are given.
     */
    public int getNumAlarms() {
        return 0;
    }

    public int getNumAlarms(NotificationFilter filter) {
        return 0;
    }

    public int getNumAlarms(MOID selectedMoid, NotificationFilter filter) {
        return 0;
    }

    /**
     * The filter is not applied; this returns the same iterator as getCurrentAlarms.
     */
    public AxxIterator getFilteredCurrentAlarms(NotificationFilter filter) {
        return getCurrentAlarms();
    }

    public AxxIterator getCurrentTMNAlarms() {
        AxxIteratorWrapper tmn_alarms;
        synchronized (tmn_alarms_repository) {
            tmn_alarms = new AxxIteratorWrapper(tmn_alarms_repository.values());
        }
        return tmn_alarms;
    }

    public void handleTMNNotifications(AlarmNotification n) {
        if(n.isClearable()){ //the TMN notifications for objectCreation, objectDeletion etc should not be cleared
            synchronized(tmn_alarms_repository){ //alarms are keyed by id+source
                // Example: alarm id "A1" from source "ne3" is stored under "A1ne3". A later
                // cleared notification with the same id and source removes it. A repeated raise
                // leaves the first stored notification in place.
                String key = n.getAlarmId() + n.getSource();
                boolean cleared = n.getSeverity().value() == 5; // 5 = cleared severity
                if(cleared){
                    tmn_alarms_repository.remove(key);
                } else if( ! tmn_alarms_repository.containsKey(key) ){ //lets not overwrite old messages
                    tmn_alarms_repository.put(key, n);
                }
            }
        }
    }

}
