package no.dravivio.client.appl.nl;

import no.dravivio.client.appl.nl.cmd.AckAction;
import no.dravivio.client.appl.nl.cmd.ClearAction;
import no.dravivio.client.appl.nl.cmd.ClearFilterAction;
import no.dravivio.client.appl.nl.cmd.CommentAction;
import no.dravivio.client.appl.nl.cmd.FilterAction;
import no.dravivio.client.appl.nl.cmd.GoToSourceAction;
import no.dravivio.client.appl.nl.cmd.NeScopeAction;
import no.dravivio.client.appl.nl.cmd.RefreshWarningAction;
import no.dravivio.client.appl.nl.cmd.RemoveAction;
import no.dravivio.client.appl.nl.cmd.SelectAlarmAction;
import no.dravivio.client.appl.nl.cmd.SelectPageAction;
import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.template.CommonWindowApplicationContext;

/**
 * Application context of the notification list ("NotificationList").
 */
public class NotificationListApplicationContext extends CommonWindowApplicationContext {
    /** The standard actions of the notification list, passed to initUI. */
    public static final String[] ACTIONS = {"Print", "Close", "Copy", "SelectAll", "InvertSelection",
        "ClearSelection", "CellSelection", "Refresh"};

    public NotificationListApplicationContext() {
        super(NotificationListConstants.APPLICATION_ID, NotificationList.class);
    }

    public void initialize() {
        addActions(ACTIONS);
        add(new AckAction());
        add(new CommentAction());
        add(new ClearAction());
        add(new ClearFilterAction());
        add(new FilterAction());
        add(new RemoveAction());
        add(new GoToSourceAction());
        add(new SelectPageAction());
        add(new SelectAlarmAction());
        add(new NeScopeAction());
        add(new RefreshWarningAction());
        showWarning(this, false);
    }

    /**
     * Enables (show true) or disables the refresh warning of a notification list context.
     */
    public static void showWarning(ApplicationContext context, boolean show) {
        AxxAction warning = context.getAction("RefreshWarning");
        if (warning != null) {
            warning.setEnabled(show);
        }
    }
}
