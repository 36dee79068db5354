/*
 * Stand-in for com.loox.jloox.LxMouseAdapter of the JLoox graphics library (not served by any registry):
 * empty mouse listener.
 */
package com.loox.jloox;

/**
 * A mouse listener doing nothing; override what is needed.
 */
public abstract class LxMouseAdapter implements LxMouseListener {
    public void mouseClicked(LxMouseEvent e) {
    }

    public void mouseDoubleClicked(LxMouseEvent e) {
    }

    public void mousePressed(LxMouseEvent e) {
    }

    public void mouseReleased(LxMouseEvent e) {
    }
}
