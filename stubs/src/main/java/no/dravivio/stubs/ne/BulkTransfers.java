/*
 * Plain stand-in for a network element (a device), not code of the product: the bulk transfers
 * of the stand-in NE (StandInNE). When a set writes the trigger object of one of its rules, the
 * NE connects over TCP from its own address to the server and port named in its objects and
 * sends the data file of the transfer type, zlib compressed when its compress object says so.
 */
package no.dravivio.stubs.ne;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import com.normevan.mibcompiler.MIBNode;

import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

/**
 * The rules, one a line ('#' starts a comment), names as in the values file:
 *
 * <pre>
 * push trigger=value server=object port=object [type=object] [compress=object=value]
 *      [size=object] [TYPE=file ...] [file=file] [pp=entry/moc ...] [dc=entry/moc ...]
 *      [wan=entry/moc ...] [free=entry/moc[/suffix] ...] [wanch=entry/moc ...]
 * </pre>
 *
 * A set that writes the trigger with that value starts a transfer once the set is applied: the
 * file of the value of the "type" object (or the "file" when the rule has no type) is sent to the
 * address (IpAddress or text) of the "server" object at the TCP port of the "port" object, from
 * the NE's address; a type without a file sends nothing. Files are relative to the rules file.
 * A cross-connect document (one with an "xcfoot" element) gets, as the NE's own does, the rows
 * the point-to-point tables of the "pp" entries, the drop-and-continue tables of the "dc" entries
 * and the WAN tables of the "wan" entries (end A a channel of a VC group) (a table entry indexed
 * by slot, port and 5 part CBKLM of both ends, and the layer of its rows) hold at the time of the
 * set, each an "xcdata" element of type "pp", "dc" or "wan"; before them
 * the free TPs ("xcfree" of the entry's moc) of the "free" entries: a row's TP is its index and
 * then the suffix's parts, free unless its "...PortSourceXcUsage" and "...PortSinkXcUsage" are
 * both used (an entry without them: free), and the channels ("xcwan") of the "wanch" entries (a
 * table of VC group channels indexed by slot, port and CBKLM: its "...WanChannel",
 * "...RxSeqNumber", "...WithinCapUpstream" and "...WithinCapDownstream" (true 1), free as a free
 * TP). A free TP that such a row uses is left out.
 * <p>
 * The exchange: the server sends 4 bytes, the NE the file's name (ending ".gz" when compressed);
 * then, for every packet (at most the "size" object's value, 1430 without one), the server sends
 * its 4 byte number and the NE the packet; after the number that follows the last packet the NE
 * closes the connection.
 */
class BulkTransfers {

    private static final class Rule {
        OID trigger;
        Variable triggerValue;
        OID server;
        OID port;
        OID type;
        OID compress;
        Variable compressValue;
        OID size;
        final Map<String, File> files = new HashMap<String, File>();
        /** {"pp", "dc" or "wan", table entry, moc} */
        final List<String[]> xc = new ArrayList<String[]>();
        /** {"free", table entry, moc[, suffix]} */
        final List<String[]> free = new ArrayList<String[]>();
        /** {"wanch", table entry, moc} */
        final List<String[]> channels = new ArrayList<String[]>();
    }

    private final List<Rule> rules = new ArrayList<Rule>();
    private final NeValues values;
    private final InetAddress local;

    /**
     * @param local the NE's address, the one its transfers come from
     */
    BulkTransfers(File rulesFile, NeValues values, InetAddress local) throws IOException {
        this.values = values;
        this.local = local;
        File dir = rulesFile.getAbsoluteFile().getParentFile();
        try (BufferedReader in = new BufferedReader(new FileReader(rulesFile))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    try {
                        rules.add(parse(line.split("\\s+"), dir));
                    } catch (RuntimeException e) {
                        System.err.println("Bulk transfer rule left out (" + e.getMessage() + "): " + line);
                    }
                }
            }
        }
    }

    int size() {
        return rules.size();
    }

    private Rule parse(String[] tokens, File dir) {
        if (!tokens[0].equals("push") || tokens.length < 2) {
            throw new IllegalArgumentException("push trigger=value expected");
        }
        Rule r = new Rule();
        VariableBinding trigger = binding(tokens[1]);
        r.trigger = trigger.getOid();
        r.triggerValue = trigger.getVariable();
        for (int i = 2; i < tokens.length; i++) {
            int eq = tokens[i].indexOf('=');
            if (eq <= 0) {
                throw new IllegalArgumentException("key=value expected: " + tokens[i]);
            }
            String key = tokens[i].substring(0, eq);
            String value = tokens[i].substring(eq + 1);
            if (key.equals("server")) {
                r.server = values.resolveOid(value);
            } else if (key.equals("port")) {
                r.port = values.resolveOid(value);
            } else if (key.equals("type")) {
                r.type = values.resolveOid(value);
            } else if (key.equals("size")) {
                r.size = values.resolveOid(value);
            } else if (key.equals("compress")) {
                VariableBinding vb = binding(value);
                r.compress = vb.getOid();
                r.compressValue = vb.getVariable();
            } else if (key.equals("pp") || key.equals("dc") || key.equals("wan")) {
                r.xc.add((key + "/" + value).split("/"));
            } else if (key.equals("free")) {
                r.free.add((key + "/" + value).split("/"));
            } else if (key.equals("wanch")) {
                r.channels.add((key + "/" + value).split("/"));
            } else {
                r.files.put(key, new File(dir, value));
            }
        }
        if (r.server == null || r.port == null) {
            throw new IllegalArgumentException("server and port are needed");
        }
        return r;
    }

    private VariableBinding binding(String assignment) {
        int eq = assignment.indexOf('=');
        Object[] parsed = eq > 0 ? values.parse(assignment.substring(0, eq), assignment.substring(eq + 1)) : null;
        if (parsed == null) {
            throw new IllegalArgumentException("Bad assignment " + assignment);
        }
        return new VariableBinding((OID) parsed[0], (Variable) parsed[1]);
    }

    /**
     * Starts the transfers whose trigger the set wrote (called with the lock held).
     */
    void afterSet(List<VariableBinding> set) {
        for (VariableBinding vb : set) {
            for (final Rule r : rules) {
                if (vb.getOid().equals(r.trigger) && r.triggerValue.equals(vb.getVariable())) {
                    final Variable server = values.map().get(r.server);
                    final Variable port = values.map().get(r.port);
                    Variable type = r.type == null ? null : values.map().get(r.type);
                    final File file = r.files.get(type == null ? "file" : type.toString());
                    final boolean compressed = r.compress != null && r.compressValue.equals(values.map().get(r.compress));
                    Variable size = r.size == null ? null : values.map().get(r.size);
                    final int packet = size == null || size.toInt() <= 0 ? 1430 : size.toInt();
                    if (file == null || server == null || port == null) {
                        System.out.println("Bulk transfer of type " + type + " not sent: no file, server or port");
                        continue;
                    }
                    final byte[] data;
                    try {
                        data = content(file, r);
                    } catch (IOException e) {
                        System.out.println("Bulk transfer of " + file.getName() + " failed: " + e);
                        continue;
                    }
                    Thread t = new Thread(new Runnable() {
                        public void run() {
                            push(file, data, server, port.toInt(), compressed, packet);
                        }
                    }, "Bulk " + r.trigger);
                    t.setDaemon(true);
                    t.start();
                }
            }
        }
    }

    /**
     * The data of the file, with the rows of the rule's point-to-point and drop-and-continue
     * tables in a cross-connect document.
     */
    private byte[] content(File file, Rule r) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        String text = new String(data, StandardCharsets.UTF_8);
        int foot = text.indexOf("<xcfoot");
        if (r.xc.isEmpty() || foot < 0) {
            return data;
        }
        StringBuilder rows = new StringBuilder();
        for (String[] free : r.free) {
            rows.append(freeTps(free));
        }
        for (String[] channels : r.channels) {
            rows.append(channels(channels));
        }
        foot = text.lastIndexOf('\n', foot) + 1;
        text = text.substring(0, foot) + rows + text.substring(foot);
        rows.setLength(0);
        for (String[] xc : r.xc) {
            String prefix = xc[1].substring(0, xc[1].length() - "Entry".length());
            OID status = values.resolveOid(prefix + "RowStatus");
            for (OID oid : values.map().tailMap(status, false).keySet()) {
                if (!oid.startsWith(status)) {
                    break;
                }
                OID index = new OID(oid.getValue(), status.size(), oid.size() - status.size());
                if (index.size() != 14) {
                    continue;
                }
                String a = tp(index, 0);
                String b = tp(index, 7);
                rows.append("    <xcdata type=\"").append(xc[0]).append("\" moc=\"").append(xc[2]).append("\" a=\"").append(a)
                    .append("\" b=\"").append(b).append('"');
                if (xc[0].equals("dc")) {
                    rows.append(" dctype=\"").append(word(cell(prefix, "DcType", index), null, "uni add", "uni dp", "bi")).append('"');
                }
                Variable pSlot = cell(prefix, "ProtectionTpSlotNumber", index);
                Variable pPort = cell(prefix, "ProtectionTpPortNumber", index);
                Variable pCbklm = cell(prefix, "ProtectionTpCBKLM", index);
                if (pSlot != null && pSlot.toInt() != 0 && pPort != null && pCbklm instanceof OctetString) {
                    String p = pSlot.toInt() + "/" + pPort.toInt() + "/" + ((OctetString) pCbklm).toSubIndex(true);
                    rows.append(" prot=\"").append(p).append('"');
                    text = text.replaceAll("\\s*<xcfree id=\"" + Pattern.quote(p) + "\"[^>]*>", "");
                }
                if (xc[0].equals("pp")) {
                    rows.append(" dir=\"").append(word(cell(prefix, "Direction", index), null, "uni", "bi")).append('"');
                    rows.append(" ptp=\"").append(word(cell(prefix, "ProtectedTp", index), null, "none", "a", "b")).append('"');
                    rows.append(" term=\"").append(word(cell(prefix, "Termination", index), null, "none", "a", "b", "both")).append('"');
                }
                if (xc[0].equals("wan")) {
                    rows.append(" ptp=\"").append(word(cell(prefix, "ProtectedTp", index), null, "none", "a", "b")).append('"');
                }
                Variable descr = cell(prefix, "Description", index);
                if (descr != null) {
                    rows.append(" descr=\"").append(descr.toString().replace("&", "&amp;").replace("\"", "&quot;")
                        .replace("<", "&lt;")).append('"');
                }
                rows.append("/>\n");
                text = text.replaceAll("\\s*<xcfree id=\"(" + Pattern.quote(a) + "|" + Pattern.quote(b) + ")\"[^>]*>", "");
            }
        }
        foot = text.indexOf("<xcfoot");
        foot = text.lastIndexOf('\n', foot) + 1;
        return (text.substring(0, foot) + rows + text.substring(foot)).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The "xcfree" elements of the free TPs of a "free" entry {"free", entry, moc[, suffix]}.
     */
    private String freeTps(String[] free) {
        StringBuilder tps = new StringBuilder();
        String prefix = free[1].substring(0, free[1].length() - "Entry".length());
        OID first = new OID(values.resolveOid(free[1])).append(1);
        boolean usage = false;
        for (MIBNode c : values.node(values.resolveOid(free[1])).getChildren()) {
            usage |= c.getName().endsWith("XcUsage");
        }
        for (OID oid : values.map().tailMap(first, false).keySet()) {
            if (!oid.startsWith(first)) {
                break;
            }
            OID row = new OID(oid.getValue(), first.size(), oid.size() - first.size());
            OID index = free.length > 3 ? new OID(row).append(free[3]) : row;
            Variable source = usage ? cell(prefix, "PortSourceXcUsage", row) : null;
            Variable sink = usage ? cell(prefix, "PortSinkXcUsage", row) : null;
            int available = source == null && sink == null ? 3
                : (source != null && source.toInt() == 1 ? 1 : 0) + (sink != null && sink.toInt() == 1 ? 2 : 0);
            if (index.size() == 7 && available > 0) {
                // TpAvailability 1 (source free) is "b", 2 (sink free) "a", as XcTable2 reads them
                tps.append("    <xcfree id=\"").append(tp(index, 0)).append("\" moc=\"").append(free[2]).append("\" s=\"")
                    .append(new String[] {null, "b", "a", "both"}[available]).append("\"/>\n");
            }
        }
        return tps.toString();
    }

    /**
     * The "xcwan" elements of the channels of a "wanch" entry {"wanch", entry, moc}: each row's TP
     * (its index), channel, received sequence number, capacity and availability.
     */
    private String channels(String[] channels) {
        StringBuilder chs = new StringBuilder();
        String prefix = channels[1].substring(0, channels[1].length() - "Entry".length());
        OID first = new OID(values.resolveOid(channels[1])).append(1);
        for (OID oid : values.map().tailMap(first, false).keySet()) {
            if (!oid.startsWith(first)) {
                break;
            }
            OID row = new OID(oid.getValue(), first.size(), oid.size() - first.size());
            Variable ch = cell(prefix, "WanChannel", row);
            if (row.size() == 7 && ch != null) {
                Variable seq = cell(prefix, "RxSeqNumber", row);
                Variable source = cell(prefix, "PortSourceXcUsage", row);
                Variable sink = cell(prefix, "PortSinkXcUsage", row);
                int available = (source == null || source.toInt() == 1 ? 1 : 0) + (sink == null || sink.toInt() == 1 ? 2 : 0);
                chs.append("    <xcwan id=\"").append(tp(row, 0)).append("\" moc=\"").append(channels[2]).append("\" ch=\"")
                    .append(ch.toInt()).append("\" seq=\"").append(seq == null ? 0 : seq.toInt()).append("\" withinup=\"")
                    .append(truth(cell(prefix, "WithinCapUpstream", row))).append("\" withindown=\"")
                    .append(truth(cell(prefix, "WithinCapDownstream", row))).append("\" s=\"")
                    .append(new String[] {"none", "b", "a", "both"}[available]).append("\"/>\n");
            }
        }
        return chs.toString();
    }

    /** "1" for a truth value true (1), "0" else. */
    private static String truth(Variable value) {
        return value != null && value.toInt() == 1 ? "1" : "0";
    }

    /** The value of a column (by its table's name prefix) in the row of the index, or null. */
    private Variable cell(String prefix, String column, OID index) {
        return values.map().get(new OID(values.resolveOid(prefix + column)).append(index));
    }

    /** The TP "slot/port/K.L.M.N.O" of the index parts from the given one on. */
    private static String tp(OID index, int from) {
        return index.get(from) + "/" + index.get(from + 1) + "/" + new OID(index.getValue(), from + 2, 5);
    }

    /** The word of an enumeration value (1 the first), else the first word. */
    private static String word(Variable value, String... words) {
        int v = value == null ? 1 : value.toInt();
        return v >= 1 && v < words.length ? words[v] : words[1];
    }

    private void push(File file, byte[] data, Variable server, int port, boolean compressed, int packet) {
        try {
            InetAddress host = server instanceof IpAddress ? ((IpAddress) server).getInetAddress()
                : InetAddress.getByName(new String(((OctetString) server).getValue(), StandardCharsets.ISO_8859_1));
            if (compressed) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (DeflaterOutputStream z = new DeflaterOutputStream(out, new Deflater())) {
                    z.write(data);
                }
                data = out.toByteArray();
            }
            try (Socket s = new Socket()) {
                s.bind(new InetSocketAddress(local, 0));
                s.connect(new InetSocketAddress(host, port), 5000);
                s.setSoTimeout(10000);
                DataInputStream in = new DataInputStream(s.getInputStream());
                OutputStream out = s.getOutputStream();
                byte[] number = new byte[4];
                in.readFully(number);
                out.write((file.getName() + (compressed ? ".gz" : "")).getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                for (int off = 0; off < data.length; off += packet) {
                    in.readFully(number);
                    out.write(data, off, Math.min(packet, data.length - off));
                    out.flush();
                }
                in.readFully(number);
            }
            System.out.println("Bulk sent " + file.getName() + (compressed ? " compressed" : "") + " to "
                + host.getHostAddress() + ":" + port + ": " + data.length + " bytes");
        } catch (IOException | RuntimeException e) {
            System.out.println("Bulk transfer of " + file.getName() + " failed: " + e);
        }
    }
}
