package no.dravivio.il.snmp;

import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.Notification;

/**
 * Turns a trap of a network element into a notification.
 */
public interface TrapMapper {

    /**
     * @param trap the trap
     * @param rid the resource the trap came from
     * @return the notification, or null when the trap maps to none
     */
    Notification mapTrap(Trap trap, RID rid);
}
