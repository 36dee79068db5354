/*
 * Stand-in for com.normevan.mibcompiler.MIB of the outside MIB compiler (not served by any
 * registry).
 */
package com.normevan.mibcompiler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A compiled MIB module and the nodes it defines.
 */
public class MIB implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final List<MIBNode> nodes = new ArrayList<MIBNode>();

    MIB(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    void add(MIBNode node) {
        if (!nodes.contains(node)) {
            nodes.add(node);
        }
    }

    public MIBNode[] getNodes() {
        return nodes.toArray(new MIBNode[0]);
    }

    public String toString() {
        return name;
    }
}
