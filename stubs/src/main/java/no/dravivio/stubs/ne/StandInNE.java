/*
 * Plain stand-in for a network element (a device), not code of the product: an SNMP agent on
 * this machine's loopback that serves the values of a simulator-style values file, answers sets,
 * and sends traps on request; when a set tells it to, it fetches or sends a file by TFTP
 * (FileTransfers), or sends bulk data over TCP (BulkTransfers). Built on SNMP4J.
 */
package no.dravivio.stubs.ne;

import com.normevan.mibcompiler.MIBNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * The stand-in NE. Start:
 *
 * <pre>
 * java [-Dne.mibs=DIR] [-Dne.community=public] [-Dne.user=U -Dne.auth=MD5|SHA -Dne.password=P]
 *      [-Dne.uma.port=17476 -Dne.uma.connection.port=P [-Dne.uma.user=admin -Dne.uma.password=COMMUNITY]
 *       [-Dne.uma.timeout=3600]] [-Dne.transfers=FILE [-Dne.tftp.port=69] [-Dne.files=DIR]] [-Dne.bulk=FILE] [-Dne.rows=FILE]
 *      [-Dne.traplog=FILE]
 *      no.dravivio.stubs.ne.StandInNE neType valuesFile [ip:]port [trapHost trapPort ...]
 * </pre>
 *
 * The MIBs are the .my files of ../res/mibs/neType (or ne.mibs). It answers get, getNext,
 * getBulk and set in SNMPv1 and v2c (community ne.community, default "public") and SNMPv3 (the
 * user ne.user with MD5 or SHA authentication, no privacy). sysUpTime.0 counts from the start
 * unless the values file gives it; like any SNMPv3 capable agent it also serves the snmpEngine group
 * (SNMP-FRAMEWORK-MIB), which sorts after the enterprise objects. Sets change the values in memory
 * (a number outside the range of its object's MIB syntax is refused with wrongValue); a RowStatus column creates
 * (createAndGo 4, createAndWait 5; refused with inconsistentValue on a row there is, with noCreation
 * on an index outside the range of its INDEX objects' syntax) and destroys (6) rows. A switch command
 * set to manual or forced makes the switch source the current source (see switchSource); an MSP row
 * made or destroyed sets the MSP usage of its ports (see mspPorts), a cross-connect row the XC usage
 * of its ends (see xcUsage).
 *
 * With ne.uma.port it also answers UMA (see UmaResponder) on that TCP port of the same address,
 * and accepts connections on ne.uma.connection.port (the port the server probes first); the
 * community of a UMA session is then a community of the agent too. The UMA user's password is the
 * community unless ne.uma.password gives it.
 *
 * With the rules of ne.transfers (default ../res/config/sim/neType.transfers, when it exists) a
 * set of a trigger object makes it fetch a file from, or send its configuration to, a TFTP server
 * (see FileTransfers).
 * <p>
 * With the rules of ne.bulk (default ../res/config/sim/neType.bulk, when it exists) a set of a
 * trigger object makes it send a data file to the server over TCP (see BulkTransfers).
 * <p>
 * With the rules of ne.rows (default ../res/config/sim/neType.rows, when it exists) creating or
 * destroying a row also creates or destroys the rows the NE derives from it, and setting a column
 * makes or removes the rows its value implies (see loadDerivedRows), or gives another column its value;
 * a rule "entry address column=value ..." gives the table a row of the address it serves on.
 *
 * A trap goes to every trap host and port given, once with the community and once with the
 * community of each UMA session whose user has traps enabled (a logged-on manager drops the others).
 * With the rules of ne.traplog (default ../res/config/sim/neType.traplog, when it exists) each trap
 * it sends, or is told to log only ("log ..."), is a row of its trap log (see TrapLog).
 * <p>
 * Commands on standard input:
 * <pre>
 * trap v1 enterprise generic specific [name.index=value ...]
 * trap v2c trapOID [name.index=value ...]
 * log v1 ... | log v2c ...  (logs the trap as "trap" does, without sending it)
 * uma end user      (ends the UMA sessions of the user)
 * quit
 * </pre>
 * Names and values are written as in the values file (type suffixes allowed).
 */
public class StandInNE implements CommandResponder {

    private static final OID SYS_UPTIME = new OID("1.3.6.1.2.1.1.3.0");
    private static final OID ENGINE_ID = new OID("1.3.6.1.6.3.10.2.1.1.0");
    private static final OID ENGINE_BOOTS = new OID("1.3.6.1.6.3.10.2.1.2.0");
    private static final OID ENGINE_TIME = new OID("1.3.6.1.6.3.10.2.1.3.0");
    private static final OID ENGINE_MAX_SIZE = new OID("1.3.6.1.6.3.10.2.1.4.0");

    private final NeValues values;
    private final OctetString community;
    private final long started = System.currentTimeMillis();
    private final boolean dynamicUptime;
    private Snmp snmp;
    private InetAddress address;
    private UmaResponder uma;
    private FileTransfers transfers;
    private BulkTransfers bulk;
    private TrapLog trapLog;
    /** Per RowStatus column, the RowStatus columns of derived rows and their index orders. */
    private final Map<OID, List<Object[]>> derivedRows = new HashMap<OID, List<Object[]>>();
    /** Per column, the rows its values imply: {values, derived entry, index order, index suffix, column values}. */
    private final Map<OID, List<Object[]>> valueRows = new HashMap<OID, List<Object[]>>();
    /** Per row (derived entry and index) a value made, the valueRows rule that made it. */
    private final Map<OID, Object[]> madeBy = new HashMap<OID, Object[]>();
    /**
     * Per table entry (or column), the tables whose rows use its rows (the column's values):
     * {table entry, index part ranges, the values or null}.
     */
    private final Map<OID, List<Object[]>> usedBy = new HashMap<OID, List<Object[]>>();
    /** Per column, the tables whose row of the same index a value of it ends a path in: {values, table entry}. */
    private final Map<OID, List<Object[]>> endsBy = new HashMap<OID, List<Object[]>>();
    /** Per column, the columns whose row of the same index takes its value. */
    private final Map<OID, List<OID>> copies = new HashMap<OID, List<OID>>();
    /** Per table entry, the columns a new row takes from another table's row: {column, its source, index parts}. */
    private final Map<OID, List<Object[]>> takes = new HashMap<OID, List<Object[]>>();
    /** Per derived table entry and index of a row of a, the rows the lines gave it so far. */
    private final Map<OID, Integer> derivedCount = new HashMap<OID, Integer>();

    StandInNE(NeValues values, String community) {
        this.values = values;
        this.community = new OctetString(community);
        this.dynamicUptime = !values.map().containsKey(SYS_UPTIME);
        if (dynamicUptime) {
            values.map().put(SYS_UPTIME, new TimeTicks(0));
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("Usage: StandInNE neType valuesFile [ip:]port [trapHost trapPort ...]");
            System.exit(1);
        }
        NeValues values = new NeValues();
        values.loadMibs(new File(System.getProperty("ne.mibs", "../res/mibs/" + args[0])));
        values.loadValues(new File(args[1]));
        StandInNE ne = new StandInNE(values, System.getProperty("ne.community", "public"));
        String ip = args[2].indexOf(':') >= 0 ? args[2].substring(0, args[2].indexOf(':')) : "127.0.0.1";
        int port = Integer.parseInt(args[2].substring(args[2].indexOf(':') + 1));
        ne.start(InetAddress.getByName(ip), port, System.getProperty("ne.user"),
                 System.getProperty("ne.auth", "MD5"), System.getProperty("ne.password"));
        System.out.println("StandInNE " + args[0] + " serving " + values.map().size() + " objects on "
                           + ip + "/" + port + ", engine id " + new OctetString(ne.snmp.getLocalEngineID()).toHexString());
        if (System.getProperty("ne.uma.port") != null) {
            int umaPort = Integer.parseInt(System.getProperty("ne.uma.port"));
            int checkPort = Integer.parseInt(System.getProperty("ne.uma.connection.port", "23"));
            ne.uma = new UmaResponder(System.getProperty("ne.uma.user", "admin"),
                System.getProperty("ne.uma.password", ne.community.toString()), Integer.parseInt(System.getProperty("ne.uma.timeout", "3600")));
            ne.uma.start(InetAddress.getByName(ip), umaPort, checkPort);
            System.out.println("UMA on " + ip + "/" + umaPort + ", connection check port " + checkPort);
        }
        File rules = new File(System.getProperty("ne.transfers", "../res/config/sim/" + args[0] + ".transfers"));
        if (rules.isFile()) {
            ne.transfers = new FileTransfers(rules, values, ne, ne.address, ne.community);
            System.out.println(ne.transfers.size() + " file transfer rules of " + rules);
        }
        File rowRules = new File(System.getProperty("ne.rows", "../res/config/sim/" + args[0] + ".rows"));
        if (rowRules.isFile()) {
            ne.loadDerivedRows(rowRules);
        }
        File bulkRules = new File(System.getProperty("ne.bulk", "../res/config/sim/" + args[0] + ".bulk"));
        if (bulkRules.isFile()) {
            ne.bulk = new BulkTransfers(bulkRules, values, ne.address);
            System.out.println(ne.bulk.size() + " bulk transfer rules of " + bulkRules);
        }
        File logRules = new File(System.getProperty("ne.traplog", "../res/config/sim/" + args[0] + ".traplog"));
        if (logRules.isFile()) {
            ne.trapLog = new TrapLog(logRules, values);
            System.out.println(ne.trapLog.size() + " trap log rules of " + logRules);
        }
        List<UdpAddress> trapTargets = new ArrayList<UdpAddress>();
        for (int i = 3; i + 1 < args.length; i += 2) {
            trapTargets.add(new UdpAddress(InetAddress.getByName(args[i]), Integer.parseInt(args[i + 1])));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.equals("quit")) {
                break;
            }
            if (line.isEmpty()) {
                continue;
            }
            try {
                if (line.startsWith("uma end ") && ne.uma != null) {
                    System.out.println(ne.uma.endSessions(line.substring(8).trim()) + " sessions ended");
                    continue;
                }
                if (line.startsWith("log ")) {
                    ne.logTrap(line.substring(4).trim().split("\\s+"));
                    System.out.println("trap logged");
                    continue;
                }
                if (!line.startsWith("trap ")) {
                    throw new IllegalArgumentException("Unknown command");
                }
                if (trapTargets.isEmpty()) {
                    throw new IllegalArgumentException("No trap host and port given at the start");
                }
                ne.logTrap(line.substring(5).trim().split("\\s+"));
                for (UdpAddress to : trapTargets) {
                    ne.sendTrap(line.substring(5).trim().split("\\s+"), to);
                }
                System.out.println("trap sent");
            } catch (RuntimeException e) {
                System.out.println("error: " + e.getMessage());
            }
        }
        if (line == null) {
            Thread.currentThread().join(); // no more commands: serve until killed
        }
        ne.snmp.close();
        System.exit(0);
    }

    void start(InetAddress ip, int port, String user, String auth, String password) throws IOException {
        address = ip;
        SecurityProtocols protocols = SecurityProtocols.getInstance();
        protocols.addAuthenticationProtocol(new AuthMD5());
        protocols.addAuthenticationProtocol(new AuthSHA());
        byte[] engineID = MPv3.createLocalEngineID(new OctetString("StandInNE-" + ip.getHostAddress() + ":" + port));
        USM usm = new USM(protocols, new OctetString(engineID), 1);
        if (user != null) {
            OID protocol = "SHA".equalsIgnoreCase(auth) ? AuthSHA.ID : AuthMD5.ID;
            usm.addUser(new UsmUser(new OctetString(user), protocol, new OctetString(password), null, null),
                        new OctetString(engineID));
        }
        MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
        dispatcher.addMessageProcessingModel(new MPv1());
        dispatcher.addMessageProcessingModel(new MPv2c());
        dispatcher.addMessageProcessingModel(new MPv3(usm));
        snmp = new Snmp(dispatcher, new DefaultUdpTransportMapping(new UdpAddress(ip, port)));
        snmp.addCommandResponder(this);
        snmp.listen();
        values.map().put(ENGINE_ID, new OctetString(engineID));
        values.map().put(ENGINE_BOOTS, new Integer32(1));
        values.map().put(ENGINE_TIME, new Integer32(0));
        values.map().put(ENGINE_MAX_SIZE, new Integer32(65507));
    }

    // ---- requests

    public synchronized <A extends org.snmp4j.smi.Address> void processPdu(CommandResponderEvent<A> event) {
        PDU request = event.getPDU();
        if (request == null || event.isProcessed()) {
            return;
        }
        boolean v1 = event.getMessageProcessingModel() == MPv1.ID;
        if (event.getSecurityModel() != SecurityModel.SECURITY_MODEL_USM && !community.equals(new OctetString(event.getSecurityName()))
            && (uma == null || !uma.isSessionCommunity(new OctetString(event.getSecurityName()).toString()))) {
            return; // a wrong community is not answered
        }
        PDU response;
        switch (request.getType()) {
            case PDU.GET:
                response = get(request, v1);
                break;
            case PDU.GETNEXT:
                response = getNext(request, v1);
                break;
            case PDU.GETBULK:
                if (v1) {
                    return; // not an SNMPv1 request
                }
                response = getBulk(request);
                break;
            case PDU.SET:
                response = set(request, v1);
                break;
            default:
                return;
        }
        event.setProcessed(true);
        try {
            event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(),
                event.getSecurityModel(), event.getSecurityName(), event.getSecurityLevel(), response,
                event.getMaxSizeResponsePDU(), event.getStateReference(), new StatusInformation());
        } catch (Exception e) {
            System.err.println("Response not sent: " + e);
        }
    }

    private PDU answer(PDU request, List<VariableBinding> vbs, int status, int index) {
        PDU response = (PDU) request.clone();
        response.setType(PDU.RESPONSE);
        if (status != PDU.noError) {
            vbs = new ArrayList<VariableBinding>(request.getVariableBindings());
        }
        response.setVariableBindings(vbs);
        response.setErrorStatus(status);
        response.setErrorIndex(index);
        if (response instanceof ScopedPDU && ((ScopedPDU) response).getContextEngineID() == null) {
            ((ScopedPDU) response).setContextEngineID(new OctetString(snmp.getLocalEngineID()));
        }
        return response;
    }

    private Variable read(OID oid) {
        if (dynamicUptime && oid.equals(SYS_UPTIME)) {
            return new TimeTicks((System.currentTimeMillis() - started) / 10);
        }
        if (oid.equals(ENGINE_TIME)) {
            return new Integer32((int) ((System.currentTimeMillis() - started) / 1000));
        }
        return values.map().get(oid);
    }

    private PDU get(PDU request, boolean v1) {
        List<VariableBinding> out = new ArrayList<VariableBinding>();
        for (int i = 0; i < request.size(); i++) {
            OID oid = request.get(i).getOid();
            Variable v = read(oid);
            if (v == null) {
                if (v1) {
                    return answer(request, null, PDU.noSuchName, i + 1);
                }
                MIBNode node = values.node(oid);
                boolean object = node != null && node.getOID().length() == oid.size() - 1
                    && values.syntax(node) >= 0;
                v = object ? Null.noSuchInstance : Null.noSuchObject;
            }
            out.add(new VariableBinding(oid, v));
        }
        return answer(request, out, PDU.noError, 0);
    }

    private VariableBinding next(OID oid) {
        Map.Entry<OID, Variable> e = values.map().higherEntry(oid);
        return e == null ? null : new VariableBinding(e.getKey(), read(e.getKey()));
    }

    private PDU getNext(PDU request, boolean v1) {
        List<VariableBinding> out = new ArrayList<VariableBinding>();
        for (int i = 0; i < request.size(); i++) {
            OID oid = request.get(i).getOid();
            VariableBinding next = next(oid);
            if (next == null) {
                if (v1) {
                    return answer(request, null, PDU.noSuchName, i + 1);
                }
                next = new VariableBinding(oid, Null.endOfMibView);
            }
            out.add(next);
        }
        return answer(request, out, PDU.noError, 0);
    }

    private PDU getBulk(PDU request) {
        List<VariableBinding> out = new ArrayList<VariableBinding>();
        int n = request.size();
        int nonRepeaters = Math.max(0, Math.min(request.getNonRepeaters(), n));
        for (int i = 0; i < nonRepeaters; i++) {
            OID oid = request.get(i).getOid();
            VariableBinding next = next(oid);
            out.add(next != null ? next : new VariableBinding(oid, Null.endOfMibView));
        }
        OID[] cursor = new OID[n - nonRepeaters];
        for (int j = 0; j < cursor.length; j++) {
            cursor[j] = request.get(nonRepeaters + j).getOid();
        }
        int repetitions = Math.min(Math.max(0, request.getMaxRepetitions()), 100);
        for (int r = 0; r < repetitions && cursor.length > 0; r++) {
            boolean allEnd = true;
            for (int j = 0; j < cursor.length; j++) {
                VariableBinding next = next(cursor[j]);
                if (next == null) {
                    out.add(new VariableBinding(cursor[j], Null.endOfMibView));
                } else {
                    out.add(next);
                    cursor[j] = next.getOid();
                    allEnd = false;
                }
            }
            if (allEnd) {
                break;
            }
        }
        return answer(request, out, PDU.noError, 0);
    }

    /**
     * Checks every binding first, then applies them all (or none).
     */
    private PDU set(PDU request, boolean v1) {
        List<VariableBinding> out = new ArrayList<VariableBinding>();
        for (int i = 0; i < request.size(); i++) {
            VariableBinding vb = request.get(i);
            Variable old = values.map().get(vb.getOid());
            MIBNode column = values.node(vb.getOid());
            int syntax;
            if (old != null) {
                syntax = old.getSyntax();
            } else if (column != null && values.syntax(column) >= 0) {
                syntax = values.syntax(column);
            } else {
                return answer(request, null, v1 ? PDU.noSuchName : PDU.noCreation, i + 1);
            }
            if (vb.getVariable().getSyntax() != syntax) {
                return answer(request, null, v1 ? PDU.badValue : PDU.wrongType, i + 1);
            }
            if (column != null && !inRange(column.getObjectType().getRange(), vb.getVariable())) {
                return answer(request, null, v1 ? PDU.badValue : PDU.wrongValue, i + 1);
            }
            if (column != null && removesUsed(new OID(column.getOID().toString()), new OID(vb.getOid().getValue(),
                column.getOID().length(), vb.getOid().size() - column.getOID().length()), vb.getVariable())) {
                return answer(request, null, v1 ? PDU.badValue : PDU.inconsistentValue, i + 1);
            }
            boolean create = column != null && isRowStatus(column) && (vb.getVariable().toInt() == 4 || vb.getVariable().toInt() == 5);
            if (create && old != null && !vb.getOid().equals(new OID(column.getOID().toString()).append(0))) {
                // a row there is (a scalar's instance .0 is none) is not created again
                return answer(request, null, v1 ? PDU.badValue : PDU.inconsistentValue, i + 1);
            }
            if (create && !indexInRange(column, vb.getOid())) {
                // nor a row whose index is outside the range of an INDEX object's syntax
                return answer(request, null, v1 ? PDU.noSuchName : PDU.noCreation, i + 1);
            }
            out.add(vb);
        }
        for (VariableBinding vb : out) {
            MIBNode column = values.node(vb.getOid());
            if (column != null && isRowStatus(column)) {
                mspPorts(column, vb);
                setRowStatus(column, vb);
                xcUsage(column, vb);
            } else {
                values.map().put(vb.getOid(), vb.getVariable());
                switchSource(column, vb);
                if (column != null) {
                    OID columnOid = new OID(column.getOID().toString());
                    followValue(columnOid, new OID(vb.getOid().getValue(), columnOid.size(), vb.getOid().size() - columnOid.size()));
                }
            }
        }
        if (transfers != null) {
            transfers.afterSet(out);
        }
        if (bulk != null) {
            bulk.afterSet(out);
        }
        return answer(request, out, PDU.noError, 0);
    }

    /**
     * A switch command (an object "...SwitchCommand") set to manual (1) or forced (2) switches the
     * selection to the switch source: "...CurrentSource" (same prefix and instance) takes the
     * value of "...SwitchSource".
     */
    private void switchSource(MIBNode node, VariableBinding vb) {
        String name = node == null ? "" : node.getName();
        if (name.endsWith("SwitchCommand") && vb.getVariable().toInt() > 0) {
            String prefix = name.substring(0, name.length() - "SwitchCommand".length());
            String instance = vb.getOid().toDottedString().substring(node.getOID().toString().length());
            Variable source = values.map().get(values.resolveOid(prefix + "SwitchSource" + instance));
            if (source != null) {
                values.map().put(values.resolveOid(prefix + "CurrentSource" + instance), source);
            }
        }
    }

    /**
     * A row of an MSP table ("...SdhProtMspRowStatus", indexed by its working port S.P) made or
     * destroyed makes its working port working (2) and its protection port (the row's
     * "...SdhProtMspProtectionSlotNumber" and "...SdhProtMspProtectionPortNumber") protection (3),
     * or both unprotected (1) again, in the ports' "...SdhPortMspUsage" and
     * "...SdhPortMspProtectionStatus" (same prefix).
     */
    private void mspPorts(MIBNode column, VariableBinding vb) {
        String name = column.getName();
        int status = vb.getVariable().toInt();
        if (!name.endsWith("SdhProtMspRowStatus") || (status != 4 && status != 5 && status != 6)) {
            return;
        }
        String prefix = name.substring(0, name.length() - "SdhProtMspRowStatus".length());
        String working = vb.getOid().toDottedString().substring(column.getOID().toString().length());
        Variable slot = values.map().get(values.resolveOid(prefix + "SdhProtMspProtectionSlotNumber" + working));
        Variable port = values.map().get(values.resolveOid(prefix + "SdhProtMspProtectionPortNumber" + working));
        mspUsage(prefix, working, status == 6 ? 1 : 2);
        if (slot != null && port != null) {
            mspUsage(prefix, "." + slot + "." + port, status == 6 ? 1 : 3);
        }
    }

    private void mspUsage(String prefix, String port, int usage) {
        for (String column : new String[] {"SdhPortMspUsage", "SdhPortMspProtectionStatus"}) {
            OID oid = values.resolveOid(prefix + column + port);
            if (values.map().containsKey(oid)) {
                values.map().put(oid, new Integer32(usage));
            }
        }
    }

    /**
     * Whether a number is one of the values of the range of its MIB syntax ("0..63", "1|3..5");
     * any value is when there is no range or the value is no number.
     */
    private static boolean inRange(String range, Variable value) {
        if (range == null || !(value instanceof Integer32)) {
            return true;
        }
        long v = value.toLong();
        for (String part : range.split("\\|")) {
            String[] bounds = part.split("\\.\\.");
            if (v >= Long.parseLong(bounds[0]) && v <= Long.parseLong(bounds[bounds.length - 1])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether each part of the index of the column's instance is in the range of the MIB syntax
     * of its INDEX object.
     */
    private boolean indexInRange(MIBNode column, OID instance) {
        OID columnOid = new OID(column.getOID().toString());
        MIBNode entry = values.node(new OID(columnOid.getValue(), 0, columnOid.size() - 1));
        OID index = new OID(instance.getValue(), columnOid.size(), instance.size() - columnOid.size());
        if (entry == null) {
            return true;
        }
        for (Map.Entry<String, Variable> part : values.indexValues(entry, index).entrySet()) {
            if (!inRange(values.node(values.resolveOid(part.getKey())).getObjectType().getRange(), part.getValue())) {
                return false;
            }
        }
        return true;
    }

    private static boolean isRowStatus(MIBNode column) {
        String syntax = column.getObjectType().getSyntax();
        return column.getName().endsWith("RowStatus") || (syntax != null && syntax.endsWith("RowStatus"));
    }

    /**
     * createAndGo makes the row active, createAndWait notInService (a new row gets the agent's
     * values of the columns not set, see NeValues.fillNewRow), destroy removes every column of
     * the row.
     */
    private void setRowStatus(MIBNode column, VariableBinding vb) {
        int status = vb.getVariable().toInt();
        OID columnOid = new OID(column.getOID().toString());
        OID index = new OID(vb.getOid().getValue(), columnOid.size(), vb.getOid().size() - columnOid.size());
        setRowStatus(columnOid, index, status);
        for (Object[] rule : derivedRows.getOrDefault(columnOid, Collections.<Object[]>emptyList())) {
            int[] order = (int[]) rule[1];
            if (order.length == index.size()) {
                int[] derived = new int[order.length];
                for (int i = 0; i < order.length; i++) {
                    derived[i] = index.get(order[i] - 1);
                }
                setRowStatus((OID) rule[0], new OID(derived), status);
            }
        }
    }

    /**
     * Reads the rules of the rows the NE makes and removes with rows of another table, one a line
     * ('#' starts a comment): "rowStatusColumn derivedRowStatusColumn i,j,..." where the index of
     * the derived row is made of the index parts i, j, ... (from 1) of the row's index; e.g.
     * "aRowStatus bRowStatus 2,3,1" makes row 2.1.1 of b with row 1.2.1 of a. A line
     * "aEntry bEntry i,j,... suffix" gives each row of a that the NE has at the start the rows of b
     * indexed by the parts i, j, ... of its index and then each index of the suffix, whose parts may
     * be ranges: "aEntry bEntry 1,2 1.1-3" gives row 2.5 of a the rows 2.5.1.1, 2.5.1.2, 2.5.1.3 of b;
     * "bColumn=v" after the suffix gives the column of these rows the value v, "bColumn=n" the row's
     * number among the rows such lines give the row of a (1, 2, ... in the lines' order).
     * A line "aColumn=v,w bEntry i,j,... [suffix]" makes the rows of b (indexed so) when a set gives
     * the column of a row one of the values v, w, ... and removes them when a set gives it another,
     * and so on for the rows those rows imply; "bColumn=x" after it gives such a row the value x
     * when the line makes it (or takes it over from a line of other values of the column, which
     * then leaves it), a row the NE starts with keeps its own. A line "bEntry used cEntry i-j,k-l ..." makes a row
     * of b in use while c has a row whose index parts i to j (or k to l, ...) are its index: a set
     * that would remove a row in use is refused (inconsistentValue), as the NE refuses to take away
     * what a cross-connect or monitor uses. A line "bEntry ends aColumn=v,w" makes a row of b used
     * (2) in its "...XcUsage" columns while the column of a has one of the values in the row of the
     * same index (the path it carries ends there). The values the NE starts with imply their rows
     * and usage as a set of them does. A line "aColumn=v,w used cEntry i-j ..." makes the values v,
     * w, ... of the column of a row in use as a "used" line does a row: a set that would give it
     * another value is refused. A line "aColumn copy bColumn" gives the column of b the value a set
     * gives the column of a, in the row of the same index. A line "bColumn takes aColumn i-j" gives
     * the column of a row of b made by a set of its RowStatus the value of the column of a in the
     * row whose index is the parts i to j of the new row's index.
     */
    void loadDerivedRows(File rules) throws IOException {
        for (String line : Files.readAllLines(rules.toPath())) {
            String[] f = line.replaceAll("#.*", "").trim().split("\\s+");
            if (f.length == 4 && f[1].equals("takes")) {
                String[] range = f[3].split("-");
                OID column = values.resolveOid(f[0]);
                takes.computeIfAbsent(new OID(column.getValue(), 0, column.size() - 1), k -> new ArrayList<Object[]>())
                    .add(new Object[] {column, values.resolveOid(f[2]), new int[] {Integer.parseInt(range[0]), Integer.parseInt(range[range.length - 1])}});
            } else if (f.length == 3 && f[1].equals("copy")) {
                copies.computeIfAbsent(values.resolveOid(f[0]), k -> new ArrayList<OID>()).add(values.resolveOid(f[2]));
            } else if (f.length == 3 && f[1].equals("ends")) {
                endsBy.computeIfAbsent(values.resolveOid(f[2].substring(0, f[2].indexOf('='))), k -> new ArrayList<Object[]>())
                    .add(new Object[] {valuesOf(f[2]), values.resolveOid(f[0])});
            } else if (f.length == 4 && f[1].equals("used")) {
                String[] parts = f[3].split(",");
                int[][] ranges = new int[parts.length][];
                for (int i = 0; i < parts.length; i++) {
                    String[] range = parts[i].split("-");
                    ranges[i] = new int[] {Integer.parseInt(range[0]), Integer.parseInt(range[range.length - 1])};
                }
                usedBy.computeIfAbsent(values.resolveOid(f[0].replaceAll("=.*", "")), k -> new ArrayList<Object[]>())
                    .add(new Object[] {values.resolveOid(f[2]), ranges, f[0].contains("=") ? valuesOf(f[0]) : null});
            } else if (f.length >= 2 && f[1].equals("address")) { // a row of the address it serves on
                OID index = new OID(address.getHostAddress());
                values.fillNewRow(values.node(values.resolveOid(f[0])), index);
                for (int i = 2; i < f.length; i++) {
                    assign(f[i], index, null);
                }
            } else if (f.length >= 3) {
                String[] parts = f[2].split(",");
                int[] order = new int[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    order[i] = Integer.parseInt(parts[i].trim());
                }
                if (f[0].contains("=")) {
                    boolean suffixed = f.length >= 4 && !f[3].contains("=");
                    valueRows.computeIfAbsent(values.resolveOid(f[0].substring(0, f[0].indexOf('='))), k -> new ArrayList<Object[]>())
                        .add(new Object[] {valuesOf(f[0]), values.resolveOid(f[1]), order, suffixed ? f[3] : "",
                            Arrays.copyOfRange(f, suffixed ? 4 : 3, f.length)});
                    continue;
                }
                if (f.length >= 4) {
                    deriveRows(values.resolveOid(f[0]), values.resolveOid(f[1]), order, f[3], Arrays.copyOfRange(f, 4, f.length));
                    continue;
                }
                derivedRows.computeIfAbsent(values.resolveOid(f[0]), k -> new ArrayList<Object[]>())
                    .add(new Object[] {values.resolveOid(f[1]), order});
            }
        }
        Set<OID> columns = new HashSet<OID>(valueRows.keySet());
        columns.addAll(endsBy.keySet());
        for (OID column : columns) {
            for (OID oid : new ArrayList<OID>(values.map().tailMap(column).keySet())) {
                if (!oid.startsWith(column)) {
                    break;
                }
                followValue(column, new OID(oid.getValue(), column.size(), oid.size() - column.size()));
            }
        }
    }

    /** The values v, w, ... of a rule's "column=v,w,...". */
    private static List<Integer> valuesOf(String columnValues) {
        List<Integer> values = new ArrayList<Integer>();
        for (String v : columnValues.substring(columnValues.indexOf('=') + 1).split(",")) {
            values.add(Integer.valueOf(v.trim()));
        }
        return values;
    }

    /**
     * Makes or removes the rows the value of the column of the row implies, and gives the columns
     * it is copied to the value (see loadDerivedRows).
     */
    @SuppressWarnings("unchecked")
    private void followValue(OID column, OID index) {
        List<Object[]> rules = valueRows.getOrDefault(column, Collections.<Object[]>emptyList());
        Variable v = values.map().get(new OID(column).append(index));
        Set<OID> kept = new HashSet<OID>(); // the rows (entry and index) the value implies
        for (Object[] rule : rules) {
            for (OID row : impliedRows((int[]) rule[2], (String) rule[3], index)) {
                if (v != null && ((List<Integer>) rule[0]).contains(v.toInt())) {
                    kept.add(new OID((OID) rule[1]).append(row));
                }
            }
        }
        for (Object[] rule : rules) {
            boolean implied = v != null && ((List<Integer>) rule[0]).contains(v.toInt());
            OID derivedEntry = (OID) rule[1];
            for (OID row : impliedRows((int[]) rule[2], (String) rule[3], index)) {
                OID made = new OID(derivedEntry).append(row);
                if (implied) {
                    Object[] before = madeBy.put(made, rule);
                    boolean fresh = before != rule && (before != null || Arrays.stream(values.node(derivedEntry).getChildren())
                        .noneMatch(c -> values.map().containsKey(new OID(c.getOID().toString()).append(row))));
                    values.fillNewRow(values.node(derivedEntry), row);
                    for (String c : fresh ? (String[]) rule[4] : new String[0]) {
                        assign(c, row, null);
                    }
                } else if (!kept.contains(made)) {
                    madeBy.remove(made);
                    values.map().keySet().removeIf(oid -> oid.size() == derivedEntry.size() + 1 + row.size()
                        && oid.startsWith(derivedEntry) && new OID(oid.getValue(), derivedEntry.size() + 1, row.size()).equals(row));
                }
                for (MIBNode c : values.node(derivedEntry).getChildren()) {
                    followValue(new OID(c.getOID().toString()), row);
                }
            }
        }
        for (Object[] rule : endsBy.getOrDefault(column, Collections.<Object[]>emptyList())) {
            xcUsage((OID) rule[1], index);
        }
        Variable value = values.map().get(new OID(column).append(index));
        for (OID copy : value == null ? Collections.<OID>emptyList() : copies.getOrDefault(column, Collections.<OID>emptyList())) {
            values.map().put(new OID(copy).append(index), value);
        }
    }

    /**
     * The rows a rule gives the row of the index: indexed by the parts of its index in the order,
     * then each index of the suffix.
     */
    private static List<OID> impliedRows(int[] order, String suffix, OID index) {
        int[] derived = new int[order.length];
        for (int i = 0; i < order.length; i++) {
            derived[i] = index.get(order[i] - 1);
        }
        List<OID> rows = new ArrayList<OID>();
        for (OID s : suffixes(suffix)) {
            rows.add(new OID(derived).append(s));
        }
        return rows;
    }

    /**
     * Whether the value (null: none) of the column of the row would remove a row in use, or one
     * below a row it removes, or replace a value in use.
     */
    @SuppressWarnings("unchecked")
    private boolean removesUsed(OID column, OID index, Variable value) {
        Variable old = values.map().get(new OID(column).append(index));
        for (Object[] use : usedBy.getOrDefault(column, Collections.<Object[]>emptyList())) {
            List<Integer> held = (List<Integer>) use[2];
            if (old != null && held.contains(old.toInt()) && (value == null || !held.contains(value.toInt()))
                && inUse(column, index, false)) {
                return true;
            }
        }
        for (Object[] rule : valueRows.getOrDefault(column, Collections.<Object[]>emptyList())) {
            if (value != null && ((List<Integer>) rule[0]).contains(value.toInt())) {
                continue;
            }
            OID derivedEntry = (OID) rule[1];
            for (OID row : impliedRows((int[]) rule[2], (String) rule[3], index)) {
                if (inUse(derivedEntry, row, false)) {
                    return true;
                }
                for (MIBNode c : values.node(derivedEntry).getChildren()) {
                    if (removesUsed(new OID(c.getOID().toString()), row, null)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Whether a row of the entry is in use by the "used" rules (by a cross-connect table's row
     * only, "...SdhXc...", when xcOnly).
     */
    private boolean inUse(OID entry, OID row, boolean xcOnly) {
        for (Object[] use : usedBy.getOrDefault(entry, Collections.<Object[]>emptyList())) {
            OID user = (OID) use[0];
            if (xcOnly && !values.node(user).getName().contains("SdhXc")) {
                continue;
            }
            for (OID oid : values.map().tailMap(user).keySet()) {
                if (!oid.startsWith(user)) {
                    break;
                }
                for (int[] r : (int[][]) use[1]) {
                    if (oid.size() >= user.size() + 1 + r[1]
                        && new OID(oid.getValue(), user.size() + r[0], r[1] - r[0] + 1).equals(row)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A row of a cross-connect table ("...SdhXc...RowStatus") made or destroyed makes the rows it
     * uses by the "used" rules (its ends) used (2) in their "...XcUsage" columns, or free (1) when
     * no cross-connect uses them any more, as the NE does.
     */
    private void xcUsage(MIBNode column, VariableBinding vb) {
        if (!column.getName().contains("SdhXc")) {
            return;
        }
        OID columnOid = new OID(column.getOID().toString());
        OID user = new OID(columnOid.getValue(), 0, columnOid.size() - 1);
        OID index = new OID(vb.getOid().getValue(), columnOid.size(), vb.getOid().size() - columnOid.size());
        for (Map.Entry<OID, List<Object[]>> rule : usedBy.entrySet()) {
            for (Object[] use : rule.getValue()) {
                if (!use[0].equals(user)) {
                    continue;
                }
                for (int[] r : (int[][]) use[1]) {
                    if (index.size() < r[1]) {
                        continue;
                    }
                    xcUsage(rule.getKey(), new OID(index.getValue(), r[0] - 1, r[1] - r[0] + 1));
                }
            }
        }
    }

    /**
     * Sets the "...XcUsage" columns of the entry's row: used (2) while a cross-connect uses it or
     * a value ends a path in it (the "ends" rules), free (1) else.
     */
    @SuppressWarnings("unchecked")
    private void xcUsage(OID entry, OID row) {
        boolean used = inUse(entry, row, true);
        for (Map.Entry<OID, List<Object[]>> rule : endsBy.entrySet()) {
            Variable v = values.map().get(new OID(rule.getKey()).append(row));
            for (Object[] ends : rule.getValue()) {
                used |= ends[1].equals(entry) && v != null && ((List<Integer>) ends[0]).contains(v.toInt());
            }
        }
        Integer32 usage = new Integer32(used ? 2 : 1);
        for (MIBNode c : values.node(entry).getChildren()) {
            OID oid = new OID(c.getOID().toString()).append(row);
            if (c.getName().endsWith("XcUsage") && values.map().containsKey(oid)) {
                values.map().put(oid, usage);
            }
        }
    }

    /**
     * Gives the row of the index the value of a rows line's "column=value" ("column=n" the number,
     * where one is given).
     */
    private void assign(String assignment, OID index, String number) {
        String value = assignment.substring(assignment.indexOf('=') + 1);
        Object[] parsed = values.parse(assignment.substring(0, assignment.indexOf('=')) + "." + index,
            number != null && value.equals("n") ? number : value);
        values.map().put((OID) parsed[0], (Variable) parsed[1]);
    }

    /** The indices of a suffix "1.1-3" (ranges allowed): 1.1, 1.2, 1.3; the empty one of "". */
    private static List<OID> suffixes(String suffix) {
        List<OID> suffixes = new ArrayList<OID>(Collections.singletonList(new OID()));
        for (String part : suffix.isEmpty() ? new String[0] : suffix.split("\\.")) {
            String[] range = part.split("-");
            List<OID> longer = new ArrayList<OID>();
            for (OID s : suffixes) {
                for (int v = Integer.parseInt(range[0]); v <= Integer.parseInt(range[range.length - 1]); v++) {
                    longer.add(new OID(s).append(v));
                }
            }
            suffixes = longer;
        }
        return suffixes;
    }

    private void deriveRows(OID entry, OID derivedEntry, int[] order, String suffix, String[] columns) {
        List<OID> rows = new ArrayList<OID>();
        for (OID oid : values.map().tailMap(entry).keySet()) {
            if (!oid.startsWith(entry)) {
                break;
            }
            OID index = new OID(oid.getValue(), entry.size() + 1, oid.size() - entry.size() - 1);
            if (!rows.contains(index)) {
                rows.add(index);
            }
        }
        for (OID index : rows) {
            for (OID row : impliedRows(order, suffix, index)) {
                values.fillNewRow(values.node(derivedEntry), row);
                OID numbered = new OID(derivedEntry).append(index);
                int number = derivedCount.merge(numbered, 1, Integer::sum);
                for (String c : columns) {
                    assign(c, row, String.valueOf(number));
                }
            }
        }
    }

    private void setRowStatus(OID columnOid, OID index, int status) {
        OID entry = new OID(columnOid.getValue(), 0, columnOid.size() - 1);
        OID instance = new OID(columnOid).append(index);
        if (status == 6) {
            values.map().keySet().removeIf(oid -> oid.size() == columnOid.size() + index.size()
                && oid.startsWith(entry) && new OID(oid.getValue(), columnOid.size(), index.size()).equals(index));
        } else {
            MIBNode entryNode = values.node(entry);
            if ((status == 4 || status == 5) && !values.map().containsKey(instance) && entryNode != null) {
                values.fillNewRow(entryNode, index);
                for (Object[] rule : takes.getOrDefault(entry, Collections.<Object[]>emptyList())) {
                    int[] r = (int[]) rule[2];
                    Variable v = index.size() < r[1] ? null
                        : values.map().get(new OID((OID) rule[1]).append(new OID(index.getValue(), r[0] - 1, r[1] - r[0] + 1)));
                    if (v != null) {
                        values.map().put(new OID((OID) rule[0]).append(index), v);
                    }
                }
            }
            values.map().put(instance, new Integer32(status == 4 ? 1 : status == 5 ? 2 : status));
        }
    }

    // ---- traps

    /**
     * @param args "v1 enterprise generic specific vars..." or "v2c trapOID vars..."
     */
    private List<VariableBinding> variables(String[] args) {
        boolean v1 = args[0].equals("v1");
        if (!v1 && !args[0].equals("v2c")) {
            throw new IllegalArgumentException("trap v1 ... or trap v2c ...");
        }
        int first = v1 ? 4 : 2;
        List<VariableBinding> vbs = new ArrayList<VariableBinding>();
        for (int i = first; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            Object[] parsed = eq > 0 ? values.parse(args[i].substring(0, eq), args[i].substring(eq + 1)) : null;
            if (parsed == null) {
                throw new IllegalArgumentException("Bad variable " + args[i]);
            }
            vbs.add(new VariableBinding((OID) parsed[0], (Variable) parsed[1]));
        }
        return vbs;
    }

    /**
     * Logs the trap (the arguments of sendTrap) in the trap log; its specific type is that of the
     * SNMPv1 trap, or the last part of the SNMPv2 trap OID.
     */
    synchronized void logTrap(String[] args) {
        List<VariableBinding> vbs = variables(args);
        if (trapLog != null) {
            trapLog.log(vbs, args[0].equals("v1") ? Integer.parseInt(args[3]) : values.resolveOid(args[1]).last());
        }
    }

    void sendTrap(String[] args, UdpAddress to) {
        List<VariableBinding> vbs = variables(args);
        TimeTicks uptime = new TimeTicks((System.currentTimeMillis() - started) / 10);
        List<String> communities = new ArrayList<String>(Collections.singletonList(community.toString()));
        if (uma != null) {
            communities.addAll(uma.trapCommunities());
        }
        for (String c : communities) {
            sendTrap(args, vbs, uptime, new CommunityTarget<UdpAddress>(to, new OctetString(c)));
        }
    }

    private void sendTrap(String[] args, List<VariableBinding> vbs, TimeTicks uptime, CommunityTarget<UdpAddress> target) {
        boolean v1 = args[0].equals("v1");
        try {
            if (v1) {
                PDUv1 pdu = new PDUv1();
                pdu.setType(PDU.V1TRAP);
                pdu.setEnterprise(values.resolveOid(args[1]));
                pdu.setGenericTrap(Integer.parseInt(args[2]));
                pdu.setSpecificTrap(Integer.parseInt(args[3]));
                pdu.setAgentAddress(new IpAddress(address));
                pdu.setTimestamp(uptime.getValue());
                pdu.addAll(vbs.toArray(new VariableBinding[0]));
                target.setVersion(SnmpConstants.version1);
                snmp.trap(pdu, target);
            } else {
                PDU pdu = new PDU();
                pdu.setType(PDU.TRAP);
                pdu.add(new VariableBinding(SnmpConstants.sysUpTime, uptime));
                pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, values.resolveOid(args[1])));
                pdu.addAll(vbs.toArray(new VariableBinding[0]));
                target.setVersion(SnmpConstants.version2c);
                snmp.notify(pdu, target);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Trap not sent: " + e.getMessage());
        }
    }
}
