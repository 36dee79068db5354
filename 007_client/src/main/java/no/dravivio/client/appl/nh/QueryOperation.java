/*
 * Loads past notifications into the history window's alarm, event and protection switch
 * containers. execute() clears the container that matches queryType. It then picks a log source:
 * the NE log when the filter is a RID filter, otherwise the log chosen by queryType. The resulting
 * iterator goes to processIterator(), which pulls batches until the iterator is exhausted or the
 * operation is cancelled. Each notification whose type id equals queryType is routed to its
 * container, and progress is posted to the status bar on the Swing event thread. Failures are
 * caught and shown in a dialog, so cursor and status are reset whether the query succeeds or not.
 */
package no.dravivio.client.appl.nh;

import java.awt.Cursor;

import javax.swing.SwingUtilities;

import no.dravivio.bs.BSLookup;
import no.dravivio.bs.log.AlarmLogMBean;
import no.dravivio.bs.log.EventLogMBean;
import no.dravivio.bs.log.ProtectionLogMBean;
import no.dravivio.client.appl.nl.NotificationContainer;
import no.dravivio.client.gui.AppOperation;
import no.dravivio.client.gui.ExceptionDialog;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.lang.TranslationManager;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationFilter;
import no.dravivio.mgt.notification.filter.AlarmRIDFilter;
import no.dravivio.mgt.notification.filter.EventRIDFilter;
import no.dravivio.mgt.notification.filter.NotExprFilter;
import no.dravivio.mgt.notification.filter.ProtectionRIDFilter;
import no.dravivio.mgt.notification.filter.RIDFilter;

/**
 * Loads notification history from the NE log or the alarm, event and protection switch logs.
 */
public class QueryOperation extends AppOperation {
    public static final String NE = "Network element";

    /**
     * Batch size passed to next_n(). The constructor argument replaces this default, and
     * processIterator() can raise it to the iterator's preferred batch size but never lowers it.
     */
    private int batchCount = 20;

    /**
     * Selects the target: 7 clears and fills the alarm container, 9 the event container and 5 the
     * protection switch container. processIterator() skips notifications with any other type id.
     */
    private int queryType;

    private NotificationFilter filter;

    private NotificationHistory app;

    private NotificationContainer alarmHistory;

    private NotificationContainer eventHistory;

    private NotificationContainer protHistory;

    /**
     * Lower-case label inserted into the running count text. It stays "alarms" unless a query
     * branch replaces it with a translated name.
     */
    private String typeText = "alarms";

    private TranslationManager trsmgr = TranslationManager.getInstance();

    public QueryOperation(NotificationFilter filter, int batch, int queryType) {
        this.filter = filter;
        this.queryType = queryType;
        this.batchCount = batch;
    }

    @Override
    public Object execute() {
        // The desktop window must be a NotificationHistory, or this cast throws before any query
        // starts.
        app = (NotificationHistory) appContext.getDesktopWindow();

        alarmHistory = app.getContainer(trsmgr.getString("$NotificationHistory.ALARMS"));
        // Only the container for the requested type is cleared, so the histories of the other
        // types stay on screen.
        if (queryType == 7) {
            alarmHistory.removeAllAlarms();
        }

        eventHistory = app.getContainer(trsmgr.getString("$NotificationHistory.EVENTS"));
        if (queryType == 9) {
            eventHistory.removeAllAlarms();
        }

        protHistory = app.getContainer(trsmgr.getString("$NotificationHistory.PROTECTION_SWITCHES"));
        if (queryType == 5) {
            protHistory.removeAllAlarms();
        }

        app.setCursor(Cursor.WAIT_CURSOR);
        appContext.setStatusText(trsmgr.getString("$NotificationHistory.LOADING_HISTORY"), 1);

        // If the alarm or event container is missing, no query runs, but status, cursor and
        // progress are still reset below.
        if (alarmHistory != null && eventHistory != null) {

            try {
                if (filter instanceof RIDFilter) {
                    // Query NE log
                    int notifType = 9;
                    if (filter instanceof EventRIDFilter) {
                        typeText = trsmgr.getString("$NotificationHistory.EVENTS").toLowerCase();
                        notifType = 9;
                    } else if (filter instanceof AlarmRIDFilter) {
                        typeText = trsmgr.getString("$NotificationHistory.ALARMS").toLowerCase();
                        notifType = 7;
                    } else if (filter instanceof ProtectionRIDFilter) {
                        typeText = trsmgr.getString("$NotificationHistory.PROTECTION_SWITCHES").toLowerCase();
                        notifType = 5;
                    }
                    AxxIterator iter = BSLookup.getNeLog((RIDFilter) filter, notifType);
                    processIterator(iter);
                } else {
                    // Query alarm, event or protection switch log
                    if (filter == null) {
                        // A null filter is replaced with a new NotExprFilter so the casts and log
                        // calls below receive an object. A filter of any other class fails the
                        // cast and is reported by the catch below.
                        filter = new NotExprFilter();
                    }

                    // For a queryType other than 7, 9 or 5, no log is queried and nothing is
                    // loaded.
                    if (queryType == 7) {
                        AlarmLogMBean alarmLog = BSLookup.getAlarmLog();
                        AxxIterator iter = alarmLog.getAlarms((NotExprFilter) filter);
                        typeText = trsmgr.getString("$NotificationHistory.ALARMS").toLowerCase();
                        processIterator(iter);
                    } else if (queryType == 9) {
                        EventLogMBean eventLog = BSLookup.getEventLog();
                        AxxIterator iter = eventLog.getEvents((NotExprFilter) filter);
                        typeText = trsmgr.getString("$NotificationHistory.EVENTS").toLowerCase();
                        processIterator(iter);
                    } else if (queryType == 5) {
                        ProtectionLogMBean protLog = BSLookup.getProtectionSwitchLog();
                        AxxIterator iter = protLog
                                .getProtectionSwitchNotifications((NotExprFilter) filter);
                        typeText = trsmgr.getString("$NotificationHistory.PROTECTION_SWITCHES")
                                .toLowerCase();
                        processIterator(iter);
                    }
                }
            } catch (Exception e) {
                // Any failure, including a failed cast or lookup, is shown in a dialog and does
                // not propagate, so the cleanup below always runs.
                ExceptionDialog.showDialog(app.getContentPane(), trsmgr
                        .getString("$NotificationHistory.QUERY_ERROR"), trsmgr
                        .getString("$NotificationHistory.COULD_NOT_GET_HISTORY"), e);
            }
        }
        // invokeLater runs tasks in the order they were queued, so this final 100 is applied after
        // every percentage posted earlier by processIterator().
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                appContext.setStatusProgress(100);
            }
        });
        appContext.setStatusText(trsmgr.getString("$DONE"), 2);
        app.showListSelectionInfo();
        app.setCursor(null);

        return SUCCESS;
    }

    /**
     * A null iterator is ignored. soFar counts only notifications whose type id equals queryType,
     * so the percentage can stay below 100 when the log returns other types; execute() sets 100 at
     * the end.
     */
    private void processIterator(AxxIterator iter) {
        if (iter != null) {
            int bz = iter.getPreferredBatchSize();
            // Example: with batchCount 20 and a preferred size of 50, batches of 50 are fetched;
            // with a preferred size of 10, 20 is kept.
            if (bz > batchCount) {
                batchCount = bz;
            }

            // When size() returns -1, no percentage is posted during the loop; only the value
            // queued below is used.
            final int num = iter.size();
            int soFar = 0;

            // Size unknown: show indeterminate progress
            if (num == -1) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        appContext.setStatusProgress(-2);
                    }
                });
            }

            try {
            // isCancelled() is checked once per batch, so a cancel takes effect after the current
            // batch has been handled.
            while (iter.hasNext() && !isCancelled()) {
                Object[] data = iter.next_n(batchCount);

                if (data != null) {
                    for (int i = 0; i < data.length; i++) {
                        // Every element is cast to Notification, so any other element type throws
                        // and ends the load through execute()'s catch.
                        Notification n = (Notification) data[i];
                        int type = n.getTypeId();

                        // Ignore non-filtered notifications
                        if (type == queryType) {
                            if (type == 9) {
                                eventHistory.handleNotification(n, null);
                                soFar++;
                            } else if (type == 7) {
                                alarmHistory.handleNotification(n, null);
                                soFar++;
                            } else if (type == 5) {
                                protHistory.handleNotification(n, null);
                                soFar++;
                            }
                        }
                    }
                }

                if (num != -1) {
                    // The anonymous Runnable can only capture final variables, and soFar keeps
                    // changing, so its current value is copied here.
                    final int updateSoFar = soFar;
                    final int updateNum = num;

                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // Example: 50 notifications handled out of 200 gives (50 / 200) * 100
                            // = 25.
                            appContext.setStatusProgress((int) (((double) updateSoFar / (double) updateNum) * 100));
                        }
                    });
                }

                int maxRows = app.getMaxRows();
                // The maximum rows notice is added only when the window reports a positive limit.
                String maxText = maxRows > 0 ? " "
                        + trsmgr.getFormattedString("$MAXIMUM_ROWS",
                                new Object[] { new Integer(maxRows) }) : "";

                String text = trsmgr.getFormattedString("$NotificationHistory.SO_FAR",
                        new Object[] { new Integer(soFar), typeText });
                if (maxText != "") {
                    text += maxText;
                }
                text += "...";

                // The count text is rebuilt and posted after every batch, including batches that
                // added nothing.
                appContext.setStatusText(text, 1);

                try {
                    // Pauses 100 ms between batches; an interruption is swallowed and the loop
                    // carries on.
                    Thread.sleep(100);
                } catch (Exception ex) {
                }
            }
            } finally {
            // Closed after the loop ends, whether the iterator was exhausted, the load was
            // cancelled or loading failed.
            iter.close();
            }
        }
    }
}
