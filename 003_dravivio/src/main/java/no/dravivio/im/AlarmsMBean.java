package no.dravivio.im;

import no.dravivio.common.AxxIterator;
import no.dravivio.il.snmp.trapsync.TrapRefetch;
import no.dravivio.mgt.Mo;
import no.dravivio.mgt.notification.AlarmNotification;

public interface AlarmsMBean extends Mo {

        /*
         * Iterator of AlarmNotifications
         * @ao
         * @desc All notifications representing alarms that are currently in effect
         */
        public AxxIterator getCurrentAlarms();
        /*
         * List of AlarmHistories
         * @ao
         */
        public AxxIterator getHistory();
        /*
         * List of AlarmHistories
         * @ao
         */
        public AxxIterator getAlarmHistory();

        /**
         * Fetched from the resource on each call, like the other histories.
         */
        public AxxIterator getEventHistory();

        public AxxIterator getProtectionSwitchHistory();


        /**
         * Cause the Management server to hard resync.
         * @ao
         */
        public void hardResync();
        /**
         * Cause the Management server to resync.
         * @ao
         */        
        public void softResync();
        
        public TrapRefetch getRefetch();
        
        
        /**
         * List of SyncAlarmNotifications
         * @ao
         * @desc Cached mgt notifications.
         */
        public AxxIterator getCache();

        /**
         * Keeps clearable notifications only; a cleared severity removes the stored entry for the
         * same alarm id and source.
         */
        public void handleTMNNotifications(AlarmNotification n);
        /**
         * Returns the notifications stored by handleTMNNotifications.
         */
        public AxxIterator getCurrentTMNAlarms();

}
