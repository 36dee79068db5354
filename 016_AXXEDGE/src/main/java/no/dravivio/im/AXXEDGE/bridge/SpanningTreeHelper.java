package no.dravivio.im.AXXEDGE.bridge;

import no.dravivio.im.common.ByteArray;
import no.dravivio.im.common.MacAddress;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;

public class SpanningTreeHelper extends DefaultDynamicMBean
{
	protected static final String ATTR_ROOTADDRESS = "RootAddress";
	protected static final String ATTR_ROOTPRI = "RootPriority";
	protected static final String ATTR_TIMESINCE_TC = "TimeSinceTopologyChange";
	protected static final String ATTR_HOLDTIME = "HoldTime";
	protected static final String ATTR_HELLOTIME_USE = "HelloTimeInUse";
	protected static final String ATTR_FWD_DELAY_USE = "ForwardDelayInUse";
	protected static final String ATTR_MAX_AGE_USE = "MaxAgeInUse";
	
	public SpanningTreeHelper(MBeanInfo info)
	{
		super(info);
	}

	/**
	 * Helper function to get the RootAddress MAC. The first 2 bytes of the
	 * returned array represent the priority, the rest is the MAC.
	 */
	public MacAddress getRootAddress()
	{
		// RootAddress holds two priority bytes followed by the MAC, so bytes from index 2 on fill
		// a 6-byte MAC. A shorter value leaves trailing bytes zero, and null gives a default
		// MacAddress.
		MacAddress address = null;
		Object val = resource.getAttribute(moid, ATTR_ROOTADDRESS);
		ByteArray result = (ByteArray) val;
		if (result != null)
		{
			byte[] bytes = new byte[6];
			for (int i = 2; i < result.byteValue().length; i++)
			{
				bytes[i - 2] = result.byteValue()[i];
			}
			address = new MacAddress(bytes);
		}
		else
			address = new MacAddress();
		return address;
	}

	/**
	 * Helper function to get the RootPriority. The first 2 bytes of the
	 * returned array represent the priority.
	 */
	public Integer getRootPriority()
	{
		Integer pri = null;
		Object val = resource.getAttribute(moid, ATTR_ROOTPRI);
		
		if(val!=null)
		{
			// The first two bytes are read big-endian as unsigned: 0x80 0x00 gives 128*256 =
			// 32768. A missing value gives 0.
			byte[] bytes = ((ByteArray)val).byteValue();
	
			byte[] priBytes = new byte[2]; 
			for (int i = 0; i < 2; i++)
			{
				priBytes[i] = bytes[i];
			}
			int[] values = new int[2];
			values[0] = (priBytes[0] >= 0) ? priBytes[0]:(priBytes[0] + 256);
			values[1] = (priBytes[1] >= 0) ? priBytes[1]:(priBytes[1] + 256);
			pri = new Integer((values[0]*256) + values[1]);
		}
		if (pri == null)
			pri = new Integer(0);
		return pri;
	}

	/**
	 * Gets HoldTime divided by 100 (sec)
	 */
	public Integer getHoldTime()
	{
		return normalizedGet(ATTR_HOLDTIME, 0.01);
	}

	/**
	 * Gets HelloTimeInUse divided by 100 (sec)
	 */
	public Integer getHelloTimeInUse()
	{
		return normalizedGet(ATTR_HELLOTIME_USE, 0.01);
	}

	/**
	 * Gets ForwardDelayInUse divided by 100 (sec)
	 */
	public Integer getForwardDelayInUse()
	{
		return normalizedGet(ATTR_FWD_DELAY_USE, 0.01);
	}

	/**
	 * Gets MaxAgeInUse divided by 100 (sec)
	 */
	public Integer getMaxAgeInUse()
	{
		return normalizedGet(ATTR_MAX_AGE_USE, 0.01);
	}

	/**
	 * Time since topology change  (sec)
	 */
	public Long getTimeSinceTopologyChange()
	{
		// Same hundredths-to-seconds truncation on a Long: 12345 gives 123. A missing value gives
		// 0.
		Long seconds = (Long) resource.getAttribute(this.moid, ATTR_TIMESINCE_TC);
		if(seconds!=null)
		{
			seconds=new Long((long)(seconds.doubleValue()*0.01));
		}
		else
		{
			seconds = new Long(0);
		}
		return seconds;
	}

	/**
	 * Private method to divide value with 100 (to get seconds)
	 * @param attrName - the attribute to get
	 * @param mult - multiplier
	 * @return the value or 0 if no value
	 */
	private Integer normalizedGet(String attrName, double mult)
	{
		// Multiplying by 0.01 and casting truncates: 250 hundredths reads as 2 s. A missing value
		// reads as 0.
		Integer seconds = (Integer) resource.getAttribute(moid, attrName);
		if(seconds!=null)
		{
			seconds=new Integer((int)(seconds.doubleValue()*mult));
		}
		else
		{
			seconds = new Integer(0);
		}
		return seconds;
	}
}
