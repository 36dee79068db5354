package no.dravivio.client.gui.template;

/**
 * Application context of an explorer-like window (a tree of objects and the page of the one
 * chosen); the standard actions are added by name by the subclasses.
 */
public abstract class ExplorerWindowApplicationContext extends CommonWindowApplicationContext {

    public ExplorerWindowApplicationContext(String name, Class windowClass) {
        super(name, windowClass);
    }

    /** Nothing of its own; subclasses add their actions after calling this. */
    public void initialize() {
    }
}
