package no.dravivio.client.appl.nl.op;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import no.dravivio.bs.BSLookup;
import no.dravivio.bs.fm.FaultManagerMBean;
import no.dravivio.client.appl.nl.NotificationContainer;
import no.dravivio.client.appl.nl.NotificationList;
import no.dravivio.client.gui.AppOperation;
import no.dravivio.common.AxxIterator;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.filter.NotExprFilter;

/**
 * Fetches the alarms active now within a scope from the fault manager into the current alarms
 * page of the notification list, in batches of the iterator size, then switches the page to
 * normal mode (new alarms are then taken as they come).
 */
public class GetCurrentListOperation extends AppOperation {
    private final NotExprFilter filter;
    private final int batchSize;

    /**
     * @param filter the scope of the alarms
     * @param batchSize the number of alarms fetched at a time
     */
    public GetCurrentListOperation(NotExprFilter filter, int batchSize) {
        this.filter = filter;
        this.batchSize = Math.max(1, batchSize);
    }

    public Object execute() {
        NotificationList list = (NotificationList) appContext.getDesktopWindow();
        final NotificationContainer current = list.getContainer(NotificationList.CURRENT);
        if (current == null) {
            return ERROR;
        }
        AxxIterator iter = null;
        try {
            FaultManagerMBean fm = BSLookup.getFaultManager();
            iter = fm.getActiveAlarms(filter);
            appContext.setStatusText("Reading current alarms...", 1);
            while (iter.hasNext() && !isCancelled()) {
                Object[] batch = iter.next_n(batchSize);
                final List<Notification> notifications = new ArrayList<Notification>();
                for (int i = 0; i < batch.length; i++) {
                    notifications.add((Notification) batch[i]);
                }
                current.handleNotifications(notifications, null);
            }
            return SUCCESS;
        } catch (Exception e) {
            log.error("Unable to read the current alarms", e);
            appContext.showErrorDialog("Unable to read the current alarms.\nSee the log for more details.");
            return ERROR;
        } finally {
            if (iter != null) {
                try {
                    iter.close();
                } catch (Exception e) {
                    // the iterator is dropped anyway
                }
            }
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    current.setMode(NotificationContainer.MODE_NORMAL);
                }
            });
            appContext.setStatusText("$READY", 2);
        }
    }
}
