/*
 * Plain stand-in for a network element (a device), not code of the product: the file transfers
 * of the stand-in NE (StandInNE). When a set writes a trigger object of one of its rules, the NE
 * fetches the file named in its objects from the TFTP server named in its objects (get), or sends
 * its configuration there (put), from its own address, and shows the progress in its objects.
 */
package no.dravivio.stubs.ne;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPClient;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.asn1.BER;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

/**
 * The rules, one a line ('#' starts a comment), names as in the values file:
 *
 * <pre>
 * get|put trigger[=value] file=object server=object [progress=object]
 *         [done=object=value ...] [failed=object=value ...]
 * </pre>
 *
 * A rule naming an object the MIBs do not have is left out. A set that writes the trigger (with
 * that value, if one is given) starts the transfer once the set is applied: the file name is the
 * text of the "file" object, the server the address (IpAddress or text) of the "server" object,
 * at UDP port ne.tftp.port (default 69). The progress object is 1 while the transfer runs and 100
 * after it; then the "done" (or, when it failed, the "failed") assignments are made. A fetched
 * file is kept in the folder ne.files when that is given. A put sends the NE's configuration:
 * its current values in an NE's configuration file format, 512 byte blocks of records (a zero
 * length ends a block), each a two-byte length and an SNMPv1 set message of one value.
 */
class FileTransfers {

    private static final class Rule {
        boolean get;
        OID trigger;
        Variable triggerValue;
        OID file;
        OID server;
        String progress;
        final List<VariableBinding> done = new ArrayList<VariableBinding>();
        final List<VariableBinding> failed = new ArrayList<VariableBinding>();
    }

    private final List<Rule> rules = new ArrayList<Rule>();
    private final NeValues values;
    private final Object lock;
    private final InetAddress local;
    private final OctetString community;
    private final int port = Integer.getInteger("ne.tftp.port", 69).intValue();
    private final File store = System.getProperty("ne.files") != null ? new File(System.getProperty("ne.files")) : null;

    /**
     * @param lock what the values are guarded by
     * @param local the NE's address, the one its transfers come from
     * @param community the NE's community, written into each record of its configuration file
     */
    FileTransfers(File rulesFile, NeValues values, Object lock, InetAddress local, OctetString community) throws IOException {
        this.values = values;
        this.lock = lock;
        this.local = local;
        this.community = community;
        try (BufferedReader in = new BufferedReader(new FileReader(rulesFile))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    try {
                        rules.add(parse(line.split("\\s+")));
                    } catch (RuntimeException e) {
                        System.err.println("File transfer rule left out (" + e.getMessage() + "): " + line);
                    }
                }
            }
        }
    }

    int size() {
        return rules.size();
    }

    private Rule parse(String[] tokens) {
        Rule r = new Rule();
        if (!tokens[0].equals("get") && !tokens[0].equals("put")) {
            throw new IllegalArgumentException("get or put expected: " + tokens[0]);
        }
        r.get = tokens[0].equals("get");
        int eq = tokens[1].indexOf('=');
        if (eq > 0) {
            VariableBinding vb = binding(tokens[1]);
            r.trigger = vb.getOid();
            r.triggerValue = vb.getVariable();
        } else {
            r.trigger = values.resolveOid(tokens[1]);
        }
        for (int i = 2; i < tokens.length; i++) {
            eq = tokens[i].indexOf('=');
            String key = eq > 0 ? tokens[i].substring(0, eq) : tokens[i];
            String value = eq > 0 ? tokens[i].substring(eq + 1) : "";
            if (key.equals("file")) {
                r.file = values.resolveOid(value);
            } else if (key.equals("server")) {
                r.server = values.resolveOid(value);
            } else if (key.equals("progress")) {
                r.progress = value;
            } else if (key.equals("done")) {
                r.done.add(binding(value));
            } else if (key.equals("failed")) {
                r.failed.add(binding(value));
            } else {
                throw new IllegalArgumentException("Unknown key " + key);
            }
        }
        if (r.file == null || r.server == null) {
            throw new IllegalArgumentException("file and server are needed");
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
                if (vb.getOid().equals(r.trigger) && (r.triggerValue == null || r.triggerValue.equals(vb.getVariable()))) {
                    Thread t = new Thread(new Runnable() {
                        public void run() {
                            transfer(r);
                        }
                    }, "TFTP " + r.trigger);
                    t.setDaemon(true);
                    t.start();
                }
            }
        }
    }

    private void transfer(Rule r) {
        String name;
        Variable server;
        synchronized (lock) {
            Variable f = values.map().get(r.file);
            name = f instanceof OctetString ? new String(((OctetString) f).getValue(), StandardCharsets.ISO_8859_1) : String.valueOf(f);
            server = values.map().get(r.server);
            progress(r, "1");
        }
        TFTPClient client = new TFTPClient();
        boolean ok = false;
        try {
            InetAddress host = server instanceof IpAddress ? ((IpAddress) server).getInetAddress()
                : InetAddress.getByName(new String(((OctetString) server).getValue(), StandardCharsets.ISO_8859_1));
            client.setDefaultTimeout(Duration.ofSeconds(5));
            client.open(0, local);
            if (r.get) {
                OutputStream out = store != null ? new FileOutputStream(new File(store, new File(name).getName())) : new ByteArrayOutputStream();
                try {
                    int n = client.receiveFile(name, TFTP.BINARY_MODE, out, host, port);
                    System.out.println("TFTP got " + name + " from " + host.getHostAddress() + ": " + n + " bytes");
                } finally {
                    out.close();
                }
            } else {
                byte[] configuration;
                synchronized (lock) {
                    configuration = configuration();
                }
                client.sendFile(name, TFTP.BINARY_MODE, new ByteArrayInputStream(configuration), host, port);
                System.out.println("TFTP sent " + name + " to " + host.getHostAddress());
            }
            ok = true;
        } catch (IOException | RuntimeException e) {
            System.out.println("TFTP " + (r.get ? "get " : "put ") + name + " failed: " + e);
        } finally {
            client.close();
        }
        synchronized (lock) {
            progress(r, "100");
            for (VariableBinding vb : ok ? r.done : r.failed) {
                values.map().put(vb.getOid(), vb.getVariable());
            }
        }
    }

    private byte[] configuration() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<OID, Variable> e : values.map().entrySet()) {
            PDUv1 pdu = new PDUv1();
            pdu.setType(PDU.SET);
            pdu.add(new VariableBinding(e.getKey(), e.getValue()));
            Integer32 version = new Integer32(0);
            ByteArrayOutputStream msg = new ByteArrayOutputStream();
            BER.encodeHeader(msg, BER.SEQUENCE, version.getBERLength() + community.getBERLength() + pdu.getBERLength());
            version.encodeBER(msg);
            community.encodeBER(msg);
            pdu.encodeBER(msg);
            if (out.size() % 512 + msg.size() + 2 > 512) {
                out.write(new byte[512 - out.size() % 512]);
            }
            out.write(msg.size() >> 8);
            out.write(msg.size());
            msg.writeTo(out);
        }
        return out.toByteArray();
    }

    private void progress(Rule r, String value) {
        if (r.progress != null) {
            VariableBinding vb = binding(r.progress + "=" + value);
            values.map().put(vb.getOid(), vb.getVariable());
        }
    }
}
