package no.dravivio.client.appl.devtools;

import no.dravivio.client.gui.template.CommonWindowApplicationContext;

public class ConfigurationInspectorApplicationContext extends CommonWindowApplicationContext implements IDevToolContext {

    /**
     * Also passed to CommonWindow.initUI by ConfigurationInspector; the window offers only a Close
     * action.
     */
    public static String[] ACTIONS = {
        "Close",
    };

    public ConfigurationInspectorApplicationContext() {
        // Binds the context name to the ConfigurationInspector window class.
        super("ConfigurationInspector", ConfigurationInspector.class);
    }

    public void initialize() {
        addActions(ACTIONS);
    }

    public String getApplicationName() {
        return "Configuration Inspector";
    }

    public String getApplicationDescription() {
        return "Runs the configuration inspector tests and shows their results.";
    }

}
