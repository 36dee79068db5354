package no.dravivio.il.cyberons.trapdist;

import java.util.HashMap;

/**
 * A Hash wrapper class for returning udp port status
 */

public class UdpPortData extends HashMap 
{
    protected boolean enabled; // true if the port is enabled
    protected int status;
    protected int port; // The port this object binds to
		    
    public int getPort()
    {
	return port;
    }
    
    public boolean isEnabled()
    {
	return enabled;
    }
    public int getStatus()
    {
	return status;
    }
    
    public long getTrapCount()
    {
    	// The key must match UdpTrapInputPort.TRAPS_RECEIVED. A missing entry counts as 0, and a
    	// value that is not a Long throws ClassCastException.
    	Long l = (Long) get("Traps Received");
        if (l != null) return l.longValue();
        return 0;	
    }
    
    /**
     * Create a data object with the specified parameters
     * @param port
     * @param status
     * @param enabled
     */
    public UdpPortData(int port,int status,boolean enabled) 
    {
        this.status=status;
        this.enabled=enabled;
        this.port=port;
    }
}
