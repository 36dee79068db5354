package no.dravivio.client.appl.equsermgt;

import no.dravivio.client.gui.template.CommonWindowApplicationContext;

/**
 * Application context of the user management of an NE ("UserManagement").
 */
public class UserManagementApplicationContext extends CommonWindowApplicationContext {

    /** The standard actions of the window. */
    public static final String[] ACTIONS = new String[] {
        "Add", "Delete", "Save", "Refresh", "Close"
    };

    public UserManagementApplicationContext() {
        super("UserManagement", UserManagement.class);
    }

    public void initialize() {
        addActions(ACTIONS);
    }
}
