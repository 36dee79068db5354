/*
 * Stand-in for com.zerog.ia.api.pub.InstallException of the InstallAnywhere installer host (not
 * served by any registry).
 */
package com.zerog.ia.api.pub;

/**
 * Failure of an installer action.
 */
public class InstallException extends Exception {

    private static final long serialVersionUID = 1L;

    public InstallException() {
        super();
    }

    public InstallException(String message) {
        super(message);
    }
}
