/*
 * Stand-in for com.loox.jloox.LxCreationEvent of the JLoox graphics library (not served by any registry):
 * an element created interactively.
 */
package com.loox.jloox;

/**
 * An element created interactively in a view; the element is null when creation was cancelled.
 */
public class LxCreationEvent extends java.util.EventObject {
    private final LxElement element;

    public LxCreationEvent(LxAbstractView view, LxElement element) {
        super(view);
        this.element = element;
    }

    public LxElement getElement() {
        return element;
    }

    public LxAbstractView getView() {
        return (LxAbstractView) getSource();
    }
}
