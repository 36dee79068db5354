/*
 * Stand-in for com.loox.jloox.LxContainerAdapter of the JLoox graphics library (not served by any registry):
 * empty container listener.
 */
package com.loox.jloox;

/**
 * A container listener doing nothing; override what is needed.
 */
public abstract class LxContainerAdapter implements LxContainerListener {
    public void componentAdded(LxContainerEvent e) {
    }

    public void componentRemoved(LxContainerEvent e) {
    }
}
