/*
 * Registers the cache inspector window with the common window framework under the name
 * "CacheInspector", supplies the single "Close" action that initialize adds and that
 * CacheInspector.initUI passes to its superclass, and gives the tool's name and description text.
 */
package no.dravivio.client.appl.devtools;

import no.dravivio.client.gui.template.CommonWindowApplicationContext;

public class CacheInspectorApplicationContext extends CommonWindowApplicationContext implements IDevToolContext {

    public static String[] ACTIONS = {
        "Close",
    };

    public CacheInspectorApplicationContext() {
        super("CacheInspector", CacheInspector.class);
    }

    public void initialize() {
        addActions(ACTIONS);
    }

    public String getApplicationName() {
        return "Cache Inspector v0.1";
    }

    public String getApplicationDescription() {
        return "Simple manager for ManagedResource caches.\n" +
               "May be used to invesitgate cache content and to empty the caches.";
    }

}
