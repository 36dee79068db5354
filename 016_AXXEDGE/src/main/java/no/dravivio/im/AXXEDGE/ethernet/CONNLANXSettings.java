/*
 * Exposes Ethernet port settings as a dynamic MBean, translating between the combined enum values
 * clients see and the separate speed, duplex, auto-negotiation, flow-control and priority
 * attributes the resource keeps under this moid. The layer and the expected module type are read
 * from the matching LANX port object that getPortMoid builds. The module type is cached and drives
 * isGE and the metadata edits in getMBeanInfo. Copper versus optic is found by scanning LANX
 * objects for the one whose Settings refers back here. setAttributes reorders flow-control and
 * priority writes so priority is applied after flow control.
 */
package no.dravivio.im.AXXEDGE.ethernet;

import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.IMLookup;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.OperationException;

public class CONNLANXSettings extends DefaultDynamicMBean
{

    private static final String ATTR_LAYER = "Layer";
    private static final String ATTR_EXPMOD = "ExpectedModule";
    private static final String ATTR_BACKPRESS = "BackPressure";
    private static final String ATTR_BACKPRESSSW = "BackPressureSwitch";
    private static final String ATTR_FLOWCONTROLSW = "FlowControlSwitch";
    private static final String ATTR_PRI = "UsePriorityNotFcs";
	private static final String ATTR_AUTONEG = "AutoNegotiation";
	private static final String ATTR_PORTSPEED = "PortSpeedControl";
	private static final String ATTR_DUPLEXCONTROL = "DuplexControl";
	private static final String ATTR_OPER_PORTSPEED = "OperPortSpeed";
	private static final String ATTR_OPER_DUPLEX = "DuplexStatus";
	private static final String ATTR_OPER_MODE = "OperatingMode";
	private static final String ATTR_FLOWCONTROL = "FlowControl_BackPressure";
	private static final String ATTR_QINQ = "QinQ";
    private static final String ATTR_ClockMode = "ClockMode";

	private static final String ENUM_OPERATING_MODE = "no.dravivio.im.AXXEDGE.ethernet.LANXSettings:OperatingMode";
	private static final String ENUM_AXXCONNECT_OPERATION_MODE = "no.dravivio.im.AXXEDGE.ethernet.LANXSettings:AXXCONNECTOperatingModeGE";
    private static final String ENUM_OPERATING_MODE_GE = "no.dravivio.im.AXXEDGE.ethernet.LANXSettings:OperatingModeGE";
    private static final String ENUM_ClockMode = "no.dravivio.im.AXXEDGE.ethernet.LANXSettings:ClockMode";
	private static final String ENUM_OPERATING_STATUS = "no.dravivio.im.AXXEDGE.ethernet.LANXSettings:OperatingStatus";
	private static final String ENUM_LAYER = "no.dravivio.im.AXXEDGE.ethernet.LANX:Layer";
	private static final String ENUM_PRI = "no.dravivio.im.AXXEDGE.ethernet.LANXSettings:Priority";
	private static final String ENUM_PRI_ON = "no.dravivio.im.AXXEDGE.ethernet.LANXSettings:PriorityON";
	private static final String ENUM_PRI_OFF = "no.dravivio.im.AXXEDGE.ethernet.LANXSettings:PriorityOFF";
	private static final String ENUM_OPERATING_MODE_COPPER_GE = "no.dravivio.im.AXXEDGE.ethernet.LANXSettings:OperatingModeCopperGE";
	
	/**
	 * Per-instance caches filled lazily by isGE, expectedModuleId and getPortMoid; no shown code
	 * resets them.
	 */
	private Boolean IS_GE    = null;
	private Integer EXM_MOD_VAL   = null;
	private MOID    PORT_GHOST = null;

	public static final String CN_ETHERNETSERVICESHANDLER = "no.dravivio.im.tech.es.EthernetServicesHandler";

    public CONNLANXSettings(final MBeanInfo mbi)
    {
        super(mbi);
    }

    public AxxEnum getClockMode()
    {
        // Always reports 211 and reads nothing from the device.
        return new AxxEnum(211, ENUM_ClockMode);
    }

    public void setClockMode(final AxxEnum c)
    {

    }


	/**
	 * GE ports on AXXCONNECT equipment report 1 of the copper enum when copper, forcing
	 * AutoNegotiation to 1 as a side effect, and report 1 or 231 when optic depending on
	 * auto-negotiation. Other GE ports report 231. Non-GE ports report 1 when auto-negotiating,
	 * else a speed/duplex code.
	 */
	public AxxEnum getOperatingMode(){
		
		if (isGE()) {
			if (isAxxConnection()) {
				final Integer autoneg = (Integer) resource.getAttribute(moid, "AutoNegotiation");
				
				if (!isOpticMode()) {
					if(autoneg.intValue() != 1) {
						resource.setAttribute(moid, "AutoNegotiation", 1);
					}
					
					return new AxxEnum(1, ENUM_OPERATING_MODE_COPPER_GE);
				}
				
				else {
					if (autoneg.intValue() == 1)
						return new AxxEnum(1, ENUM_AXXCONNECT_OPERATION_MODE);
					else
						return new AxxEnum(231, ENUM_AXXCONNECT_OPERATION_MODE);
				}
				
			}
			else
				return new AxxEnum(231, ENUM_OPERATING_MODE_GE);
		} else {
			int opermode = 0;
			final Integer autoneg = (Integer) resource.getAttribute(moid, "AutoNegotiation");
			if (autoneg.intValue() == 1)
				return new AxxEnum(1, ENUM_OPERATING_MODE);
			final Integer duplex = (Integer) resource.getAttribute(moid, ATTR_DUPLEXCONTROL);
			final Integer speed = (Integer) resource.getAttribute(moid, ATTR_PORTSPEED);
			// Speed goes in the tens digit and duplex in the units, so speed 2 with duplex 1 gives
			// 200 + 20 + 1 = 221; setOperatingMode splits it back.
			opermode = 200 + (speed.intValue() * 10) + duplex.intValue();
			return new AxxEnum(opermode, ENUM_OPERATING_MODE);
		}

	}
	
	/**
	 * Value 1, or any value on a port isOpticMode calls copper, only sets AutoNegotiation to 1.
	 * Otherwise the code is decoded (221 gives speed 2, duplex 1) and written with AutoNegotiation
	 * 2 in one call.
	 */
	public void setOperatingMode(AxxEnum value) {
		if (value.value() != 1 && isOpticMode()) {
			int speed = (value.value() - 200) / 10;
			int duplex = (value.value() - 200) % 10;
			AttributeList list = new AttributeList();
			list.add(new Attribute(ATTR_PORTSPEED, speed));
			list.add(new Attribute(ATTR_DUPLEXCONTROL, duplex));
			list.add(new Attribute(ATTR_AUTONEG, 2));
			resource.setAttributes(moid, list);
		} else {
			resource.setAttribute(moid, ATTR_AUTONEG, new Integer(1));
		}
	}

	public boolean isAxxConnection(){
		// True when the equipment type of this object's resource contains AXXCONNECT.
		String neType = IMLookup.getMS().getEquipmentType(this.getId().getResourceId());
		if (neType.contains("AXXCONNECT"))
			return true;
		else
			return false;
	}
	
	/**
	 * Defaults to optic and returns false only when a LANX object on the same resource has a
	 * Settings reference equal to this id and a PhysicalInterface containing copper; lookup
	 * failures are printed and keep the default.
	 */
	private boolean isOpticMode() {
		boolean result = true;

		MOID parentMOID = null;
		MOIDList phyMbeanList = IMLookup.getMS().queryMBeans(new MOID(LANX.class.getName(), "", this.moid.getResourceId()));

		for (int i = 0; i < phyMbeanList.size(); i++) {
			MOID tempMOID = (MOID) phyMbeanList.get(i);
			try {
				Object settingobj = IMLookup.getMS().getAttribute(tempMOID, "Settings");
				if (((AttRef) settingobj).getMoid().equals(this.getId())) {
					parentMOID = tempMOID;
					break;
				}
			} catch (OperationException e) {
				e.printStackTrace();
			} catch (MBeanException e) {
				e.printStackTrace();
			}
		}
		
		if (parentMOID != null) {
			try {
				Object settingobj = IMLookup.getMS().getAttribute(parentMOID, "PhysicalInterface");
				if (settingobj.toString().contains("copper"))
					result = false;
			} catch (OperationException e) {
				e.printStackTrace();
			} catch (MBeanException e) {
				e.printStackTrace();
			}
		}

		return (result);
	}
	
	public AxxEnum getOperatingStatus() {
		final Integer speed = (Integer) resource.getAttribute(moid, ATTR_OPER_PORTSPEED);
		final Integer duplex = (Integer) resource.getAttribute(moid, ATTR_OPER_DUPLEX);
		// Same encoding as getOperatingMode, using the operational values: speed 1 with duplex 2
		// gives 212.
		int opermode = 200 + (speed.intValue() * 10) + duplex.intValue();
		return new AxxEnum(opermode, ENUM_OPERATING_STATUS);
	}
	
	/**
	 * Throws on UNI ports. BackPressure gets the value, except 3, which is stored as 1, and on
	 * layer 2 both switch attributes mirror it. Priority becomes 2 for any value but 2, becomes 1
	 * for 2 on layer 2, and is left alone for 2 on other layers.
	 */
	public void setFlowControl_BackPressure(AxxEnum value) {
		if (isUNI()) {
			final String msg = "Cannot change Flow Control/Backpressure since the port is defined as UNI";
			throw new AttributesOperationException(msg);
		}
		int priValue = 2;
		if(value.value() == 2)
		{
			// -1 stops the priority write, because only positive values are written at the end.
			priValue = (this.getLayer().value() == 2) ? 1 : -1;
		}

		resource.setAttribute(moid, ATTR_FLOWCONTROL, new Integer(value.value()));
		int newValue = value.value();
		if(newValue == 3) newValue = 1;
		resource.setAttribute(moid, ATTR_BACKPRESS, new Integer(newValue));
		if(this.getLayer().value() == 2)
		{
			resource.setAttribute(moid, ATTR_FLOWCONTROLSW, new Integer(newValue));
			resource.setAttribute(moid, ATTR_BACKPRESSSW, new Integer(newValue));
		}
		if(priValue > 0) resource.setAttribute(moid, ATTR_PRI, new Integer(priValue));
    }
	
	/**
	 * The value always comes from UsePriorityNotFcs; only the enum changes: OFF unless flow
	 * control is 2, then ON on layer 2 and the plain priority enum elsewhere.
	 */
	public AxxEnum getPriority() {
		String enumId = ENUM_PRI_OFF;
		Integer flow = (Integer) resource.getAttribute(moid, ATTR_FLOWCONTROL);
		if(flow.intValue() == 2)       // Check for "On"
		{
			int layer = getLayer().value();
			if(layer == 2) enumId = ENUM_PRI_ON;
			else enumId = ENUM_PRI;
		}

		Integer fcs = (Integer) resource.getAttribute(moid, ATTR_PRI);
		return new AxxEnum(fcs.intValue(), enumId);
	}
	
	public AxxEnum getQinQ() {
		final Integer lMode = (Integer) resource.getAttribute(getPortMoid(), ATTR_LAYER);
		if (lMode.intValue() != 1)
			return new AxxEnum("NAEnum");
		if (!isUNI()) {    // Not part of EthernetService
			return new AxxEnum("NAEnum");
		}
		
		final Integer fcs = (Integer) resource.getAttribute(moid, ATTR_QINQ);
		return new AxxEnum(fcs.intValue(), "ENABLE_STATUS");
	}
	
	public void setQinQ(AxxEnum value) {
		resource.setAttribute(moid, ATTR_QINQ, value.getValue());
	}

    /**
     * On layer 1 the request is written unless both flow control and the request differ from 2, in
     * which case nothing is written. On other layers the request is ignored: 1 is written while
     * flow control is 2, otherwise 2.
     */
    public void setPriority(AxxEnum newPriority) {

		Integer pri = new Integer(1);    // True
		if(this.getLayer().value() == 1)
		{
			Integer fc = (Integer) resource.getAttribute(moid, ATTR_FLOWCONTROL);
			if(fc.intValue() != 2 && newPriority.value() != 2) return;    // If already OFF then do NOT set

			pri = new Integer(newPriority.value());
		}
		else
		{
			Integer fc = (Integer) resource.getAttribute(moid, ATTR_FLOWCONTROL);
			if(fc.intValue() != 2) pri = new Integer(2);
		}
		resource.setAttribute(moid, ATTR_PRI, pri);
    }

    /**
     * When both attributes arrive and flow control is 2, flow control is written first because
     * setPriority reads it back. When both arrive, only flow control goes on to the superclass.
     * Both removed attributes are always appended to the result.
     */
    @Override
    public synchronized AttributeList setAttributes(final AttributeList list)
            throws MBeanException, OperationException {

        final Attribute flowA = list.removeAttribute(ATTR_FLOWCONTROL);
		final Attribute priA  =	list.removeAttribute(ATTR_PRI);
		if(flowA != null && priA != null)
		{
			// Fetched only to get an AxxEnum whose value is then replaced by the requested
			// priority.
			final AxxEnum newPri = getPriority();
			if(flowA.getIntValue() == 2)
			{    // If they are set to "On" then the value must be set first
				newPri.setValue(priA.getIntValue());
				resource.setAttribute(moid, ATTR_FLOWCONTROL, new Integer(flowA.getIntValue()));
				setPriority(newPri);
			}
			list.add(flowA);
		}
		else
		{    // They are just combined so just set them
			if(flowA != null)    list.add(flowA);
			if(priA  != null)    list.add(priA);
		}

        final AttributeList attlist = super.setAttributes(list);

        if(flowA != null)    attlist.add(flowA);
		if(priA  != null)    attlist.add(priA);

        return attlist;
    }

    @Override
    public MBeanInfo getMBeanInfo()
    {
	    // Edits go to the clone: module type 22 sets OperatingMode access to 1, and optic ports
	    // lose ClockMode.
	    MBeanInfo info = (MBeanInfo) super.getMBeanInfo().clone();

	final Integer modType = expectedModuleId();
	
	if (modType != null) {
			switch (modType.intValue()) {
			case 22: 
			info.getAttribute(ATTR_OPER_MODE).setAccess(1);
		    break;
			default:
				break;
			}
		}
		if (isOpticMode())
			info.removeAttribute(ATTR_ClockMode);
		return info;
	}
	
	protected AxxEnum getLayer()
	{
		final Integer lMode = (Integer) resource.getAttribute(getPortMoid(), ATTR_LAYER);
		return new AxxEnum(lMode.intValue(), ENUM_LAYER);
}

	/**
	 * Only module types 19 and 29 count as GE; a missing type is cached as not GE.
	 */
	protected boolean isGE()
	{
		if(IS_GE == null)
		{
			final Integer modType = expectedModuleId();
			if (modType != null) {
				switch(modType.intValue()) {
				case 19:
				case 29: 
						IS_GE = Boolean.TRUE;
						break;
					default:
						IS_GE = Boolean.FALSE;
					}
			} else {
				IS_GE = Boolean.FALSE;
		}
		}
		return IS_GE.booleanValue();
	}

	/**
	 * Maps the integer after the first colon of the object id (or the whole id if it has none) to
	 * a LANX slot.port with slot = index/16 + 1 and port = index%16, so index 35 gives lanx:3.3.
	 */
	protected MOID getPortMoid()
	{
		if(PORT_GHOST == null)
		{
			final String oid = moid.getObjectId().getId();
			final Integer index = new Integer(Integer.parseInt(oid.substring(oid.indexOf(":")+1)));
			PORT_GHOST = new MOID(LANX.class.getName(),
								  "lanx:" + ((index.intValue()/16)+1) + "."+(index.intValue()%16),
								  getId().getResourceId());
		}
		return PORT_GHOST;
	}

	protected Integer expectedModuleId()
	{
		// A null module type is not cached, so it is read again next call.
		if(EXM_MOD_VAL == null) {
			final Integer modType = (Integer) resource.getAttribute(getPortMoid(), ATTR_EXPMOD);
			EXM_MOD_VAL = modType;
		}
		return EXM_MOD_VAL;
	}

	/**
	 * Checked only when the ethernetservices feature is on. The port is UNI if the UNI object at
	 * the same slot.port arithmetic has a non-null UniName; a RemoteException counts as not UNI.
	 */
	private boolean isUNI() {
		boolean isUNI = false;
		if (resource.getFeatures(false).isEnabled("ethernetservices")) {
			int idx = MOIDUtil.parseIntIndexAt(moid, 1);
			int slot = (idx/16) + 1;
			int port = idx % 16;

			MOID uni = new MOID(
					"no.dravivio.im.AXXEDGE.es.UNI", 
					"uni:"+slot+"."+port, 
					moid.getResourceId());
			try {
				Object test = resource.getAttribute(uni, "UniName");
				isUNI = (test != null);
			} catch (RemoteException re) {
				isUNI = false;
			}
		}
		return isUNI;
	}
}
