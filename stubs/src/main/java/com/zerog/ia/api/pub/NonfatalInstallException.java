/*
 * Stand-in for com.zerog.ia.api.pub.NonfatalInstallException of the InstallAnywhere installer host
 * (not served by any registry).
 */
package com.zerog.ia.api.pub;

/**
 * Failure of an installer action that lets the install go on.
 */
public class NonfatalInstallException extends InstallException {

    private static final long serialVersionUID = 1L;

    public NonfatalInstallException(String message) {
        super(message);
    }
}
