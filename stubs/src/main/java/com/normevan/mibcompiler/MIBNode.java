/*
 * Stand-in for com.normevan.mibcompiler.MIBNode of the outside MIB compiler (not served by any
 * registry).
 */
package com.normevan.mibcompiler;

import com.normevan.snmp.OID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * A node of the OID tree of the compiled MIBs.
 */
public class MIBNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private final long arc;
    private final MIBNode parent;
    private final TreeMap<Long, MIBNode> children = new TreeMap<Long, MIBNode>();
    private ObjectType objectType = new ObjectType(null);

    MIBNode(String name, long arc, MIBNode parent) {
        this.name = name;
        this.arc = arc;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    public OID getOID() {
        return new OID(dotted());
    }

    String dotted() {
        List<Long> arcs = new ArrayList<Long>();
        for (MIBNode n = this; n.parent != null; n = n.parent) {
            arcs.add(0, n.arc);
        }
        StringBuilder sb = new StringBuilder();
        for (Long a : arcs) {
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append(a);
        }
        return sb.toString();
    }

    /**
     * @return the named children, in the order of their sub-identifiers
     */
    public MIBNode[] getChildren() {
        List<MIBNode> named = new ArrayList<MIBNode>();
        for (MIBNode child : children.values()) {
            if (child.name != null) {
                named.add(child);
            }
        }
        return named.toArray(new MIBNode[0]);
    }

    /**
     * @return the type of the node, never null (its syntax is null unless it is an OBJECT-TYPE)
     */
    public ObjectType getObjectType() {
        return objectType;
    }

    void setObjectType(ObjectType type) {
        this.objectType = type;
    }

    MIBNode child(long subId) {
        return children.get(subId);
    }

    MIBNode addChild(long subId) {
        MIBNode child = children.get(subId);
        if (child == null) {
            child = new MIBNode(null, subId, this);
            children.put(subId, child);
        }
        return child;
    }

    public String toString() {
        return name + "(" + dotted() + ")";
    }
}
