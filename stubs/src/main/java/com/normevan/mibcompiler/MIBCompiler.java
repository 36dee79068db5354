/*
 * Stand-in for com.normevan.mibcompiler.MIBCompiler, the outside MIB compiler (not served by any
 * registry): compiles SMI .my files into a name <-> OID tree. Serializable, as the code stores a
 * compiled set gzipped in <eq>.gzip.
 */
package com.normevan.mibcompiler;

import com.normevan.snmp.OID;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Compiles MIB modules one file at a time into one OID tree. A definition whose parent is not
 * known yet (defined later, or in a file compiled later) waits until the parent is defined, so
 * the files may come in any order.
 */
public class MIBCompiler implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The SMI types, by name, and the base syntax each stands for. */
    private static final Map<String, String> BASE = new HashMap<String, String>();

    static {
        BASE.put("INTEGER", "INTEGER");
        BASE.put("Integer32", "INTEGER32");
        BASE.put("Unsigned32", "UNSIGNEDINTEGER32");
        BASE.put("OCTET STRING", "OCTETSTRING");
        BASE.put("OBJECT IDENTIFIER", "OID");
        BASE.put("Counter", "COUNTER32");
        BASE.put("Counter32", "COUNTER32");
        BASE.put("Counter64", "COUNTER64");
        BASE.put("Gauge", "GAUGE");
        BASE.put("Gauge32", "GAUGE");
        BASE.put("TimeTicks", "TIMETICKS");
        BASE.put("Opaque", "OPAQUE");
        BASE.put("IpAddress", "IPADDRESS");
        BASE.put("NetworkAddress", "IPADDRESS");
        BASE.put("BITS", "BITS");
        BASE.put("SEQUENCE", "SEQUENCE");
        BASE.put("CHOICE", "CHOICE");
    }

    private final MIBNode root = new MIBNode(null, 0, null);
    private final Map<String, MIBNode> names = new HashMap<String, MIBNode>();
    private final Map<String, String> types = new HashMap<String, String>();
    private final Map<String, MIB> mibs = new LinkedHashMap<String, MIB>();
    /** Definitions waiting for their parent, with the module they belong to. */
    private final List<Object[]> pending = new ArrayList<Object[]>();

    public MIBCompiler() {
        define(null, "ccitt", root, 0);
        define(null, "iso", root, 1);
        define(null, "joint-iso-ccitt", root, 2);
    }

    /**
     * Compiles the modules of one file into the tree.
     *
     * @throws SyntaxError when the file does not follow the SMI syntax; nothing of it is added
     */
    public synchronized void compileFromFile(String fileName) throws SyntaxError, IOException {
        String text = new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.ISO_8859_1);
        List<MibParser.Module> modules = new MibParser(text).parse();
        for (MibParser.Module m : modules) {
            MIB mib = new MIB(m.name);
            mibs.put(m.name, mib);
            for (MibParser.TypeDef t : m.types) {
                types.put(t.name, t.type);
            }
            for (MibParser.OidDef d : m.oids) {
                pending.add(new Object[] {d, mib});
            }
        }
        resolvePending();
    }

    private void resolvePending() {
        boolean progress = true;
        while (progress) {
            progress = false;
            for (Iterator<Object[]> it = pending.iterator(); it.hasNext();) {
                Object[] p = it.next();
                MibParser.OidDef d = (MibParser.OidDef) p[0];
                MIBNode parent = d.parent == null ? root : names.get(d.parent);
                if (parent != null) {
                    it.remove();
                    progress = true;
                    add(d, parent, (MIB) p[1]);
                }
            }
        }
    }

    private void add(MibParser.OidDef d, MIBNode parent, MIB mib) {
        MIBNode node = parent;
        int last = d.arcs.size() - 1;
        for (int i = 0; i < last; i++) {
            node = d.arcNames.get(i) != null ? define(mib, d.arcNames.get(i), node, d.arcs.get(i))
                                             : node.addChild(d.arcs.get(i));
        }
        node = last >= 0 ? define(mib, d.name, node, d.arcs.get(last)) : parent;
        if (last < 0) {
            names.put(d.name, node); // { otherName }: another name of a node
        }
        if (d.syntax != null) {
            node.setObjectType(new ObjectType(d.syntax, d.range));
        }
    }

    private MIBNode define(MIB mib, String name, MIBNode parent, long arc) {
        MIBNode node = parent.addChild(arc);
        node.setName(name);
        names.put(name, node);
        if (mib != null) {
            mib.add(node);
        }
        return node;
    }

    /**
     * @param name a node name such as "ifDescr"
     * @return the node, or null when no compiled MIB defines the name
     */
    public synchronized MIBNode lookup(String name) {
        return names.get(name);
    }

    /**
     * @return the node of the OID or, for an instance OID such as ifDescr.3, of its longest
     *         defined prefix; null when not even the first sub-identifier is known
     */
    public synchronized MIBNode lookupOID(OID oid) {
        MIBNode found = null;
        MIBNode node = root;
        int[] arcs = oid.getValue();
        for (int i = 0; i < arcs.length; i++) {
            node = node.child(arcs[i] & 0xffffffffL);
            if (node == null) {
                break;
            }
            if (node.getName() != null) {
                found = node;
            }
        }
        return found;
    }

    /**
     * Resolves a syntax as written (through textual conventions and type assignments) to its base
     * syntax: INTEGER, INTEGER32, UNSIGNEDINTEGER32, OCTETSTRING, OID, COUNTER32, COUNTER64, GAUGE,
     * TIMETICKS, OPAQUE, IPADDRESS, BITS, SEQUENCE, SEQUENCE OF, CHOICE.
     *
     * @return the base syntax, the type name itself when no compiled module defines it, or null
     *         for a node that is not an OBJECT-TYPE
     */
    public synchronized String baseSyntax(String syntax) {
        String type = syntax;
        for (int depth = 0; type != null && depth < 32; depth++) {
            if (type.startsWith("SEQUENCE OF ")) {
                return "SEQUENCE OF";
            }
            String base = BASE.get(type);
            if (base != null) {
                return base;
            }
            String next = types.get(type);
            if (next == null) {
                return type;
            }
            type = next;
        }
        return type;
    }

    /**
     * @return the compiled modules, in the order they were compiled
     */
    public synchronized MIB[] getMIBs() {
        return mibs.values().toArray(new MIB[0]);
    }
}
