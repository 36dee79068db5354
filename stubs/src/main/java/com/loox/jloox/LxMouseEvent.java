/*
 * Stand-in for com.loox.jloox.LxMouseEvent of the JLoox graphics library (not served by any registry):
 * a mouse event on a component.
 */
package com.loox.jloox;

import java.awt.event.MouseEvent;

/**
 * A mouse event on a component; the source is the view.
 */
public class LxMouseEvent extends java.util.EventObject {
    private final LxComponent component;
    private final transient MouseEvent mouseEvent;

    public LxMouseEvent(LxAbstractView view, LxComponent component, MouseEvent mouseEvent) {
        super(view);
        this.component = component;
        this.mouseEvent = mouseEvent;
    }

    public LxComponent getLxComponent() {
        return component;
    }

    public MouseEvent getMouseEvent() {
        return mouseEvent;
    }

    public int getX() {
        return mouseEvent.getX();
    }

    public int getY() {
        return mouseEvent.getY();
    }
}
