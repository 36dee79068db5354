/*
 * Stand-in for com.loox.jloox.LxContainer of the JLoox graphics library (not served by any registry):
 * what holds graphic components: the graph and the groups.
 */
package com.loox.jloox;

/**
 * Holds graphic components in painting order (the last one is on top).
 */
public interface LxContainer {
    void add(LxComponent comp);

    void add(LxComponent comp, int index);

    void remove(LxComponent comp);

    LxComponent[] getComponents();

    int getComponentCount();

    LxComponent getComponent(int index);

    /** Index of a direct child, or -1. */
    int getComponentIndex(LxComponent comp);

    /** The graph this container belongs to, or null. */
    LxGraph getGraph();
}
