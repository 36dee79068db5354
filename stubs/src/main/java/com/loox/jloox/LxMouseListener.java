/*
 * Stand-in for com.loox.jloox.LxMouseListener of the JLoox graphics library (not served by any registry):
 * listener for mouse events on a component.
 */
package com.loox.jloox;

/**
 * Receives mouse events on a component shown in a view.
 */
public interface LxMouseListener extends java.util.EventListener {
    void mouseClicked(LxMouseEvent e);

    void mouseDoubleClicked(LxMouseEvent e);

    void mousePressed(LxMouseEvent e);

    void mouseReleased(LxMouseEvent e);
}
