package no.dravivio.il.cyberons.trapdist;

import com.normevan.snmp.CommunityTarget;
import com.normevan.snmp.Message;
import com.normevan.snmp.PDU;
import com.normevan.snmp.TrapEvent;
import com.normevan.snmp.TrapPDU;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import no.dravivio.common.Logger;

/**
 * Sends every trap the distributor receives on to a UDP port of this host, encoded again as an
 * SNMPv1 trap or an SNMPv2c notification with the trap's community.
 */
public class UdpTrapOutputPort extends UdpTrapPort
{
    public final static String TRAPS_SENT = "Traps Sent";

    private static Logger log = Logger.getLogger();

    private DatagramSocket socket = null;

    public UdpTrapOutputPort(int port)
    {
        this.port = port;
        started = new Date();
    }

    public UdpPortData getData()
    {
        UdpPortData data = new UdpPortData(port, status, enabled);
        data.put("Started", started);
        data.put(TRAPS_SENT, new Long(nTraps));
        data.put("Message", statusMessage);
        return data;
    }

    public synchronized boolean enable()
    {
        if (!enabled) {
            try {
                socket = new DatagramSocket();
                enabled = true;
            } catch (SocketException e) {
                statusMessage = "Could not open a socket for port:" + port;
                status = -1;
                log.error(statusMessage, e);
            }
        }
        return enabled;
    }

    public synchronized void disable()
    {
        if (enabled) {
            socket.close();
            enabled = false;
        }
    }

    /**
     * Sends the traps (TrapEvent objects) on.
     */
    public synchronized void send(List traps)
    {
        if (!enabled) {
            return;
        }
        for (Iterator iter = traps.iterator(); iter.hasNext();) {
            TrapEvent trap = (TrapEvent) iter.next();
            try {
                CommunityTarget target = new CommunityTarget();
                target.setVersion(trap.getPDU() instanceof TrapPDU ? 0 : 1);
                target.setCommunity(trap.getCommunity() == null ? "" : trap.getCommunity());
                Message msg = new Message();
                msg.encode((PDU) trap.getPDU(), target);
                byte[] data = msg.getData();
                socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
                nTraps++;
            } catch (IOException e) {
                statusMessage = "Could not send to port:" + port + ": " + e.getMessage();
                log.warn(statusMessage);
            }
        }
    }

    public String toString()
    {
        return "TrapOutputPort port: " + getPort() + " enabled: " + isEnabled();
    }
}
