package no.dravivio.bs.fm.apc.current;

import no.dravivio.mgt.notification.AlarmNotification;

/**
 * The cached state of one alarm point in {@link CurrentAlarmCacheImpl}: the latest alarm, whether
 * it is to be added to or deleted from the storage, whether that is done, and the sequence
 * number of the row stored for the alarm point (0 if none).
 */
class AlarmHolder {

    static final int ADD = 1;
    static final int DELETE = 2;

    AlarmNotification alarm;
    int state = ADD;
    boolean commited = false;
    long dbSeqNum = 0;
}
