/*
 * Registers a single report-generation action under the application context named TESTREPORT when
 * that context is initialized.
 */
package no.dravivio.client.appl.fm;

import no.dravivio.client.gui.ApplicationContext;

public class TestContext extends ApplicationContext {
    public TestContext() {
        super("TESTREPORT", null);
    }

    @Override
    public void initialize() {
        add(new TestAction());
    }

}
