/*
 * Serves Ethernet port statistics and operational status, tolerating values the resource cannot
 * supply. Counter getters go through noErrorGet, which turns a RemoteException or a null into 0.
 * getStatus reads MStatus directly, except in the <LANX> and <WANX> contexts, where it reads
 * MStatus from the port object named by the data source slot and port. When the bulk attribute
 * read fails, getAttributes falls back to reading each attribute alone with defaults.
 */
package no.dravivio.im.AXXEDGE.ethernet;

import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.IfIndex;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;

public class Statistics extends AbstractStatistics {

    private static final String ATTR_M_DROP_EVENTS       = "MDropEvents";
    private static final String ATTR_M_TOT_OCTETS        = "MTotalOctets";
    private static final String ATTR_M_TOT_PACKETS       = "MTotalPackets";
    private static final String ATTR_M_POL512 = "MPacketsOfLength512to1023";
    private static final String ATTR_M_POL1024 = "MPacketsOfLength1024to1536";

    /**
     * Constructor
     */
    public  Statistics(MBeanInfo info) {
        super(info);
    }

    public AxxEnum getStatus() {
      if (!moid.getContext().equals("<LANX>") && !moid.getContext().equals("<WANX>")) {
        Integer status = (Integer)resource.getAttribute(moid ,"MStatus");
        return new AxxEnum(status.intValue(), "IfOperStatus", getContainerId());
      } else {
    	// Try to get status from LAN/WAN attribute sets if "super class" does not exist
        String oid = moid.getObjectId().getId();
		// Keeps the object id up to and including its first colon, so "stat:1.20" with slot 2 and
		// port 4 becomes "stat:2.4".
		oid = oid.substring(0, oid.indexOf(":") + 1);  	
	  	IfIndex ind = getDataSource();
      	int slot = ind.getSlot();
      	// -1 means no LAN port was stored by the data source lookup; otherwise the stored LAN port
      	// replaces the data source port.
      	int port = (wanxlanport != -1) ? wanxlanport : ind.getPort();
   		MOID newMoid = new MOID(moid.getClassname(), oid + slot + "." + port, moid.getResourceId());
   		Integer status = null;
      	// A RemoteException leaves status null, which gives the NA enum below.
      	try {
	      	status = (Integer)resource.getAttribute(newMoid, "MStatus");
      	} catch (RemoteException ex) {
      	}
      	if (status != null)
	      	return new AxxEnum(status.intValue(), "IfOperStatus", getContainerId());
      	else
      		return new AxxEnum("NAEnum", getContainerId());
      }
    }
    
    protected int getPort(String portType) {
    	Object val = null;
    	try {
	       	// A missing or unreadable port attribute gives 0, which the data source lookups treat
	       	// as "derive the port".
	       	val = resource.getAttribute(moid, portType, true);
    	}
    	catch (RemoteException re) {}
		if (val!=null)
			return ((Integer)val).intValue();
		
		return 0;    	
    	
    }

    public Long getDropEvents() { return noErrorGet(ATTR_M_DROP_EVENTS); }

    public Long getTotalOctets() { return noErrorGet(ATTR_M_TOT_OCTETS); }

    public Long getTotalPackets() { return noErrorGet(ATTR_M_TOT_PACKETS); }

    public Long getPacketsOfLength512to1023() { return noErrorGet(ATTR_M_POL512); }

    public Long getPacketsOfLength1024to1536() { return noErrorGet(ATTR_M_POL1024); }
    
    protected Integer _getBridgePortNumber() {
		// DataSource is read only on the first call, and its numeric ifIndex is cached for later
		// calls.
		if (ifIndex==null) {
			IfIndex value = (IfIndex)resource.getAttribute(moid, "DataSource");
			ifIndex = new Integer(value.getIfIndex());
		}
		return ifIndex;
    }
	public AttributeList getAttributes(String[] attributes) {
		try {
			return super.getAttributes(attributes);
		} catch (RemoteException re) {
			int n=0;
	    	AttributeList rc = new AttributeList();
	    	rc.add("Id", moid);
	        for (int i=0; i<attributes.length; i++) {
	            if (!"Id".equals(attributes[i])) {
					Object o = super.getAttribute(attributes[i]);
					if (o != null)
						rc.add(attributes[i], o);
					else if (! "Reset".equals(attributes[i]))
						rc.add(attributes[i], new String("0"));
					else
						rc.add(attributes[i], new String("NA"));
	            }
	        }
	        return rc;
    	}
	}
    
    /**
     * Counters are never null: a RemoteException or a missing value gives 0.
     */
    private Long noErrorGet(String attName) {
    	Long l = null;
    	try {
	       	l = (Long)resource.getAttribute(moid, attName, true);
    	}
    	catch (RemoteException re) {}
		if (l==null)
			l = new Long(0);
		
		return l;
    }
}
