/*
 * Handles a bridge port's spanning-tree settings, where the BPDU filter may be held in a newer
 * attribute, FilterBPDUsNEW, or in the older FilterBPDUs. Each access reads the newer attribute
 * first and uses it only if it returns a value; otherwise the old attribute is used.
 * getPortReference turns the bridge port number into a readable label by reading a slot-port
 * mapper object keyed by that number.
 */
package no.dravivio.im.AXXEDGE.bridge;

import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;

public class SpanningTreePort extends DefaultDynamicMBean
{
	private static String ENUM_FILTERBPDU = "FilterBPDU";
	private static String ENUM_NA = "NAEnum";
	private static String ATTR_PORTENABLE = "PortEnable";
	private static String ATTR_FILTERBPDU = "FilterBPDUs";
	private static String ATTR_FILTERBPDU_NEW = "FilterBPDUsNEW";

	public SpanningTreePort(MBeanInfo info)
	{
		super(info);
	}

	public void setPortEnable(AxxEnum val)
	{
		// when enabling stp, reset the filter bpdu value to 1
		if (val.value() == 1 && getMBeanInfo().getAttribute(ATTR_FILTERBPDU) != null)
		{
			// The filter is reset only when the new value is 1 and this object's info declares
			// FilterBPDUs. A failed or empty read of the new attribute leaves fb null, so the old
			// attribute is written instead.
			Integer fb= null;
			try
            {
                fb = (Integer) resource.getAttribute(moid, ATTR_FILTERBPDU_NEW, true);
            }
            catch (RemoteException re)
            {
                // fall back to old attr
            }
            if(fb!=null)
                resource.setAttribute(moid, ATTR_FILTERBPDU_NEW, new Integer(1));
            else
                resource.setAttribute(moid, ATTR_FILTERBPDU, new Integer(1));
		}
		// PortEnable is written last and for any value, whether or not the filter was reset.
		resource.setAttribute(moid, ATTR_PORTENABLE, new Integer(val.value()));
	}
	
	/**
	 * Return the FilterBPDU setting if and only if the port are STP enabled
	 */
	public AxxEnum getFilterBPDUs()
	{
		Integer pe  = ((Integer)resource.getAttribute(moid,ATTR_PORTENABLE));
		// Only PortEnable 2 reports a filter value, and null or any other value yields the NA
		// enum.
		if(pe!=null&&pe.intValue() == 2)
		{
			Integer fb= null;
			try
            {
                fb = (Integer) resource.getAttribute(moid, ATTR_FILTERBPDU_NEW, true);
            }
            catch (RemoteException re)
            {
                // fall back to old attr
            }
            // If the new attribute gives nothing, the old one is tried, and if both fail the NA
            // enum is returned.
            if(fb==null)
            {
                try
                {
                    fb = (Integer) resource.getAttribute(moid, ATTR_FILTERBPDU, true);
                }
                catch (RemoteException re)
                {
                }
            }
            if(fb!=null)
                return new AxxEnum(fb.intValue(),ENUM_FILTERBPDU,getContainerId());
		}
		return new AxxEnum(ENUM_NA,getContainerId());
	}

	/**
	 * Set the FilterBPDU setting, using the new attribute if present and
	 * the old one otherwise.
	 */
	public void setFilterBPDUs(AxxEnum value)
	{
		Integer fb= null;
		try
        {
            fb = (Integer) resource.getAttribute(moid, ATTR_FILTERBPDU_NEW, true);
        }
        catch (RemoteException re)
        {
            // fall back to old attr
        }
        // The new attribute is written only if it currently reads back as non-null.
        if(fb!=null)
            resource.setAttribute(moid, ATTR_FILTERBPDU_NEW, new Integer(value.value()));
        else
            resource.setAttribute(moid, ATTR_FILTERBPDU, new Integer(value.value()));
	}
	

	public String getPortReference()
	{
		String ref="NA";
		int bpn = ((Integer)resource.getAttribute(moid, "BridgePortNumber")).intValue();
		// Numbers above 64 are labelled as link aggregations without a mapper lookup, so 70 gives
		// "LinkAgg 70".
		if(bpn>64)
		{
			ref="LinkAgg "+bpn;
			return ref;
		}
		// The mapper object is keyed by bridge port number, for example slotportmapper:5.
		MOID newMoid = new MOID("no.dravivio.im.AXXEDGE.SlotPortMapper", 
												   "slotportmapper:"+bpn, 
												   moid.getResourceId());
		// The LAN, LANX, WAN and WANX slot/port pairs are tried in that order. Any exception,
		// including unboxing a missing value, moves on to the next pair, and slot 2 with port 3
		// gives "LANport (2/3)".
		try
		{
			int port = ((Integer)resource.getAttribute(newMoid, "LANPort")).intValue();
			int slot = ((Integer)resource.getAttribute(newMoid, "LANSlot")).intValue();
			ref = "LANport ("+slot+"/"+port+")";
			return ref;
		}
		catch (Exception e)
		{
			try
			{
				int port = ((Integer)resource.getAttribute(newMoid, "LANXPort")).intValue();
				int slot = ((Integer)resource.getAttribute(newMoid, "LANXSlot")).intValue();
				ref = "LANX ("+slot+"/"+port+")";
				return ref;
			}
			catch (Exception e1)
			{
				try
				{
					int port = ((Integer)resource.getAttribute(newMoid, "WANPort")).intValue();
					int slot = ((Integer)resource.getAttribute(newMoid, "WANSlot")).intValue();
					ref = "WANport ("+slot+"/"+port+")";
					return ref;
				}
				catch (Exception e2)
				{
					// If no pair resolves, the label stays at its initial "NA".
					try
					{
						int port = ((Integer)resource.getAttribute(newMoid, "WANXPort")).intValue();
						int slot = ((Integer)resource.getAttribute(newMoid, "WANXSlot")).intValue();
						ref = "WANX ("+slot+"/"+port+")";
						return ref;
					}
					catch (Exception e3)
					{
						// do nothing when resulting ref is not found
						return ref;
					}
				}
			}
		}
	}
}
