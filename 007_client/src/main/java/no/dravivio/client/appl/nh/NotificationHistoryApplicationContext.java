package no.dravivio.client.appl.nh;

import no.dravivio.client.appl.nl.cmd.ClearFilterAction;
import no.dravivio.client.appl.nl.cmd.FilterAction;
import no.dravivio.client.gui.template.CommonWindowApplicationContext;

/**
 * Application context of the notification history ("NotificationHistory").
 */
public class NotificationHistoryApplicationContext extends CommonWindowApplicationContext {
    /** The standard actions of the notification history, passed to initUI. */
    public static final String[] ACTIONS = {"New", "Open", "Save", "SaveAs", "Print", "Close", "Copy", "SelectAll",
        "InvertSelection", "ClearSelection", "CellSelection", "Stop", "Refresh"};

    public NotificationHistoryApplicationContext() {
        super(NotificationHistoryConstants.APPLICATION_ID, NotificationHistory.class);
    }

    public void initialize() {
        addActions(ACTIONS);
        add(new FilterAction());
        add(new ClearFilterAction());
    }
}
