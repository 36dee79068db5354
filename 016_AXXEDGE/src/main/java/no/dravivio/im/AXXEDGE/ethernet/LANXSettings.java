/*
 * Exposes the settings of one LANX Ethernet port as a dynamic MBean. Most values are stored as
 * attributes on the resource under this bean's moid, and several attributes are computed from
 * them: an operating mode code of 200 + speed*10 + duplex is built from separate speed, duplex and
 * auto-negotiation attributes, and split back into them when set. Layer and ExpectedModule are
 * read from the owning LANX port, whose MOID is derived from this bean's object id; that MOID, the
 * module id and the GE flag are cached in instance fields. setAttributes takes flow control and
 * priority out of the incoming list so that priority is handled with the new flow control value
 * already stored.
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

public class LANXSettings extends DefaultDynamicMBean {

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

    private static final String ENUM_OPERATING_MODE = "no.dravivio.im."
            + "AXXEDGE.ethernet.LANXSettings:OperatingMode";
    
    private static final String ENUM_AXXCONNECT_OPERATION_MODE = "no.dravivio.im."
        + "AXXEDGE.ethernet.LANXSettings:AXXCONNECTOperatingModeGE";
    
    private static final String ENUM_OPERATING_MODE_GE = "no.dravivio.im."
            + "AXXEDGE.ethernet.LANXSettings:OperatingModeGE";

    private static final String ENUM_ClockMode = "no.dravivio.im."
            + "AXXEDGE.ethernet.LANXSettings:ClockMode";

    private static final String ENUM_OPERATING_STATUS = "no.dravivio.im."
            + "AXXEDGE.ethernet.LANXSettings:OperatingStatus";    

    private static final String ENUM_LAYER = "no.dravivio.im."
            + "AXXEDGE.ethernet.LANX:Layer";

    private static final String ENUM_PRI = "no.dravivio.im."
            + "AXXEDGE.ethernet.LANXSettings:Priority";

    private static final String ENUM_PRI_ON = "no.dravivio.im."
            + "AXXEDGE.ethernet.LANXSettings:PriorityON";

    private static final String ENUM_PRI_OFF = "no.dravivio.im."
            + "AXXEDGE.ethernet.LANXSettings:PriorityOFF";

    private static final String ENUM_OPERATING_MODE_COPPER_GE = "no.dravivio.im."
        + "AXXEDGE.ethernet.LANXSettings:OperatingModeCopperGE";

    /**
     * GE flag, null until isGE first runs, then fixed for the life of this bean.
     */
    private Boolean IS_GE = null;

    /**
     * Cached ExpectedModule of the port; if the resource returns null it stays null and is read
     * again on the next call.
     */
    private Integer EXM_MOD_VAL = null;

    /**
     * MOID of the owning LANX port, built once by getPortMoid.
     */
    private MOID PORT_GHOST = null;

    public static final String CN_ETHERNETSERVICESHANDLER = "no.dravivio.im.tech.es.EthernetServicesHandler";

    public LANXSettings(MBeanInfo info) {
        super(info);
    }


    public AxxEnum getClockMode() {
    	// Reports the constant 211 in the clock mode enum; nothing is read from the resource.
    	return new AxxEnum (211, ENUM_ClockMode );
    }

    public void setClockMode(AxxEnum value) {
    	return;
    }

    /**
     * @return Operating mode based on Ethernet Port Speed Control,
     * Duplex Control and Auto Negotiation
     */
    public AxxEnum getOperatingMode() {
    		
    		// GE modules (expected module 19 or 29) always report code 231 without reading speed,
    		// duplex or auto negotiation.
    		if (isGE()) {
    			return new AxxEnum(231, ENUM_OPERATING_MODE_GE);
    		}
    	
            final Integer autoneg = (Integer) resource.getAttribute(moid,
                    ATTR_AUTONEG);
            int opermode = 0;

            // An auto negotiation value of 1 maps straight to mode 1; the unboxing throws
            // NullPointerException if the attribute is missing.
            if (autoneg.intValue() == 1) {
                    return new AxxEnum(1, ENUM_OPERATING_MODE);
            } else {
                    final Integer duplex = (Integer) resource.getAttribute(moid,
                                    ATTR_DUPLEXCONTROL);
                    final Integer speed = (Integer) resource.getAttribute(moid,
                                    ATTR_PORTSPEED);

                    // Encodes speed in the tens and duplex in the units above 200, for example
                    // speed 1 and duplex 2 give 212.
                    opermode = 200 + speed.intValue() * 10 + duplex.intValue();
            }
            return new AxxEnum(opermode, ENUM_OPERATING_MODE);
    }


    /**
     * Set Port Speed Control and Duplex Control based on the chosen Operational Mode
     * @param value Operational Mode to bet set
     */
    public void setOperatingMode(AxxEnum value) {

    	// Copper ports (isOpticMode false) always fall back to auto negotiation, whatever mode was
    	// chosen, so only optic ports accept a fixed speed and duplex.
    	if ((value.value() == 1) || !isOpticMode() ) {
            // if Auto Negotiation
    		resource.setAttribute(moid, ATTR_AUTONEG, new Integer(1));

    	} else {
    		// Inverse of the encoding in getOperatingMode: 221 gives speed (221-200)/10 = 2 and
    		// duplex (221-200)%10 = 1, written together with auto negotiation 2 in one
    		// setAttributes call.
    		int speed = (value.value() - 200)/10;
    		int duplex = (value.value() - 200)%10;
    		AttributeList list = new AttributeList();
    		list.add(new Attribute(ATTR_PORTSPEED, speed));
    		list.add(new Attribute(ATTR_DUPLEXCONTROL, duplex));
    		list.add(new Attribute(ATTR_AUTONEG, 2));
    		resource.setAttributes(moid, list);
    	}
    	    	
    }
    
    public boolean isAxxConnection(){
    	// Equipment type is looked up by this bean's resource id; any type containing "AXXCONNECT"
    	// counts.
    	String eqType = IMLookup.getMS().getEquipmentType( this.getId().getResourceId());
    	if(eqType.contains("AXXCONNECT")) {
    		return true;
    	}
    	return false;    	
    }

    /**
     * Defaults to optic: the result is false only when a parent LANX is found and its
     * PhysicalInterface text contains "copper".
     */
    private boolean isOpticMode() {
    	boolean result = true;
    	MOID parentMOID = null;
    	// Lists every LANX on the same resource to find the one whose Settings reference points
    	// back to this bean.
    	MOIDList phyMbeanList = IMLookup.getMS().queryMBeans(new MOID("no.dravivio.im.AXXEDGE.ethernet.LANX", "", moid.getResourceId()));
    	for (int i = 0; i < phyMbeanList.size(); i++) {
    		MOID tempMOID = (MOID) phyMbeanList.get(i);
    		try {
    			// Errors on one candidate are printed and the search moves on to the next LANX.
    			Object settingobj = IMLookup.getMS().getAttribute(tempMOID, "Settings");
    			if (((AttRef)settingobj).getMoid().equals(getId())) {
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
    			// If no parent was found, or this read fails, the port is treated as optic.
    			Object settingobj = IMLookup.getMS().getAttribute(parentMOID, "PhysicalInterface");
    			if (settingobj.toString().contains("copper")) {
    				result = false;
    			}
    		} catch (OperationException e) {
    			e.printStackTrace();
    		} catch (MBeanException e) {
    			e.printStackTrace();
    		}
    	}
    	return result;
    }

    /**
     * @return Operating Status based on the current
     * port speed and duplex status
     */
    public AxxEnum getOperatingStatus() {
    	final Integer speed = (Integer) resource.getAttribute(moid,
    			ATTR_OPER_PORTSPEED);
    	final Integer duplex = (Integer) resource.getAttribute(moid,
    			ATTR_OPER_DUPLEX);

    	// Same encoding as getOperatingMode but from the operational speed and duplex, for example
    	// speed 3 and duplex 1 give 231.
    	int opermode = 200 + speed.intValue() * 10 + duplex.intValue();

    	return new AxxEnum(opermode, ENUM_OPERATING_STATUS, getContainerId());

    }

    /**
     * @param value new Flow Control/Backpressure mode
     */
    public void setFlowControl_BackPressure(AxxEnum value) {
        // Ports that are defined as a UNI reject any change with AttributesOperationException
        // before anything is written.
        if (isUNI()) {
            final String msg = "Cannot change Flow Control/Backpressure since the port is defined as UNI";
            throw new AttributesOperationException(msg);
        }
        // Priority follows flow control: mode 2 on layer 2 forces priority 1, mode 2 on other
        // layers gives -1 and leaves priority untouched, and every other mode writes 2.
        int priValue = 2;
        if (value.value() == 2) {
            priValue = getLayer().value() == 2 ? 1 : -1;
        }

        // Mode 3 is written as 1 to the back pressure attributes,
        // otherwise all modes/attributes are set from this one.
        resource.setAttribute(moid, ATTR_FLOWCONTROL, new Integer(value.value()));
        int newValue = value.value();
        // For example mode 3 stores 3 in FlowControl_BackPressure but 1 in BackPressure and the
        // switch attributes.
        if (newValue == 3) newValue = 1;
        resource.setAttribute(moid, ATTR_BACKPRESS, new Integer(newValue));
        // Only layer 2 ports also carry the flow control and back pressure switch attributes.
        if (getLayer().value() == 2) {
            resource.setAttribute(moid, ATTR_FLOWCONTROLSW, new Integer(newValue));
            resource.setAttribute(moid, ATTR_BACKPRESSSW, new Integer(newValue));
        }
        if (priValue > 0) {
            resource.setAttribute(moid, ATTR_PRI, new Integer(priValue));
        }
    }

    /**
     * @return Priority/Layer combination
     */
    public AxxEnum getPriority() {
        // The enum id depends on flow control and layer, but the numeric value is always the
        // stored UsePriorityNotFcs.
        String enumId = ENUM_PRI_OFF;
        Integer flow = (Integer) resource.getAttribute(moid, ATTR_FLOWCONTROL);
        if (flow.intValue() == 2) {
            final int layer = getLayer().value();
            if (layer == 2) {
                enumId = ENUM_PRI_ON;
            } else {
                enumId = ENUM_PRI;
            }
        }
        Integer fcs = (Integer) resource.getAttribute(moid, ATTR_PRI);
        return new AxxEnum(fcs.intValue(), enumId);
    }

    /**
     * @return QinQ value
     */
    public AxxEnum getQinQ() {
        // QinQ only applies to layer 1 ports that are a UNI; anything else reports NAEnum without
        // reading QinQ.
        Integer lMode = (Integer) resource.getAttribute(getPortMoid(), ATTR_LAYER);
        if(lMode.intValue() != 1) {
            return  new AxxEnum("NAEnum");
        }
        if(!isUNI()) {
            return new AxxEnum("NAEnum");
        }

        Integer fcs = (Integer) resource.getAttribute(moid, ATTR_QINQ);

        return new AxxEnum(fcs.intValue(), "ENABLE_STATUS");
    }

    /**
     * @param value QinQ value
     */
    public void setQinQ(AxxEnum value) {
        // The raw enum value is written with no layer or UNI check.
        resource.setAttribute(moid, ATTR_QINQ, value.getValue());
    }

    /**
     * @param newPriority new priority value
     */
    public void setPriority(AxxEnum newPriority) {
        Integer pri = new Integer(1);
        // On layer 1 the requested value is written only when stored flow control is 2 or the
        // request is 2; otherwise nothing is written.
        if (getLayer().value() == 1) {
             final Integer fc = (Integer) resource.getAttribute(moid, ATTR_FLOWCONTROL);
             if ((fc.intValue() == 2) || (newPriority.value() == 2)) {
                 pri = new Integer(newPriority.value());
             } else {
                 return;
             }
        } else {
            // On other layers the requested value is ignored: flow control 2 gives priority 1,
            // anything else gives 2.
            final Integer fc = (Integer) resource.getAttribute(moid, ATTR_FLOWCONTROL);
            if (!(fc.intValue() == 2)) {
                pri = new Integer(2);
            }
        }
        resource.setAttribute(moid, ATTR_PRI, pri);
    }

    /* (non-Javadoc)
     * @see no.dravivio.mgt.DefaultDynamicMBean#setAttributes(no.dravivio.mgt.AttributeList)
     */
    @Override
    public synchronized AttributeList setAttributes(AttributeList attributes)
            throws MBeanException, OperationException {
        // Both are pulled out so super.setAttributes does not see them in the same pass.
        final Attribute flowControl = attributes.removeAttribute(ATTR_FLOWCONTROL);
        final Attribute priority = attributes.removeAttribute(ATTR_PRI);

        if ((flowControl != null) && (priority != null)) {
            // setPriority reads the stored flow control, so the new value 2 is stored before it
            // is called. super.setAttributes below writes the flow control again.
            final AxxEnum newPri = getPriority();

            // Force update of the special priority attribute
            if (flowControl.getIntValue() == 2) {
                newPri.setValue(priority.getIntValue());

                resource.setAttribute(moid, ATTR_FLOWCONTROL, new Integer(flowControl.getIntValue()));
                setPriority(newPri);
            }

            // Re-insert flow control
            attributes.add(flowControl);
        } else if (flowControl != null) {
            // re-insert only the flow control
            attributes.add(flowControl);
        } else if (priority != null) {
            // re-insert only the priority
            attributes.add(priority);
        }
        // The base class writes the remaining attributes, including the flow control value added
        // back above.
        AttributeList atts = super.setAttributes(attributes);

        // Re-insert the previously set special attributes
        if (flowControl != null) {
            // The removed attributes are added back so the returned list includes them.
            atts.add(flowControl);
        }
        if (priority != null) {
            atts.add(priority);
        }
        return atts;
    }

    /* (non-Javadoc)
     * @see no.dravivio.mgt.DefaultDynamicMBean#getMBeanInfo()
     */
    @Override
    public MBeanInfo getMBeanInfo() {

        // The base info is cloned and the access change is made on the clone.
        final MBeanInfo info = (MBeanInfo) super.getMBeanInfo().clone();
        Integer modType = expectedModuleId();
        
        if(modType!=null){
            switch(modType.intValue()){
                // Module type 22 sets the OperatingMode attribute's access to 1; other types, or a
                // missing module id, leave the clone as it is.
                case 22:
                    info.getAttribute(ATTR_OPER_MODE)
                            .setAccess(1);
                    break;
                default:
                    break;
            }
        }
        
        return info;
    }

    /**
     * @return Layer as set on LANX
     */
    protected AxxEnum getLayer() {
        // Layer lives on the owning LANX port, not on this settings bean.
        final Integer lMode = (Integer) resource.getAttribute(getPortMoid(), ATTR_LAYER);
        return new AxxEnum(lMode.intValue(), ENUM_LAYER);
    }

    protected boolean isGE() {
        if (IS_GE == null) {
            Integer modType = expectedModuleId();
            if (modType != null) {
                // Only module types 19 and 29 count as GE; a missing module id is cached as not
                // GE.
                switch (modType.intValue()) {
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
     * @return MOID of the LANX port containing the current settings
     */
    protected MOID getPortMoid() {
        if (PORT_GHOST == null) {
            // Takes the text after the first colon of the object id as the port index; for example
            // index 35 gives lanx:(35/16+1).(35%16) = lanx:3.3, and a non-numeric index throws
            // NumberFormatException.
            String oid = moid.getObjectId().getId();
            final Integer index = new Integer(oid.substring(oid.indexOf(":") + 1));
            PORT_GHOST = new MOID(LANX.class.getName(), "lanx:"
                    + (index.intValue() / 16 + 1) + "." + (index.intValue() % 16),
                getId().getResourceId());
        }
        return PORT_GHOST;
    }

    /**
     * @return expected module id for 'this' layer mbean
     */
    protected Integer expectedModuleId() {
        if (EXM_MOD_VAL == null) {
            // Read from the owning LANX port's ExpectedModule attribute.
            Integer modType = (Integer) resource.getAttribute(getPortMoid(),
                    ATTR_EXPMOD);
            EXM_MOD_VAL = modType;
        }
        return EXM_MOD_VAL;
    }
    
    private boolean isUNI(){
        boolean isUNI = false;
        // Without the ethernetservices feature no port is a UNI.
        if(resource.getFeatures(false).isEnabled("ethernetservices")){
            int idx = MOIDUtil.parseIntIndexAt(moid, 1);
            // Slot and port are split from the index the same way as in getPortMoid, 16 ports per
            // slot.
            int slot = idx / 16 + 1;
            int port = idx % 16;
            MOID uni = new MOID("no.dravivio.im.AXXEDGE.es.UNI", "uni:"+slot+"."+port, moid.getResourceId());
            try{
                // A port is a UNI when the matching UNI bean returns a non-null UniName; a
                // RemoteException counts as not a UNI.
                Object test = resource.getAttribute(uni, "UniName");
                isUNI = test!=null;
            }catch(RemoteException re){
                isUNI = false;
            }
        }
        return isUNI;
    }
    
}
