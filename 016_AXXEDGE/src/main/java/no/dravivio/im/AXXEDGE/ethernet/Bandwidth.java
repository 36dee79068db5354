/*
 * Exposes the capacity attributes of an Ethernet port's bandwidth as a management bean, reading
 * raw integers from the resource and wrapping them as enumerations. Each call classifies the port
 * anew: proprietary when concatenation is 2, bidirectional when LCAS operational mode is 3,
 * otherwise unidirectional, and getMBeanInfo hides attributes to match. Proprietary capacities use
 * one enumeration and may be halved, while the others pick an enumeration from VcatType and the
 * port number. In capacity mode, admin capacity writes are held locally and returned by later
 * reads instead of reaching the resource.
 */
package no.dravivio.im.AXXEDGE.ethernet;

import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.mgt.AttributeNotFoundException;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;

/**
 * Bandwidth Management Object.
 *
 */
public class Bandwidth extends DefaultDynamicMBean
{
	/**
	 * Set by setAdminCapacity in capacity mode; once non-null, getAdminCapacity returns it without
	 * consulting the resource.
	 */
	private AxxEnum localAdmCap = null;
	
	private static final String ATTR_ADMCAPUP = "AdminCapacityUpstream";
	private static final String ATTR_ADMCAPDOWN = "AdminCapacityDownstream";
	private static final String ATTR_OPERCAPUP = "OperCapacityUpstream";
	private static final String ATTR_OPERCAPDOWN = "OperCapacityDownstream";
	private static final String ATTR_OPERCAP = "OperCapacity";
	private static final String ATTR_ADMINCAP = "AdminCapacity";
	private static final String ATTR_CONCAT = "Concatenation";
  private static final String ATTR_VCAT_TYPE = "VcatType";
	private static final String ATTR_LCASMODE = "LcasOperationalMode";
	private static final String ATTR_LCAS = "LCAS";
	
	private static final String ENUM_FEVC3 = "no.dravivio.im.AXXEDGE.ethernet.Bandwidth:CapacityFEVC3";
	private static final String ENUM_GEVC3 = "no.dravivio.im.AXXEDGE.ethernet.Bandwidth:CapacityGEVC3";
  private static final String ENUM_FEVC4 = "no.dravivio.im.AXXEDGE.ethernet.Bandwidth:CapacityFEVC4";
  private static final String ENUM_GEVC4 = "no.dravivio.im.AXXEDGE.ethernet.Bandwidth:CapacityGEVC4";
	private static final String ENUM_FEVC12 = "no.dravivio.im.AXXEDGE.ethernet.Bandwidth:CapacityFEVC12";
	private static final String ENUM_VC12 = "no.dravivio.im.AXXEDGE.ethernet.Bandwidth:Capacity";

	/**
	 * Values cached by getCapType; CAPACITY makes proprietary reads halve and admin writes stay
	 * local.
	 */
	private static final int CHANNELS = 1;
	private static final int CAPACITY = 2;
	
	public Bandwidth(MBeanInfo mbeanInfo)
	{
		super(mbeanInfo);
	}
	
	public AxxEnum getAdminCapacity()
	{
		AxxEnum capEnum = null;
		if(localAdmCap == null)
		{
			// Non-proprietary ports report their upstream admin capacity as the admin capacity.
			if(isProprietary())
			{
				Integer cap = (Integer)resource.getAttribute(moid,ATTR_ADMINCAP);
				capEnum = new AxxEnum(cap.intValue(),ENUM_VC12);
				
				// A vcatType of 20 selects the halving branch, so a raw 8 reads as 4 in capacity
				// mode and stays 8 in channels mode.
				modifyGet(capEnum,20);
			}
			else
				capEnum = getAdminCapacityUpstream();
		}
		else
			capEnum = localAdmCap;
		
		return capEnum;
	} // getAdminCapacity() 
	
	public AxxEnum getOperCapacity()
	{
		AxxEnum capEnum;
		if(isProprietary())
		{
			Integer cap = (Integer)resource.getAttribute(moid,ATTR_OPERCAP);
			capEnum = new AxxEnum(cap.intValue(), ENUM_VC12, getContainerId());
			
			modifyGet(capEnum,20);
		}
		else
			capEnum = getOperCapacityUpstream();
		
		return capEnum;
	} // getOperCapacity()
	
	
	/**
	 * In capacity mode the value is only cached, whatever the port type. Otherwise proprietary
	 * ports write AdminCapacity, bidirectional ports write the upstream attribute, and a
	 * unidirectional port gets no write.
	 */
	public void setAdminCapacity(AxxEnum cap)
	{
		switch(getCapType())
		{
			case CAPACITY:
			{
				localAdmCap = cap;
				break;
			}
		  default:
		  {
				if (isProprietary())
					super.defaultSetObject(ATTR_ADMINCAP, cap);
				else 
				{
					if (isBidirectional())
						resourceSetAttribute(getId(),ATTR_ADMCAPUP, cap.getValue());
				}
		  }

		}
	} // setAdminCapacity()
	
	public AxxEnum getAdminCapacityUpstream() 
	{
		// Proprietary ports expose only the combined AdminCapacity/OperCapacity pair, so the split
		// attribute is refused.
		if(isProprietary())
			throw new AttributeNotFoundException(ATTR_ADMCAPUP,"AdminCapacityUpstream not available");
		
    Integer cap = (Integer)resource.getAttribute(moid,ATTR_ADMCAPUP);
			return getCapEnum(cap);
	} // getAdminCapacityUpstream()
	
	public AxxEnum getOperCapacityUpstream()
	{
		if(isProprietary())
			throw new AttributeNotFoundException(ATTR_OPERCAPUP,"OperCapacityUpstream not available");
		
    Integer cap = (Integer)resource.getAttribute(moid,ATTR_OPERCAPUP);
    	return getCapEnum(cap);
	} // getOperCapacityUpstream() 
	
	public AxxEnum getAdminCapacityDownstream() 
	{
		// Downstream capacity is offered only on unidirectional, non-proprietary ports.
		if (isProprietary() || isBidirectional()) 
			throw new AttributeNotFoundException(ATTR_ADMCAPDOWN,"AdminCapacityDownstream not available");
		
    Integer cap = (Integer)resource.getAttribute(moid,ATTR_ADMCAPDOWN,true);
		// A null result is reported as a missing attribute as well.
		if (cap == null)
			throw new AttributeNotFoundException(ATTR_ADMCAPDOWN,"AdminCapacityDownstream not available");

		return getCapEnum(cap);
	} // getAdminCapacityDownstream()
	
	public AxxEnum getOperCapacityDownstream()
	{
	if (isProprietary() || isBidirectional())
		throw new AttributeNotFoundException(ATTR_OPERCAPDOWN,"OperCapacityDownstream not available");

    Integer cap = (Integer)resource.getAttribute(moid,ATTR_OPERCAPDOWN,true);
		if (cap == null)
			throw new AttributeNotFoundException(ATTR_OPERCAPDOWN,"OperCapacityDownstream not available");
		return getCapEnum(cap);
	} // getOperCapacityDownstream()
	
	/**
	 * Picks the enumeration from VcatType and whether the port is FE, e.g. an FE port with
	 * VcatType 2 uses CapacityFEVC3 and a GE port with VcatType 3 uses CapacityGEVC4; GE ports
	 * have cases only for 2 and 3.
	 */
	protected AxxEnum getCapEnum(int value) 
	{
		AxxEnum capEnum = null;
		int vcatType = getVcatType().intValue();
		
		boolean isFe = isFE();
		
		if (isFe)
		{
			switch (vcatType)
			{
				case 1:	capEnum = new AxxEnum(value, ENUM_FEVC12, getContainerId()); 
					break;
				case 2:	capEnum = new AxxEnum(value, ENUM_FEVC3, getContainerId()); 
					break;
				case 3:	capEnum = new AxxEnum(value, ENUM_FEVC4, getContainerId()); 
					break;
			}
		}
		else
		{
			switch (vcatType)
			{
				case 2:
					capEnum = new AxxEnum(value, ENUM_GEVC3, getContainerId());
					break;
				case 3:
					capEnum = new AxxEnum(value, ENUM_GEVC4, getContainerId());
					break;
			}

		}

		// For single-VC concatenation the chosen enumeration is replaced by a plain one limited to
		// values 0 and 1, reusing the original labels and descriptions for those two values.
		if (isSingleVC())
		{
				AxxEnumConstraint origConstraint = (AxxEnumConstraint) capEnum.getConstraint();
				AxxEnumConstraint newConstraint = new AxxEnumConstraint();				
				newConstraint.addValue(0, origConstraint.getLabel(0), origConstraint.getDescription(0));
				newConstraint.addValue(1, origConstraint.getLabel(1), origConstraint.getDescription(1));
				capEnum = new AxxEnum(value);				
				capEnum.setDynamicConstraint(newConstraint);
			
		}
	
		return capEnum;
	} // getCapEnum()

	/**
	 * Derives the VCGroup object id from everything after the first '.' in this object's id, so
	 * "a.b.c" gives "b.c", then reads that group's Concatenation through the management server;
	 * 21, 22 and 23 count as single-VC.
	 */
	private boolean isSingleVC()
	{
		try
		{
			String oid = getId().getObjectId().toString();
			String vcGroupId = oid.substring(oid.indexOf('.')+1);
			MOID m = new MOID("no.dravivio.im.AXXEDGE.ethernet.VCGroup",vcGroupId,getId().getResourceId());
			AxxEnum c = (AxxEnum)context.getManagementServer().getAttribute(m,"Concatenation");
		
			// value from Concatenation attribute
			if (c.value() == 21 ||
					c.value() == 22 ||
					c.value() == 23)
				return true;
			else
				return false;
		}
		catch (MBeanException e)
		{
			// Management failures surface as an EnvironmentException rather than a checked
			// exception.
			throw new EnvironmentException("Unable to check for single VC concatenation",e);
		}
    
  } // isSingleVC()
    
	/**
	 * Only vcatType 20 changes the value, and only in capacity mode, using integer halving, so 7
	 * becomes 3.
	 */
	private void modifyGet(AxxEnum cap,int vcatType)
	{
	  if(vcatType == 20)
	  {
			switch(getCapType())
			{
				case CAPACITY:	
				{
					int val = cap.value();
					val = val/2;
					cap.setValue(val);
					break;
				}
			}
		}
		else
		{
			Integer concat = (Integer)resource.getAttribute(moid,ATTR_CONCAT);
	
			switch(concat.intValue())
			{
				default:
					break;
			}
		}
	} // modifyGet()
	
	private int type = 0;
	/**
	 * Computed once, with 0 meaning not yet computed: CHANNELS unless the resource's feature set
	 * enables the named feature, in which case it is CAPACITY.
	 */
	private int getCapType()
	{
		if (type == 0)
		{
			type = CHANNELS;
			if (resource.getFeatures(false).isEnabled("axx155e"))
				type = CAPACITY;
		}
		return type;
	} // getCapType()

	/**
	 * Returns the MBean information.
	 *
	 * @return the MBean information.
	 */
	@Override
	public MBeanInfo getMBeanInfo()
	{
		// Works on a clone so the removals apply only to the returned info.
		MBeanInfo info = (MBeanInfo) super.getMBeanInfo().clone();
		
		if (isProprietary()) // Proprietary
		{
			info.removeAttribute(ATTR_ADMCAPUP);
			info.removeAttribute(ATTR_ADMCAPDOWN);
			info.removeAttribute(ATTR_OPERCAPUP);
			info.removeAttribute(ATTR_OPERCAPDOWN);
		}
		else if (isBidirectional()) // Bidirectional
		{
			info.removeAttribute(ATTR_ADMCAPDOWN);
			info.removeAttribute(ATTR_OPERCAPDOWN);
			info.removeAttribute(ATTR_ADMCAPUP);
			info.removeAttribute(ATTR_OPERCAPUP);
		}
		else // Unidirectional
		{
			info.removeAttribute(ATTR_ADMINCAP);
			info.removeAttribute(ATTR_OPERCAP);
		}

		return info;
	} // getMBeanInfo()


	/**
	 * Checks if the funtion is used for proprietary capacity.
	 *
	 * @return true if this is a proprietary interface.
	 */
	private boolean isProprietary()
	{
		// getConcatenation also yields 2 for WAN ids and for failed or absent reads, so those
		// ports are proprietary too.
		return getConcatenation().intValue() == 2;
	} // isProprietary()

	/**
	 * Checks if the funtion is used for bidirectional capacity.
	 *
	 * @return true if bidirectional capacity is used.
	 */
	private boolean isBidirectional()
	{
		// Read from the resource on every call; it is not cached.
		Integer lcasMode = (Integer)resource.getAttribute(moid, ATTR_LCASMODE);
		return lcasMode.intValue() == 3;
	} // isBidirectional()

	/**
	 * Checks if the port is a FE port.
	 *
	 * @return true if the port is a FE port.
	 */
	private boolean isFE()
	{
		// Takes the text after the first ':' and then after its first '.', so "x:2.6" gives port 6
		// (FE) and "x:2.3" gives port 3 (not FE).
		String oid = moid.getObjectId().getId();
	  String index = oid.substring(oid.indexOf(":") + 1);
	  int port = Integer.parseInt(index.substring(index.indexOf(".") + 1)); // slot, port
		
	  return port >= 5;
	} // isFE()

	private Integer getConcatenation()
	{
		
		// Any object id containing "wan:" counts as proprietary without a resource read.
		boolean wanPort = moid.getObjectId().getId().indexOf("wan:") >= 0;
		// WAN port
		if (wanPort)
		{
			return new Integer(2);
		}
		
		Integer concat = null;
		try
		{
			concat = (Integer) resource.getAttribute(moid, ATTR_CONCAT, true);
		}
		catch (RemoteException re) {}

		// A RemoteException or a null read falls back to 2, i.e. proprietary.
		if (concat != null)
			return concat;
		else 
			return new Integer(2);
	} // getConcatenation()
	
	private Integer getVcatType()
	{
	  // Read on every call and used by getCapEnum to choose the enumeration.
	  Integer vcat = (Integer)resource.getAttribute(moid,ATTR_VCAT_TYPE);
	  return vcat;
	}
}
