/*
 * Stand-in for the object type of a node of the outside MIB compiler
 * com.normevan.mibcompiler (not served by any registry).
 */
package com.normevan.mibcompiler;

import java.io.Serializable;

/**
 * The type of a MIB node: the SYNTAX of an OBJECT-TYPE as written (e.g. "DisplayString",
 * "INTEGER", "SEQUENCE OF IfEntry"), null for other nodes. MIBCompiler.baseSyntax resolves it.
 */
public class ObjectType implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String syntax;

    private final String range;

    ObjectType(String syntax) {
        this(syntax, null);
    }

    ObjectType(String syntax, String range) {
        this.syntax = syntax;
        this.range = range;
    }

    public String getSyntax() {
        return syntax;
    }

    /**
     * @return the values the SYNTAX allows as written, e.g. "0..63" or "1|3..5", null for none
     */
    public String getRange() {
        return range;
    }
}
