/*
 * Stand-in for com.loox.jloox.LxContainerListener of the JLoox graphics library (not served by any registry):
 * listener for components added to or removed from a graph.
 */
package com.loox.jloox;

/**
 * Told when a component is added to or removed from a graph.
 */
public interface LxContainerListener extends java.util.EventListener {
    void componentAdded(LxContainerEvent e);

    void componentRemoved(LxContainerEvent e);
}
