package no.dravivio.client.gui.template;

/**
 * Application context of a {@link ContentWindow}; the standard actions are added by name by the
 * subclasses.
 */
public abstract class ContentWindowApplicationContext extends CommonWindowApplicationContext {

    public ContentWindowApplicationContext(String name, Class windowClass) {
        super(name, windowClass);
    }

    /** Nothing of its own; subclasses add their actions after calling this. */
    public void initialize() {
    }
}
