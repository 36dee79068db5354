/*
 * Stand-in for com.normevan.snmp.Session of the outside SNMP library (not served by any
 * registry). Part of a small replacement that hands the protocol work to SNMP4J: real UDP
 * requests and replies, column walks, SNMPv1/v2c/v3 (USM, MD5 or SHA) and trap reception.
 */
package com.normevan.snmp;

import com.normevan.snmp.usm.Authenticator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.Snmp;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * An SNMP session: one UDP socket for requests, plus one listening socket per port enabled for
 * trap reception. Synchronous requests return null when no answer came within the target's
 * timeout and retries.
 */
public class Session {

    public static final Authenticator MD5AUTHENTICATION = new Authenticator("MD5");
    public static final Authenticator SHAAUTHENTICATION = new Authenticator("SHA");

    /** How long engine id discovery waits, in ms. */
    private static final long DISCOVERY_TIMEOUT = 2000;

    private final Snmp snmp;
    private final USM usm;

    /** Asynchronous requests not yet answered, by the caller's PDU. */
    private final Map<PDU, Object[]> outstanding = new IdentityHashMap<PDU, Object[]>();

    /** Trap listeners by listening address ("ip:port"). */
    private final Map<String, List<TrapListener>> trapListeners = new HashMap<String, List<TrapListener>>();

    public Session() {
        SecurityProtocols protocols = SecurityProtocols.getInstance();
        protocols.addAuthenticationProtocol(new AuthMD5());
        protocols.addAuthenticationProtocol(new AuthSHA());
        byte[] engineID = MPv3.createLocalEngineID();
        usm = new USM(protocols, new org.snmp4j.smi.OctetString(engineID), 0);
        MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
        dispatcher.addMessageProcessingModel(new MPv1());
        dispatcher.addMessageProcessingModel(new MPv2c());
        dispatcher.addMessageProcessingModel(new MPv3(usm));
        try {
            snmp = new Snmp(dispatcher, new DefaultUdpTransportMapping());
            snmp.listen();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot open an SNMP socket", e);
        }
    }

    public PDU get(PDU pdu, Target target) {
        return request(org.snmp4j.PDU.GET, pdu, target);
    }

    public PDU getNext(PDU pdu, Target target) {
        return request(org.snmp4j.PDU.GETNEXT, pdu, target);
    }

    /**
     * Not available on an SNMPv1 target (returns null).
     */
    public PDU getBulk(PDU pdu, Target target) {
        return request(org.snmp4j.PDU.GETBULK, pdu, target);
    }

    public PDU set(PDU pdu, Target target) {
        return request(org.snmp4j.PDU.SET, pdu, target);
    }

    /**
     * Sends a get and returns at once; the listener gets the answer, or a null response after the
     * timeout. The request id is written into the PDU before this returns.
     */
    public void get(final PDU pdu, Target target, final Object handle, final PDUListener listener)
        throws IOException {
        final org.snmp4j.PDU request = prepare(org.snmp4j.PDU.GET, pdu, target);
        ResponseListener rl = new ResponseListener() {
            public <A extends org.snmp4j.smi.Address> void onResponse(ResponseEvent<A> event) {
                snmp.cancel(event.getRequest(), this);
                synchronized (outstanding) {
                    outstanding.remove(pdu);
                }
                listener.onPDU(new PDUEvent(pdu, toResponse(event), handle));
            }
        };
        synchronized (outstanding) {
            outstanding.put(pdu, new Object[] {request, rl});
        }
        snmp.send(request, toSnmp4j(target), null, rl);
    }

    /**
     * Stops waiting for the answer of an asynchronous request still outstanding.
     */
    public void cancel(PDU pdu, PDUListener listener) {
        Object[] pending;
        synchronized (outstanding) {
            pending = outstanding.remove(pdu);
        }
        if (pending != null) {
            snmp.cancel((org.snmp4j.PDU) pending[0], (ResponseListener) pending[1]);
        }
    }

    /**
     * Walks a column (or any subtree) with getNext.
     *
     * @return the bindings under the OID in order, an empty array when there are none, null when
     *         the agent did not answer
     */
    public VariableBinding[] getColumn(OID column, Target target) {
        List<VariableBinding> rows = new ArrayList<VariableBinding>();
        OID current = column;
        while (true) {
            VariableBinding vb = new VariableBinding();
            vb.setOid(current);
            PDU response = getNext(new PDU(new VariableBinding[] {vb}), target);
            if (response == null) {
                return null;
            }
            if (response.getErrorStatus().getValue() != org.snmp4j.PDU.noError || response.length() == 0) {
                break; // SNMPv1 end of the MIB view
            }
            VariableBinding next = response.getVariableBinding(0);
            OID oid = next.getOid();
            if (next.getSyntax() >= 128 || oid.length() <= column.length()
                || oid.leftCompare(column.length(), column) != 0
                || oid.leftCompare(Math.max(oid.length(), current.length()), current) <= 0) {
                break;
            }
            rows.add(next);
            current = oid;
        }
        return rows.toArray(new VariableBinding[0]);
    }

    /**
     * @return the authoritative engine id of the SNMPv3 agent at the address
     * @throws IOException when the agent does not answer the discovery
     */
    public byte[] discoverAuthoritativeEngineID(Address address) throws IOException {
        byte[] id = snmp.discoverAuthoritativeEngineID(toUdp(address), DISCOVERY_TIMEOUT);
        if (id == null || id.length == 0) {
            throw new IOException("No SNMPv3 engine id from " + address);
        }
        return id;
    }

    /**
     * Registers the user's keys, localized to the agent's engine; the engine boots and time are
     * learned with the first authenticated request.
     */
    public void synchronizeWithEngine(byte[] engineID, Address address, String userName, String password,
                                      Authenticator authenticator) {
        addUser(engineID, userName, password, authenticator);
    }

    /**
     * Listens for traps and notifications on an address such as "0.0.0.0:162".
     *
     * @return false when the port cannot be bound
     */
    public synchronized boolean enableTrapReception(GenericAddress address, TrapListener listener) {
        String key = address.toString();
        List<TrapListener> listeners = trapListeners.get(key);
        if (listeners == null) {
            final UdpAddress udp = toUdp(address);
            final List<TrapListener> list = new ArrayList<TrapListener>();
            CommandResponder responder = new CommandResponder() {
                public <A extends org.snmp4j.smi.Address> void processPdu(CommandResponderEvent<A> event) {
                    onNotification(event, list);
                }
            };
            try {
                if (!snmp.addNotificationListener(udp, responder)) {
                    return false;
                }
            } catch (RuntimeException e) {
                return false;
            }
            listeners = list;
            trapListeners.put(key, listeners);
        }
        synchronized (listeners) {
            listeners.add(listener);
        }
        return true;
    }

    /**
     * Removes a listener; the port is closed when its last listener is gone.
     */
    public synchronized void disableTrapReception(GenericAddress address, TrapListener listener) {
        String key = address.toString();
        List<TrapListener> listeners = trapListeners.get(key);
        if (listeners == null) {
            return;
        }
        synchronized (listeners) {
            listeners.remove(listener);
            if (!listeners.isEmpty()) {
                return;
            }
        }
        trapListeners.remove(key);
        snmp.removeNotificationListener(toUdp(address));
    }

    public void close() {
        try {
            snmp.close();
        } catch (IOException e) {
            // the sockets are closed as far as they can be
        }
    }

    private void onNotification(CommandResponderEvent<?> event, List<TrapListener> listeners) {
        org.snmp4j.PDU p = event.getPDU();
        if (p == null) {
            return;
        }
        int type = p.getType();
        if (type != org.snmp4j.PDU.V1TRAP && type != org.snmp4j.PDU.TRAP && type != org.snmp4j.PDU.INFORM) {
            return;
        }
        event.setProcessed(true);
        org.snmp4j.smi.Address peer = event.getPeerAddress();
        Address from = peer instanceof UdpAddress
            ? new GenericAddress(((UdpAddress) peer).getInetAddress().getHostAddress() + ":"
                                 + ((UdpAddress) peer).getPort())
            : null;
        String community = event.getSecurityName() == null ? null : new String(event.getSecurityName());
        PDU pdu = PDU.fromSnmp4j(p, from);
        if (pdu instanceof TrapPDU) {
            CommunityTarget sender = new CommunityTarget(from);
            sender.setCommunity(community);
            ((TrapPDU) pdu).setRespondingTarget(sender);
        }
        if (type == org.snmp4j.PDU.INFORM) {
            acknowledge(event);
        }
        TrapEvent trap = new TrapEvent(pdu, community);
        List<TrapListener> copy;
        synchronized (listeners) {
            copy = new ArrayList<TrapListener>(listeners);
        }
        for (TrapListener l : copy) {
            l.onTrap(trap);
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void acknowledge(CommandResponderEvent event) {
        org.snmp4j.PDU answer = (org.snmp4j.PDU) event.getPDU().clone();
        answer.setType(org.snmp4j.PDU.RESPONSE);
        answer.setErrorStatus(org.snmp4j.PDU.noError);
        answer.setErrorIndex(0);
        try {
            event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(),
                event.getSecurityModel(), event.getSecurityName(), event.getSecurityLevel(), answer,
                event.getMaxSizeResponsePDU(), event.getStateReference(), new StatusInformation());
        } catch (Exception e) {
            // the sender repeats an unacknowledged inform
        }
    }

    private PDU request(int type, PDU pdu, Target target) {
        if (type == org.snmp4j.PDU.GETBULK && target.getVersion() == 0) {
            return null; // SNMPv1 has no getBulk
        }
        try {
            org.snmp4j.PDU request = prepare(type, pdu, target);
            return toResponse(snmp.send(request, toSnmp4j(target)));
        } catch (IOException e) {
            return null; // not sent: no answer
        }
    }

    /**
     * Builds the SNMP4J request and gives it (and the caller's PDU) a new request id.
     */
    private org.snmp4j.PDU prepare(int type, PDU pdu, Target target) {
        int id = snmp.getNextRequestID();
        pdu.setType(type);
        pdu.setRequestId(id);
        if (target instanceof SecureTarget && pdu.getContextEngineID() == null) {
            pdu.setContextEngineID(((SecureTarget) target).getAuthoritativeEngineID());
        }
        // a read request carries names only
        boolean withValues = type != org.snmp4j.PDU.GET && type != org.snmp4j.PDU.GETNEXT
            && type != org.snmp4j.PDU.GETBULK;
        return pdu.toSnmp4j(type, target.getVersion(), withValues);
    }

    /**
     * @return the answer, or null on a timeout or an SNMPv3 report (e.g. an unknown user)
     */
    private PDU toResponse(ResponseEvent<?> event) {
        org.snmp4j.PDU response = event == null ? null : event.getResponse();
        if (response == null || response.getType() == org.snmp4j.PDU.REPORT) {
            return null;
        }
        org.snmp4j.smi.Address peer = event.getPeerAddress();
        Address from = null;
        if (peer instanceof UdpAddress) {
            from = new GenericAddress(((UdpAddress) peer).getInetAddress().getHostAddress() + ":"
                                      + ((UdpAddress) peer).getPort());
        }
        return PDU.fromSnmp4j(response, from);
    }

    private org.snmp4j.Target<UdpAddress> toSnmp4j(Target target) {
        org.snmp4j.AbstractTarget<UdpAddress> t;
        if (target instanceof SecureTarget) {
            SecureTarget st = (SecureTarget) target;
            UsmUser user = st.getUser();
            addUser(st.getAuthoritativeEngineID(), user.getUserName(), user.getAuthenticationPassword(),
                    user.getAuthenticator());
            UserTarget<UdpAddress> ut = new UserTarget<UdpAddress>(toUdp(target.getAddress()),
                new org.snmp4j.smi.OctetString(user.getUserName()), st.getAuthoritativeEngineID());
            ut.setSecurityLevel(user.getAuthenticator() == null ? SecurityLevel.NOAUTH_NOPRIV
                                                                 : SecurityLevel.AUTH_NOPRIV);
            ut.setVersion(SnmpConstants.version3);
            t = ut;
        } else {
            CommunityTarget ct = (CommunityTarget) target;
            t = new org.snmp4j.CommunityTarget<UdpAddress>(toUdp(target.getAddress()),
                new org.snmp4j.smi.OctetString(ct.getCommunity().getValue()));
            t.setVersion(target.getVersion() == 1 ? SnmpConstants.version2c : SnmpConstants.version1);
        }
        t.setTimeout(target.getTimeout() * 10);
        t.setRetries(target.getRetries());
        return t;
    }

    private void addUser(byte[] engineID, String userName, String password, Authenticator authenticator) {
        org.snmp4j.smi.OID protocol = null;
        if (authenticator != null) {
            protocol = "SHA".equals(authenticator.getName()) ? AuthSHA.ID : AuthMD5.ID;
        }
        org.snmp4j.smi.OctetString name = new org.snmp4j.smi.OctetString(userName);
        usm.addUser(new org.snmp4j.security.UsmUser(name, protocol,
            protocol == null ? null : new org.snmp4j.smi.OctetString(password), null, null),
            new org.snmp4j.smi.OctetString(engineID));
    }

    private static UdpAddress toUdp(Address address) {
        IpAddress ip = (IpAddress) address;
        return new UdpAddress(ip.getInetAddress(), ip.getPort());
    }
}
