package no.dravivio.client.appl.auditlog;

import no.dravivio.client.gui.template.CommonWindowApplicationContext;

/**
 * Application context of the audit log viewer ("AuditLogViewer").
 */
public class AuditLogViewerApplicationContext extends CommonWindowApplicationContext {

    /** The standard actions of the window. */
    public static final String[] ACTIONS = new String[] {
        "Close", "Copy", "SelectAll", "InvertSelection", "ClearSelection", "Stop", "Refresh"
    };

    public AuditLogViewerApplicationContext() {
        super("AuditLogViewer", AuditLogViewer.class);
    }

    public void initialize() {
        addActions(ACTIONS);
    }
}
