/*
 * Stand-in for com.loox.jloox.LxContainerEvent of the JLoox graphics library (not served by any registry):
 * a component added to or removed from a container.
 */
package com.loox.jloox;

/**
 * A component added to or removed from a container (the source).
 */
public class LxContainerEvent extends java.util.EventObject {
    public static final int COMPONENT_ADDED = 1;
    public static final int COMPONENT_REMOVED = 2;

    private final LxComponent component;
    private final int id;

    public LxContainerEvent(LxContainer container, LxComponent component, int id) {
        super(container);
        this.component = component;
        this.id = id;
    }

    public LxComponent getComponent() {
        return component;
    }

    public LxContainer getContainer() {
        return (LxContainer) getSource();
    }

    public int getID() {
        return id;
    }
}
