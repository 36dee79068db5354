/*
 * Sets up a window application context that hands a name and the IntegrationTest class to its
 * superclass, and registers a single "Close" action when initialized.
 */
package no.dravivio.client.appl.integrationtest;

import no.dravivio.client.gui.template.CommonWindowApplicationContext;

public class IntegrationTestApplicationContext extends CommonWindowApplicationContext {

    public static String[] ACTIONS = new String[]{"Close"};

    public IntegrationTestApplicationContext() {
        super("IntegrationTest", IntegrationTest.class);
    }

    public void initialize() {
        // Registers each entry of ACTIONS through the superclass.
        addActions(ACTIONS);
    }
}
