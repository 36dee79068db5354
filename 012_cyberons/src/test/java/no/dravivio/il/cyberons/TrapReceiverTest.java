package no.dravivio.il.cyberons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import no.dravivio.il.snmp.ConnectionMgtEvent;
import no.dravivio.il.snmp.Trap;
import no.dravivio.il.snmp.TrapEvent;
import no.dravivio.il.snmp.TrapListener;

import org.junit.BeforeClass;
import org.junit.Test;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * SNMPv2c notifications sent to the TrapReceiver's UDP port reach its listeners as the SNMPv1
 * traps they stand for.
 */
public class TrapReceiverTest {

    private static final String NAME = "1.3.6.1.4.1.99999.1.1.0";

    private static final BlockingQueue<Trap> traps = new LinkedBlockingQueue<Trap>();
    private static int port;

    @BeforeClass
    public static void listen() throws Exception {
        Properties props = new Properties();
        DatagramSocket probe = new DatagramSocket(0);
        props.setProperty("SNMP.trapPort", String.valueOf(probe.getLocalPort()));
        probe.close();
        TrapReceiver receiver = TrapReceiver.getInstance(props);
        // the receiver is one per program: another test may have made it on its own port
        port = ((Integer) receiver.getUdpPorts().iterator().next()).intValue();
        receiver.addTrapListener("127.0.0.1", "TRAPTEST", new TrapListener() {
            public void trapReceived(TrapEvent e) {
                traps.add(e.getTrap());
            }

            public void trapsReceived(List list) {
            }

            public void connectionMgtChange(ConnectionMgtEvent e) {
            }
        });
    }

    private static Trap send(String trapOid, VariableBinding... vbs) throws Exception {
        PDU pdu = new PDU();
        pdu.setType(PDU.TRAP);
        pdu.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(4200)));
        pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID(trapOid)));
        for (VariableBinding vb : vbs) {
            pdu.add(vb);
        }
        CommunityTarget<UdpAddress> target = new CommunityTarget<UdpAddress>(
            new UdpAddress(InetAddress.getLoopbackAddress(), port), new OctetString("public"));
        target.setVersion(SnmpConstants.version2c);
        Snmp snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress(InetAddress.getLoopbackAddress(), 0)));
        try {
            snmp.notify(pdu, target);
        } finally {
            snmp.close();
        }
        Trap trap = traps.poll(10, TimeUnit.SECONDS);
        assertNotNull("no trap for " + trapOid, trap);
        return trap;
    }

    @Test
    public void enterpriseNotificationsBecomeSpecificTraps() throws Exception {
        long sent = System.currentTimeMillis();
        Trap trap = send("1.3.6.1.4.1.99999.2.0.7", new VariableBinding(new OID(NAME), new OctetString("hello")));
        assertEquals(6, trap.getGenericTrapType());
        assertEquals(7, trap.getSpecificTrapType());
        assertEquals("1.3.6.1.4.1.99999.2", trap.getEnterprise());
        // the time it came (its sysUpTime of 42 s is no time of day)
        assertTrue(trap.getTimeStamp().toString(), trap.getTimeStamp().getTime() >= sent);
        assertEquals("127.0.0.1", trap.getAgentIPAddress());
        assertEquals(1, trap.getVariableOids().length); // sysUpTime and snmpTrapOID are not variables
        assertEquals("hello", trap.getVariableValue(NAME));

        // without the ".0" the last sub-identifier is still the specific type
        trap = send("1.3.6.1.4.1.99999.2.8");
        assertEquals(8, trap.getSpecificTrapType());
        assertEquals("1.3.6.1.4.1.99999.2", trap.getEnterprise());
    }

    @Test
    public void standardNotificationsBecomeGenericTraps() throws Exception {
        // linkDown, with the enterprise given in snmpTrapEnterprise.0
        Trap trap = send("1.3.6.1.6.3.1.1.5.3",
            new VariableBinding(new OID("1.3.6.1.6.3.1.1.4.3.0"), new OID("1.3.6.1.4.1.99999")));
        assertEquals(2, trap.getGenericTrapType());
        assertEquals(0, trap.getSpecificTrapType());
        assertEquals("1.3.6.1.4.1.99999", trap.getEnterprise());

        // linkUp without snmpTrapEnterprise.0: the standard traps' OID is the enterprise
        trap = send("1.3.6.1.6.3.1.1.5.4", new VariableBinding(new OID(NAME), new OctetString("up")));
        assertEquals(3, trap.getGenericTrapType());
        assertEquals("1.3.6.1.6.3.1.1.5", trap.getEnterprise());
    }
}
