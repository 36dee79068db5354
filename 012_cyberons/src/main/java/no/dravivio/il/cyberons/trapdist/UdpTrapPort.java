package no.dravivio.il.cyberons.trapdist;

import com.normevan.snmp.Session;

import java.util.Date;

/**
 * A UDP port of the trap distributor, and its state.
 */
public abstract class UdpTrapPort
{
    /** The port number. */
    protected int port;

    /** The session that sends or receives on the port. */
    protected Session session;

    /** When the port was added. */
    protected Date started;

    /** 0 when in order, -1 when the port could not be used (see statusMessage). */
    protected int status = 0;

    protected boolean enabled = false;

    /** Traps handled on the port. */
    protected long nTraps = 0;

    protected String statusMessage = "";

    public int getPort()
    {
        return port;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * @return the state of the port
     */
    public abstract UdpPortData getData();

    /**
     * @return whether the port is in use now
     */
    public abstract boolean enable();

    public abstract void disable();
}
