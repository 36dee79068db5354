package no.dravivio.im.AXXEDGE.ethernet;

import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.IfIndex;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;

/**
 * <code>AbstractStatistics</code> class.
 *
 */
public abstract class AbstractStatistics extends DefaultDynamicMBean
{
	protected static final String ATTR_DATASOURCE = "DataSource";
	protected static final String ATTR_ISWAN = "IsWAN";
	protected static final String ATTR_ISLAN = "IsLAN";
	protected static final String ATTR_ISWANX = "IsWANX";
	protected static final String ATTR_ISLANX = "IsLANX";
	protected static final String ATTR_INDEX = "Index";
	protected static final String ATTR_MODE = "Mode";
	protected static final String ATTR_LANX = "Lanx";
	protected static final String ATTR_M_STATUS = "MStatus";

	protected static final String ENUM_OPERSTATUS = "IfOperStatus";
	protected static final String ENUM_NA = "NAEnum";
	
	protected IfIndex ifIndex2;
	protected Integer ifIndex;
	
	protected int wanxlanport = -1;
	
	/**
	 * Constructor.
	 *
	 * @param mbeanInfo The MBean info.
	 */
	public AbstractStatistics(MBeanInfo mbeanInfo)
	{
		super(mbeanInfo);
	}

	/**
	 * Gets the data source attribute.
	 *
	 * @return IfIndex (slot, port).
	 */
	public IfIndex getDataSource()
	{
		// LANX and WANX objects rebuild ifIndex2 from their Index attribute on every call,
		// bypassing the cached value below.
		if (moid.getContext().equals("<LANX>"))
		{
			return getLANXDataSource();
		}
		else if (moid.getContext().equals("<WANX>"))
		{
			return getWANXDataSource();
		}

		int slot = 0;
		// Only the first call fetches the bridge port number. The IfIndex object is reused
		// afterwards, but its WAN/LAN flags and slot/port are recomputed each time.
		if (ifIndex2 == null)
		{
			int ifIdx = _getBridgePortNumber();
			ifIndex2 = new IfIndex(ifIdx);
		}
		
		if (!ifIndex2.isLinkAggregation())
		{
			// Each slot covers 16 ifIndex values, counted from 1. Example: ifIndex 18 gives slot
			// (17 / 16) + 1 = 2.
			slot = ((ifIndex2.getIfIndex() - 1) / 16) + 1;
			int wanPort = getPort(ATTR_ISWAN);
			if (wanPort == 0)
			{
				wanPort = getPort(ATTR_ISWANX);
			}
			
			int lanPort = 0;
			// A WAN port (IsWAN, then IsWANX) takes precedence, so LAN attributes are read only
			// when no WAN port was found.
			if (wanPort == 0)
			{
				lanPort = getPort(ATTR_ISLAN);
				if (lanPort == 0)
				{
					lanPort = getPort(ATTR_ISLANX);
				}
			}
			
			boolean isWan = wanPort != 0;
			boolean isLan = lanPort != 0;
	
			ifIndex2.setWan(isWan);
			ifIndex2.setLan(isLan);
			
			if (isWan)
				ifIndex2.setSlotPort(slot, wanPort);
			else if (isLan)
				ifIndex2.setSlotPort(slot, lanPort);
			else
				ifIndex2.setSlotPort((ifIndex2.getIfIndex() - 1) / 16 + 1,
														 (ifIndex2.getIfIndex() - 1) % 16 + 1);
		} // if (!ifIndex2.isLinkAggregation())
		
		return ifIndex2;
	} // getDataSource()
	
	/**
	 * Gets the specified attribute, and returns the value.
	 * In case the attribute is not found, return 0.
	 *
	 * @param attr The attribute.
	 * @return  The attribute value.
	 */
	protected int getPort(String attr)
	{
		Object val = null;
		// A RemoteException is treated like a missing attribute, so 0 means "not set" to every
		// caller.
		try
		{
			val = resource.getAttribute(moid, attr, true);
		}
		catch (RemoteException re)
		{
			val = null;
		}
		if (val != null)
		{
			return ((Integer) val).intValue();
		}
		else
		{
			return 0;
		}
	} // getPort(String)
	
	protected Integer _getBridgePortNumber()
	{
		// The DataSource attribute is read once and its ifIndex kept for later calls.
		if (ifIndex == null)
		{
			// Use the datasource to get the bridgeportnumber
			IfIndex value = (IfIndex) resource.getAttribute(moid, ATTR_DATASOURCE);
			ifIndex = new Integer(value.getIfIndex());
		}

		return ifIndex;
	} // _getBridgePortNumber()

	/**
	 * Gets the data source for a WANX port, and sets the datasource.
	 */
	protected IfIndex getWANXDataSource()
	{
		int slot = 0;
		
		// Get the ifIndex for WANX
		int ifIdx = ((Integer) resource.getAttribute(moid, ATTR_INDEX)).intValue();
		ifIndex2 = new IfIndex(ifIdx);
		
		if (!ifIndex2.isLinkAggregation())
		{
			slot = (ifIndex2.getIfIndex() - 1) / 16 + 1;
			
			// Get lan/wan port numbers for this card
			MOID configMoid = new MOID("no.dravivio.im.AXXEDGE.ethernet.MapperConfig",
				"config:" + slot, moid.getResourceId());
			
			// Get config for this card
			int wanxCorrection =
				((Integer) resource.getAttribute(configMoid, ATTR_MODE)).intValue() > 1
					? 16 : 2;

			int wanPort = getPort(ATTR_ISWAN);
			int lanPort = getPort(ATTR_ISLAN);
			
			if (lanPort == 0)
				lanPort = (ifIndex2.getIfIndex() - 1) % 16 + 1;
			
			if(wanPort == 0)
				wanPort = lanPort + wanxCorrection;
			else
				if(wanxCorrection == 2 && wanPort == 3 && lanPort == 2  ) 
					wanPort = lanPort + wanxCorrection;

			boolean isWan = true;
			boolean isLan = false;

			ifIndex2.setWan(isWan);
			ifIndex2.setLan(isLan);
			
			ifIndex2.setSlotPort(slot, wanPort);
			// The ifIndex is reset to 0 once the slot and port are set.
			ifIndex2.setIfIndex(0);
			
			// getStatus reads this to find the LAN port behind a WANX port. It stays -1 until this
			// branch has run.
			wanxlanport = lanPort;// Used by status attribute.
			
		} // if (!ifIndex2.isLinkAggregation())
		
		return ifIndex2;
	} // getWANXDataSource()

	/**
	 * Gets the data source for a LANX port, and sets the datasource.
	 */
	protected IfIndex getLANXDataSource()
	{
		int slot = 0;
		
		// Get the ifIndex for LANX
		int ifIdx = ((Integer) resource.getAttribute(moid, ATTR_INDEX)).intValue();
		ifIndex2 = new IfIndex(ifIdx);
		
		if (!ifIndex2.isLinkAggregation())
		{
			slot = (ifIndex2.getIfIndex() - 1) / 16 + 1;

			int lanPort = getPort(ATTR_ISLAN);
			
			if (lanPort == 0)
				lanPort = (ifIndex2.getIfIndex() - 1) % 16 + 1;
			
			boolean isWan = false;
			boolean isLan = true;

			ifIndex2.setWan(isWan);
			ifIndex2.setLan(isLan);
			
			ifIndex2.setSlotPort(slot, lanPort);
			ifIndex2.setIfIndex(0);
		} // if (!ifIndex2.isLinkAggregation())
		
		return ifIndex2;
	} // getLANXDataSource()


	/**
	 * Returns the Status enumeration object. WANX and LANX ports maps to its underlying WAN or
	 * LAN port.
	 * 
	 * @return AxxEnum
	 */
	public AxxEnum getStatus()
	{
		if (moid.getContext().equals("<LANX>") || moid.getContext().equals("<WANX>"))
		{
		  String oid = moid.getObjectId().getId();
		  // Keeps the id up to and including the first ':', e.g. "abc:1.2" becomes "abc:".
		  oid = oid.substring(0, oid.indexOf(":") + 1);
		  
			// This must run before wanxlanport is read, because the WANX derivation sets that
			// field.
			IfIndex ind = getDataSource();
		  int slot = ind.getSlot();
			int port = wanxlanport;
			
		  // LANX ports never set wanxlanport, so they use the port from the data source.
		  if (port == -1)
		  	port = ind.getPort();
			
			MOID newMoid = new MOID(moid.getClassname(), oid + slot + "." + port, moid.getResourceId());

		  Integer status = null;
		  try
		  {
				status = (Integer) resource.getAttribute(newMoid, ATTR_M_STATUS);
		  }
		  catch (RemoteException ex) {}
			// A missing status or a remote failure is reported with the NA enumeration instead of
			// an error.
			if (status != null)
			{
				return new AxxEnum(status.intValue(), ENUM_OPERSTATUS, getContainerId());
			}
			else
			{
				return new AxxEnum(ENUM_NA, getContainerId());
			}
		}
		else
		{
			// Ordinary ports do not catch failures, so a missing status propagates as an
			// exception.
			Integer status = (Integer) resource.getAttribute(moid, ATTR_M_STATUS);
			return new AxxEnum(status.intValue(), ENUM_OPERSTATUS, getContainerId());
		}
	} // getStatus()

} // AbstractStatistics
