/*
 * Loads audit records into the viewer's "AuditLog" container as a cancellable operation. execute
 * clears the container and shows a wait cursor and status text. It then picks a source: the
 * network element's audit log when a resource id was given, otherwise the global audit MBean. Both
 * are queried with the filter cast to a NotExprFilter. processIterator pulls records in batches of
 * batchCount, hands each one to the container, and reports progress and a running count between
 * batches. Any failure while querying or loading shows an error dialog, after which the status,
 * cursor and list info are reset as on success.
 */
package no.dravivio.client.appl.auditlog;

import java.awt.Cursor;

import javax.swing.SwingUtilities;

import no.dravivio.bs.BSLookup;
import no.dravivio.bs.log.AuditMBean;
import no.dravivio.client.appl.nl.NotificationContainer;
import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.ExceptionDialog;
import no.dravivio.client.gui.table.AxxMessageCell;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.Operation;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.AuditRecordNotification;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationFilter;
import no.dravivio.mgt.notification.filter.NotExprFilter;

public class AuditLogOperation extends Operation {

    public static final String NE = "Network element";

    // Number of audit records fetched per batch
    private int batchCount = 20; 
    private ApplicationContext appContext;
    /**
     * Must be a NotExprFilter at run time; execute casts it, and any other type ends in the error
     * dialog.
     */
    private NotificationFilter filter;
    private AuditLogViewer app;
    private NotificationContainer auditLog;
    /**
     * Null selects the global audit MBean in execute; when set, it selects that resource's network
     * element audit log.
     */
    private RID rid;

    public AuditLogOperation(ApplicationContext appContext, NotificationFilter filter, int batch, RID rid) {
        this(appContext,filter,batch);
        this.rid = rid;
    }

    public AuditLogOperation(ApplicationContext appContext, NotificationFilter filter, int batch) {
        this.appContext = appContext;
        this.filter = filter;
        this.batchCount = batch;
    }

    /**
     * Returns SUCCESS even when the query failed or was cancelled; a failure is reported only
     * through the dialog.
     */
    public Object execute() {
        this.app = (AuditLogViewer)appContext.getDesktopWindow();
        auditLog = app.getContainer("AuditLog");
        auditLog.removeAllAlarms();

        app.setCursor(Cursor.WAIT_CURSOR);

        appContext.setStatusText("Getting audit log...", 1);

        if (auditLog!=null) {
            try {
                if (rid!=null) {
                    AxxIterator iter = BSLookup.getNeAuditLog(rid, (NotExprFilter)filter);
                    processIterator(iter);
                } else {
                    AuditMBean auditBean = BSLookup.getAuditLog();
                    AxxIterator iter = auditBean.getAuditRecords((NotExprFilter)filter);
                    processIterator(iter);
                }
            } catch (Exception e) {
                ExceptionDialog.showDialog(app.getContentPane(), "Query error", "Could not get audit log", e);
            }
        }

        // Posted to the event thread so the bar reaches 100 after any progress updates already
        // queued by processIterator.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                appContext.setStatusProgress(100);
            }
        });

        appContext.setStatusText("Done", 2);
        app.showListSelectionInfo();
        app.setCursor(null);

        return SUCCESS;
    }

    private void processIterator(AxxIterator iter) {

        if (iter!=null) {
            int num = iter.size();
            int soFar = 0;
            int eventNum = 0;
            String attributes;

            // A size of -1 means the total is unknown, so the bar is set once to -2 and no
            // percentage updates follow.
            if (num ==-1) {
                // size not available
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        appContext.setStatusProgress(-2);
                    }
                });
            }

            try {
            while (iter.hasNext() && !isCancelled()) {
                // Fetches up to batchCount records per round trip; a null batch is skipped and the
                // loop asks hasNext again.
                Object[] data = iter.next_n(batchCount);
                if (data!=null) {
                    for (int i=0;i<data.length && !isCancelled(); i++) {
                        Notification n = (Notification)data[i];
                        if (n instanceof AuditRecordNotification) {
                            attributes = ((AuditRecordNotification)n).getAttributes();
                            if (attributes!=null) {
                                // Non-null attribute text is wrapped in a LongMessageShortCell
                                // under the "Attributes" key before the container sees the record.
                                n.put("Attributes", new AxxMessageCell.LongMessageShortCell(attributes));
                            }
                        }
                        auditLog.handleNotification(n, null);
                        eventNum++;
                        soFar++;
                    }
                }
                if (num!=-1) {
                    // update counter
                    final int soFarUpdate = soFar;
                    final int numUpdate = num;
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            appContext.setStatusProgress((int)((soFarUpdate/(double)numUpdate)*100));
                        }
                    });
                }
                int maxRows = app.getMaxRows();
                // With maxRows 500 the status reads "20 log entries (maximum 500)..."; a limit of
                // 0 or less adds nothing.
                String maxText = maxRows>0 ? ("(maximum "+maxRows+")") : "";
                appContext.setStatusText(soFar+" log entries "+maxText+"...", 1);
            }
            } finally {
                // Closes the iterator whether the loop finished, was cancelled or threw.
                iter.close();
            }
        }
    }
}
