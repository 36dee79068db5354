/*
 * Stand-in for com.normevan.mibcompiler.SyntaxError of the outside MIB compiler (not served by
 * any registry).
 */
package com.normevan.mibcompiler;

/**
 * A MIB file that does not follow the SMI syntax, with the line where the fault was found.
 */
public class SyntaxError extends Exception {

    private static final long serialVersionUID = 1L;

    private final int lineNumber;

    public SyntaxError(String message, int lineNumber) {
        super(message + " (line " + lineNumber + ")");
        this.lineNumber = lineNumber;
    }

    public int getLineNumber() {
        return lineNumber;
    }
}
