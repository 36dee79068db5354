/*
 * Stand-in for com.zerog.ia.api.pub.InstallerProxy of the InstallAnywhere installer host (not served
 * by any registry). A plain holder of installer variables with the members the project calls.
 */
package com.zerog.ia.api.pub;

import java.util.HashMap;
import java.util.Map;

/**
 * The installer as seen by an installer action: its variables.
 */
public class InstallerProxy {

    private final Map<String, Object> variables = new HashMap<String, Object>();

    /**
     * Replaces each "$NAME$" known as a variable by its value.
     *
     * @param text text holding variable names
     * @return the text with known variables replaced
     */
    public String substitute(String text) {
        String result = text;
        for (Map.Entry<String, Object> entry : variables.entrySet()) {
            result = result.replace(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return result;
    }

    /**
     * Sets an installer variable.
     *
     * @param name variable name, "$NAME$"
     * @param value its value
     */
    public void setVariable(String name, Object value) {
        variables.put(name, value);
    }

    /**
     * Stops the install.
     *
     * @param exitCode exit code of the installer
     */
    public void abortInstallation(int exitCode) {
        throw new IllegalStateException("Installation aborted, exit code " + exitCode);
    }
}
