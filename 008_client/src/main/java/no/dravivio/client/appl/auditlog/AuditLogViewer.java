package no.dravivio.client.appl.auditlog;

import javax.swing.SwingUtilities;

import no.dravivio.client.appl.nl.NotificationContainer;
import no.dravivio.client.appl.nl.NotificationList;
import no.dravivio.client.gui.template.IRefreshOperations;
import no.dravivio.client.gui.template.TableWindow;
import no.dravivio.client.gui.template.cmd.StopAction;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.Env;
import no.dravivio.common.OpThread;
import no.dravivio.common.Logger;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.filter.NotExprFilter;

/**
 * The audit log: who changed what, when. In a craft client the log of the NE connected,
 * otherwise the central audit log of the server. Refresh reads the log again
 * ({@link AuditLogOperation}).
 */
public class AuditLogViewer extends TableWindow implements IRefreshOperations {
    private static final long serialVersionUID = 1L;

    /** Name of the container of the records. */
    public static final String AUDIT_LOG = "AuditLog";

    /** Records read per batch. */
    private static final int BATCH = 20;

    /** Row limit when the configuration gives none. */
    private static final int DEFAULT_MAX_ROWS = 1000;

    private final NotificationContainer container = new NotificationContainer(AUDIT_LOG);
    private OpThread opThread;

    public void initUI() {
        initUI(AuditLogViewerApplicationContext.ACTIONS);
        setTitle("Audit Log");
        getViewMenu(viewMenu);
        setTableId(AUDIT_LOG);
        setMaxRows(DEFAULT_MAX_ROWS);
        container.setMode(NotificationContainer.MODE_HISTORY);
        container.setMaxAlarms(DEFAULT_MAX_ROWS);
        addCleanUp(container);
        NotificationList.initRenderers(table);
        table.setModel(container.getModel());
        opThread = new OpThread("AuditLogViewer", 1);
        opThread.start();
        setSize(800, 400);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                refresh();
            }
        });
    }

    /**
     * @return the container of the given name ("AuditLog"), or null
     */
    public NotificationContainer getContainer(String name) {
        return AUDIT_LOG.equals(name) ? container : null;
    }

    /**
     * Reads the log again, replacing the records shown.
     */
    public void refresh() {
        try {
            RID rid = null;
            if (MgtUtil.isCraft()) {
                MOID ne = (MOID) Env.getInstance().getObject("EQUIPMENT.MOID");
                rid = ne != null ? ne.getResourceId() : null;
            }
            appContext.setActionEnabled(StopAction.class, true);
            opThread.addOp(new AuditLogOperation(appContext, new NotExprFilter(null), BATCH, rid) {
                public Object execute() {
                    try {
                        return super.execute();
                    } finally {
                        appContext.setActionEnabled(StopAction.class, false);
                    }
                }
            });
        } catch (Exception e) {
            Logger.getLogger().error("Unable to read the audit log", e);
            showErrorDialog("Unable to read the audit log: " + e.getMessage());
        }
    }

    public void stop() {
        if (opThread != null) {
            opThread.cancelCurrent(false);
        }
    }

    public void setConfig(Env env) {
        super.setConfig(env);
        setMaxRows(env.getInt(AUDIT_LOG + ".maxrows", DEFAULT_MAX_ROWS));
        container.setMaxAlarms(getMaxRows());
    }

    public void cleanUp() {
        if (opThread != null) {
            opThread.endThread();
        }
        super.cleanUp();
    }
}
