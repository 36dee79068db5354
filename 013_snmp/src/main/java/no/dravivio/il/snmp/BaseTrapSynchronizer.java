package no.dravivio.il.snmp;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.Logger;
import no.dravivio.mgt.MBeanContainer;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.Notification;

/**
 * Reads the active alarms of the network element through its alarm status loader and hands each
 * one to the container as a notification.
 */
public class BaseTrapSynchronizer implements TrapSynchronizer {

    private static Logger log = Logger.getLogger();
    private static final int BATCH = 50;

    private AlarmStatusLoader loader;

    public BaseTrapSynchronizer(AlarmStatusLoader loader) {
        this.loader = loader;
    }

    public void synchronizeTraps(SnmpAdapter adapter, RID rid, MBeanContainer container) {
        if (loader == null) {
            log.warn("No alarm status loader for " + rid + ", alarms not synchronized");
            return;
        }
        AxxIterator alarms = loader.getCurrentAlarms();
        try {
            while (alarms.hasNext()) {
                Object[] batch = alarms.next_n(BATCH);
                for (int i = 0; batch != null && i < batch.length; i++) {
                    container.handleNotification((Notification) batch[i], null);
                }
            }
        } finally {
            alarms.close();
        }
    }
}
