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

    ObjectType(String syntax) {
        this.syntax = syntax;
    }

    public String getSyntax() {
        return syntax;
    }
}
