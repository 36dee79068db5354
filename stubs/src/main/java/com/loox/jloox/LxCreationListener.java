/*
 * Stand-in for com.loox.jloox.LxCreationListener of the JLoox graphics library (not served by any registry):
 * listener for elements created interactively in a view.
 */
package com.loox.jloox;

/**
 * Told when the user has created an element interactively in a view.
 */
public interface LxCreationListener extends java.util.EventListener {
    void elementCreated(LxCreationEvent event);
}
