/*
 * Plain stand-in for a network element (a device), not code of the product: the values the
 * stand-in NE (StandInNE) serves, read from a file in the format of the server's simulator files.
 */
package no.dravivio.stubs.ne;

import com.normevan.mibcompiler.MIBCompiler;
import com.normevan.mibcompiler.MIBNode;
import com.normevan.mibcompiler.SyntaxError;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;

/**
 * The MIB objects of one NE: instance OID to value, in OID order. Names are resolved with the MIB
 * files of the NE type (compiled with the replacement MIB compiler).
 *
 * A values line is "name.index=value" (or "1.3.6...=value"); lines starting with # are comments;
 * a value {NULL} leaves the object out. A type suffix on the name, (i) (i32) (b) (l) (oid) (ba),
 * tells how the text is read; the MIB syntax of the object decides the SNMP type, the suffix only
 * for an object the MIB does not know. Keys of a table or entry node (the sim file's row lists)
 * and names without an index are not objects and are left out.
 */
class NeValues {

    private static final Pattern OBJECT_TYPE = Pattern.compile("\\b([a-z][\\w-]*)\\s+OBJECT-TYPE(.*?)::=", Pattern.DOTALL);
    private static final Pattern INDEX = Pattern.compile("INDEX\\s*\\{([^}]*)\\}");
    private static final Pattern FIRST_ENUM = Pattern.compile("SYNTAX\\s+INTEGER\\s*\\{\\s*[\\w-]+\\s*\\(\\s*(-?\\d+)\\s*\\)");
    private static final Pattern TEXTUAL_CONVENTION = Pattern.compile("\\b([A-Za-z][\\w-]*)\\s*::=\\s*TEXTUAL-CONVENTION(.*?)SYNTAX([^\\n]*)", Pattern.DOTALL);
    private static final Pattern FIXED_SIZE = Pattern.compile("^\\s*OCTET\\s+STRING\\s*\\(\\s*SIZE\\s*\\(\\s*(\\d+)\\s*\\)\\s*\\)");

    private final MIBCompiler mib = new MIBCompiler();
    private final TreeMap<OID, Variable> values = new TreeMap<OID, Variable>();
    /** Per table entry, the names of its INDEX columns, in their order. */
    private final Map<String, List<String>> indexColumns = new HashMap<String, List<String>>();
    /** The objects a manager can't read (MAX-ACCESS not-accessible). */
    private final Set<String> notAccessible = new HashSet<String>();
    /** Per textual convention or column of a fixed-size OCTET STRING syntax, its size. */
    private final Map<String, Integer> fixedSize = new HashMap<String, Integer>();
    /** Per enumerated INTEGER column, its first named number. */
    private final Map<String, String> firstEnum = new HashMap<String, String>();

    /**
     * Compiles every .my file of the folder (a file with a syntax error is reported and skipped).
     */
    void loadMibs(File dir) throws IOException {
        File[] files = dir.listFiles((d, name) -> name.endsWith(".my"));
        if (files == null) {
            System.err.println("No MIB folder " + dir);
            return;
        }
        Arrays.sort(files);
        for (File f : files) {
            try {
                mib.compileFromFile(f.getPath());
            } catch (SyntaxError e) {
                System.err.println(f + ": " + e.getMessage());
                continue;
            }
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
            Matcher tc = TEXTUAL_CONVENTION.matcher(text);
            while (tc.find()) {
                Matcher size = FIXED_SIZE.matcher(tc.group(3));
                if (size.find()) {
                    fixedSize.put(tc.group(1), Integer.valueOf(size.group(1)));
                }
            }
            Matcher m = OBJECT_TYPE.matcher(text);
            while (m.find()) {
                Matcher index = INDEX.matcher(m.group(2));
                if (index.find()) {
                    indexColumns.put(m.group(1), Arrays.asList(index.group(1).trim().split("[\\s,]+")));
                }
                if (m.group(2).matches("(?s).*ACCESS\\s+not-accessible.*")) {
                    notAccessible.add(m.group(1));
                }
                Matcher size = FIXED_SIZE.matcher(m.group(2).replaceFirst("(?s).*?SYNTAX", ""));
                if (size.find()) {
                    fixedSize.put(m.group(1), Integer.valueOf(size.group(1)));
                }
                Matcher first = FIRST_ENUM.matcher(m.group(2));
                if (first.find()) {
                    firstEnum.put(m.group(1), first.group(1));
                }
            }
        }
    }

    /**
     * Gives a row just created through its RowStatus what an agent gives the columns the manager
     * did not set: the first named number of an enumeration, else zero, empty or 0.0.0.0. The
     * readable INDEX columns get their parts of the index; columns that already have a value are
     * left as they are.
     *
     * @param entry the table entry
     * @param index the index of the new row
     */
    void fillNewRow(MIBNode entry, OID index) {
        List<String> skip = indexColumns.getOrDefault(entry.getName(), Collections.<String>emptyList());
        Map<String, Variable> parts = indexParts(skip, index);
        for (MIBNode column : entry.getChildren()) {
            if (parts.containsKey(column.getName()) && !notAccessible.contains(column.getName())) {
                values.putIfAbsent(new OID(column.getOID().toString()).append(index), parts.get(column.getName()));
            }
            String base = baseSyntax(column);
            if (skip.contains(column.getName()) || syntax(column) < 0) {
                continue;
            }
            OID oid = new OID(column.getOID().toString()).append(index);
            if (!values.containsKey(oid)) {
                String zero = base.equals("OID") ? "0.0" : base.equals("IPADDRESS") ? "0.0.0.0"
                    : base.startsWith("INTEGER") || base.startsWith("UNSIGNED") || base.startsWith("COUNTER")
                    || base.equals("GAUGE") || base.equals("TIMETICKS") ? firstEnum.getOrDefault(column.getName(), "0") : "";
                values.put(oid, toVariable(base, "", zero));
            }
        }
    }

    /**
     * @return the values of the INDEX columns of the entry's row of the index, column name to
     *         value; empty when the index does not fit the columns
     */
    Map<String, Variable> indexValues(MIBNode entry, OID index) {
        return indexParts(indexColumns.getOrDefault(entry.getName(), Collections.<String>emptyList()), index);
    }

    /**
     * Splits a row index into the values of its INDEX columns: a number takes one part, an
     * IpAddress four, a fixed-size OCTET STRING its size, another string or OID its length first.
     *
     * @return column name to value; empty when the index does not fit the columns
     */
    private Map<String, Variable> indexParts(List<String> columns, OID index) {
        Map<String, Variable> parts = new HashMap<String, Variable>();
        int pos = 0;
        for (String name : columns) {
            MIBNode node = mib.lookup(name);
            String base = node == null ? null : baseSyntax(node);
            if (base == null || !isKnown(base) || pos >= index.size()) {
                return Collections.emptyMap();
            }
            Integer size = fixedSize.containsKey(name) ? fixedSize.get(name) : fixedSize.get(node.getObjectType().getSyntax());
            int n = base.equals("IPADDRESS") ? 4 : base.equals("OID") || base.equals("OCTETSTRING") ? -1 : 1;
            if (n < 0) {
                n = base.equals("OCTETSTRING") && size != null ? size.intValue() : index.get(pos++);
            }
            if (pos + n > index.size()) {
                return Collections.emptyMap();
            }
            OID value = new OID(index.getValue(), pos, n);
            pos += n;
            if (base.equals("OCTETSTRING")) {
                byte[] bytes = new byte[n];
                for (int i = 0; i < n; i++) {
                    bytes[i] = (byte) value.get(i);
                }
                parts.put(name, new OctetString(bytes));
            } else {
                parts.put(name, toVariable(base, "", base.equals("OID") || base.equals("IPADDRESS") ? value.toDottedString()
                    : String.valueOf(value.getUnsigned(0))));
            }
        }
        return pos == index.size() ? parts : Collections.<String, Variable>emptyMap();
    }

    void loadValues(File file) throws IOException {
        try (BufferedReader r = new BufferedReader(new FileReader(file, StandardCharsets.ISO_8859_1))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("#")) {
                    continue;
                }
                // as the simulator reads it: the value ends at a second '='
                StringTokenizer st = new StringTokenizer(line, "=", true);
                if (st.countTokens() < 2) {
                    continue;
                }
                String key = st.nextToken();
                st.nextToken();
                String text = st.hasMoreTokens() ? st.nextToken() : "";
                Object[] parsed = parse(key, text);
                if (parsed != null) {
                    values.put((OID) parsed[0], (Variable) parsed[1]);
                }
            }
        }
    }

    /**
     * @return {instance OID, value}, or null when the key is not an object or the value does not
     *         fit its type (reported)
     */
    Object[] parse(String key, String text) {
        if ("{NULL}".equalsIgnoreCase(text.trim())) {
            return null;
        }
        String suffix = "";
        int open = key.lastIndexOf('(');
        if (open > 0 && key.endsWith(")")) {
            suffix = key.substring(open + 1, key.length() - 1).toLowerCase();
            key = key.substring(0, open);
        }
        String base;
        OID oid;
        if (Character.isDigit(key.charAt(0))) {
            oid = new OID(key);
            base = null;
        } else {
            int dot = key.indexOf('.');
            if (dot < 0) {
                return null; // no instance: a column-to-table line of the sim file
            }
            MIBNode node = mib.lookup(key.substring(0, dot));
            if (node == null) {
                System.err.println("Not in the MIBs: " + key);
                return null;
            }
            base = mib.baseSyntax(node.getObjectType().getSyntax());
            if (base == null || base.startsWith("SEQUENCE") || node.getChildren().length > 0) {
                return null; // a table or entry: the sim file's list of row indices
            }
            oid = new OID(node.getOID().toString() + key.substring(dot));
        }
        try {
            return new Object[] {oid, toVariable(base, suffix, text)};
        } catch (RuntimeException e) {
            System.err.println("Bad value for " + key + ": " + text);
            return null;
        }
    }

    private Variable toVariable(String base, String suffix, String text) {
        if (base == null || !isKnown(base)) {
            base = suffix.equals("i") || suffix.equals("i32") || suffix.equals("b") ? "INTEGER"
                : suffix.equals("l") ? "COUNTER64" : suffix.equals("oid") ? "OID" : "OCTETSTRING";
        }
        switch (base) {
            case "INTEGER":
            case "INTEGER32":
                return new Integer32((int) number(text));
            case "UNSIGNEDINTEGER32":
                return new UnsignedInteger32(number(text));
            case "GAUGE":
                return new Gauge32(number(text));
            case "COUNTER32":
                return new Counter32(number(text));
            case "TIMETICKS":
                return new TimeTicks(number(text));
            case "COUNTER64":
                return new Counter64(number(text));
            case "OID":
                return resolveOid(text.trim());
            case "IPADDRESS":
                return new IpAddress(text.trim());
            default:
                return new OctetString(suffix.equals("ba") ? bytes(text) : text.getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    private static boolean isKnown(String base) {
        return Arrays.asList("INTEGER", "INTEGER32", "UNSIGNEDINTEGER32", "GAUGE", "COUNTER32", "TIMETICKS",
            "COUNTER64", "OID", "IPADDRESS", "OCTETSTRING", "BITS", "OPAQUE").contains(base);
    }

    /** "3", or an enumeration written "up(1)". */
    private static long number(String text) {
        String t = text.trim();
        int open = t.indexOf('(');
        if (open >= 0 && t.endsWith(")")) {
            t = t.substring(open + 1, t.length() - 1);
        }
        return Long.parseLong(t);
    }

    /** "0x41, 66 0x43": bytes separated by commas or blanks, "0x" for hex. */
    private static byte[] bytes(String text) {
        StringTokenizer st = new StringTokenizer(text, ", ");
        List<Byte> list = new ArrayList<Byte>();
        while (st.hasMoreTokens()) {
            String b = st.nextToken();
            list.add((byte) (b.startsWith("0x") ? Integer.parseInt(b.substring(2), 16) : Integer.parseInt(b)));
        }
        byte[] result = new byte[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    /** A dotted OID or a MIB name with an optional instance suffix. */
    OID resolveOid(String text) {
        if (text.isEmpty() || Character.isDigit(text.charAt(0))) {
            return new OID(text);
        }
        int dot = text.indexOf('.');
        MIBNode node = mib.lookup(dot < 0 ? text : text.substring(0, dot));
        if (node == null) {
            throw new IllegalArgumentException("Not in the MIBs: " + text);
        }
        return new OID(node.getOID().toString() + (dot < 0 ? "" : text.substring(dot)));
    }

    /**
     * @return the MIB node of an instance OID (its longest defined prefix), or null
     */
    MIBNode node(OID oid) {
        return mib.lookupOID(new com.normevan.snmp.OID(oid.toDottedString()));
    }

    /**
     * @return the base syntax of the node, see MIBCompiler.baseSyntax
     */
    String baseSyntax(MIBNode node) {
        return mib.baseSyntax(node.getObjectType().getSyntax());
    }

    /**
     * @return the SNMP syntax (BER tag) of values of the node, or -1 when its type is unknown
     */
    int syntax(MIBNode node) {
        String base = baseSyntax(node);
        if (base == null || !isKnown(base)) {
            return -1;
        }
        return toVariable(base, "", base.equals("OID") ? "0.0" : base.equals("IPADDRESS") ? "0.0.0.0" : "0").getSyntax();
    }

    java.util.NavigableMap<OID, Variable> map() {
        return values;
    }
}
