/*
 * Resolves this history entry's data source to an IfIndex carrying WAN/LAN flags and a slot/port,
 * and writes Interval between Status writes. The raw index is read once from DataSource and
 * cached. Port attributes are then read from a ghost object named after that index, which
 * getIfIndexMoid can build only after _getBridgePortNumber has filled the cache.
 */
package no.dravivio.im.AXXEDGE.ethernet;

import no.dravivio.common.msg.RemoteException;
import no.dravivio.im.common.IfIndex;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;

public class HistoryControl extends DefaultDynamicMBean
{
    private static final String ATTR_DATASOURCE = "DataSource";
    private static final String ATTR_ISWAN      = "IsWAN";
    private static final String ATTR_ISLAN      = "IsLAN";
    protected static final String ATTR_ISWANX    = "IsWANX";
    protected static final String ATTR_ISLANX    = "IsLANX";
    private static final String ATTR_STATUS     = "Status";
    private static final String ATTR_INTERVAL   = "Interval";
    
    /**
     * ifIndex2 is rebuilt on each getDataSource call, while ifIndex and ifIndexMoid are filled
     * once and kept.
     */
    private IfIndex ifIndex2;
    private Integer ifIndex;
    private MOID ifIndexMoid;

    public HistoryControl(final MBeanInfo mbi)
    {
        super(mbi);
    }

    /**
     * Link-aggregation indexes are returned without a slot or port. WAN is checked first (IsWAN,
     * then IsWANX), and LAN only when no WAN port is found; port 0 means not that kind. With
     * neither, slot and port come from the index: ifIndex 20 gives slot 2, port 4.
     */
    public IfIndex getDataSource() {
        int slot = 0;
        final int ifIdx = _getBridgePortNumber();
        ifIndex2 = new IfIndex(ifIdx);
        
        if(!ifIndex2.isLinkAggregation()) {
        	// Indexes 1 to 16 map to slot 1, 17 to 32 to slot 2, and so on.
        	slot = (ifIndex2.getIfIndex()-1) / 16 + 1;
        	
        	int wanPort=getPort(ATTR_ISWAN);
        	// Fall back to the X-suffixed attribute
        	if (wanPort==0)
        		wanPort = getPort(ATTR_ISWANX);
        	
        	int lanPort=0;
        	if (wanPort==0) {
        		lanPort=getPort(ATTR_ISLAN);
        		
        		// Fall back to the X-suffixed attribute
        		if (lanPort==0)
        			lanPort = getPort(ATTR_ISLANX);
        	}
        	
        	boolean isWan = wanPort!=0;
        	boolean isLan = lanPort!=0;
        	ifIndex2.setWan(isWan);
        	ifIndex2.setLan(isLan);
        	if(isWan) {
                ifIndex2.setSlotPort(slot, wanPort);
            }
        	else if(isLan) {
                ifIndex2.setSlotPort(slot, lanPort);
            }
        	else {	
        		// Neither WAN nor LAN: derive slot and port from the ifIndex
        		ifIndex2.setSlotPort((ifIndex2.getIfIndex()-1) / 16 + 1, (ifIndex2.getIfIndex() - 1) % 16+1);
        	}
        }

        return ifIndex2;
    }

    protected Integer _getBridgePortNumber() {
        if(ifIndex == null) {
            final IfIndex value = (IfIndex) resource.getAttribute(moid, ATTR_DATASOURCE);
            ifIndex = new Integer(value.getIfIndex());
        }
        return ifIndex;
    }

    /**
     * Returns 0 when the attribute is null or its read fails, which callers treat as not that port
     * type.
     */
    private int getPort(final String portType) {
        Object val = null;
        try {
            val = resource.getAttribute(getIfIndexMoid(), portType, true);
        } catch (RemoteException re) {}
        if(val != null) {
            return ((Integer) val).intValue();
        }
        return 0;
    }

    /**
     * Before ifIndex is cached this falls back to the object's own moid and caches nothing, so a
     * later call can still build the ghost moid.
     */
    private MOID getIfIndexMoid() {
        if(ifIndexMoid == null) {
            if(ifIndex != null) {
                ifIndexMoid = new MOID(moid.getClassname(), "ghost:" + ifIndex, moid.getResourceId());
            } else {
                return moid;
            }
        } else {
            return ifIndexMoid;
        }
        return ifIndexMoid;
    }

    public void setInterval(final Integer val) {
        editAttribute(ATTR_INTERVAL, val);
    }

    /**
     * The attribute is written between Status 3 and Status 1. If the middle write throws, Status
     * is still set back to 1.
     */
    private void editAttribute(final String attribute, final Object value) {
        resource.setAttribute(moid, ATTR_STATUS, new Integer(3));
        try {
            resource.setAttribute(moid, attribute, value);
        } finally {
            resource.setAttribute(moid, ATTR_STATUS, new Integer(1));
        }
    }
}
