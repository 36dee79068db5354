package no.dravivio.client.gui.template;

import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.common.Logger;

/**
 * Application context of the common windows. It registers the standard actions by name: the
 * name "X" stands for the action class no.dravivio.client.gui.template.cmd.XAction (Close,
 * Refresh, Copy, Save, ...).
 */
public abstract class CommonWindowApplicationContext extends ApplicationContext {

    /** Package of the standard actions. */
    public static final String ACTION_PACKAGE = "no.dravivio.client.gui.template.cmd.";

    /** Names that CommonWindow turns into menus rather than actions. */
    private static final java.util.List MENUS = java.util.Arrays.asList(new String[] {"Recent", "Favorites"});

    public CommonWindowApplicationContext(String name, Class applicationClass) {
        super(name, applicationClass);
    }

    /**
     * A new instance of the standard action of the given name, or null when there is none.
     */
    public static AxxAction createAction(String name) {
        try {
            Class cls = Class.forName(ACTION_PACKAGE + name + "Action");
            return (AxxAction) cls.newInstance();
        } catch (Throwable t) {
            Logger.getLogger().warn("No standard action named " + name, t);
            return null;
        }
    }

    /**
     * Adds the standard actions of the given names; unknown names are logged and skipped.
     */
    public void addActions(String[] names) {
        addActions(this, names);
    }

    /**
     * Adds the standard actions of the given names to a context.
     */
    public static void addActions(ApplicationContext context, String[] names) {
        if (names == null) {
            return;
        }
        for (int i = 0; i < names.length; i++) {
            if (MENUS.contains(names[i]) || context.getAction(names[i]) != null) {
                continue;
            }
            AxxAction a = createAction(names[i]);
            if (a != null) {
                context.add(a);
            }
        }
    }
}
