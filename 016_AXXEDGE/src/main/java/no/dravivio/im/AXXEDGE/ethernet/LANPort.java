/*
 * Exposes one LAN port as a dynamic managed bean whose getters read port attributes from the
 * resource and map raw integers to AxxEnum values. When the port's operational status equals
 * NOT_PRESENT, the enum getters and getPortSpeed skip reading the port and give N/A or a zero
 * speed. getAttributes is the bulk path: it reads OperStatus once into OPERSTATUS and raises
 * GA_CALLED around the superclass call, so getters run during it reuse that status, while a single
 * getter call reads OperStatus itself. getStatus folds admin and operational status into a
 * three-value enum.
 */
package no.dravivio.im.AXXEDGE.ethernet;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOIDUtil;

public class LANPort extends DefaultDynamicMBean {

    /**
     * OperStatus value meaning the port is not present; also the idle value of OPERSTATUS.
     */
    private static final int NOT_PRESENT = 6;

    /**
     * Scales raw PortSpeed to millions, e.g. 100000000 becomes 100.0.
     */
    private static final double TO_MBITS = 0.000001;

    /**
     * True only while getAttributes runs; it selects the bulk branch in the getters.
     */
    private boolean GA_CALLED = false;

    /**
     * OperStatus read at the start of getAttributes; it stays NOT_PRESENT when that read is null,
     * so the bulk branch then reads nothing.
     */
    private int OPERSTATUS = NOT_PRESENT;

	protected static final String ATTR_ADMINSTATUS = "AdminStatus";
	protected static final String ATTR_OPERSTATUS = "OperStatus";
	protected static final String ATTR_DUPLEXOPER = "DuplexOperationMode";
	protected static final String ATTR_MAXCAPACITY = "MaxCapacity";
	protected static final String ATTR_PORTSPEED = "PortSpeed";
	protected static final String ATTR_IFINDEX = "IfIndex";
	protected static final String ATTR_MAC_ADDR = "MacAddress";
    protected static final String ATTR_LAYER = "Layer";
	protected static final String ATTR_CONNECTORTYPE = "ConnectorType";
	protected static final String ATTR_OPERAUTONEG = "OperAutoNegotiationMode";
	protected static final String ATTR_OPERBACKPRES = "OperBackPressureMode";
	protected static final String ATTR_OPERFLOWCONT = "OperFlowControlMode";
	protected static final String ATTR_MEDIATYPE = "MediaType";
	protected static final String ATTR_SPEEDADMINMODE = "SpeedAdminMode";
	protected static final String ATTR_EXPMOD = "ExpectedModule";

	private static final String ENUM_SPEED = "no.dravivio.im.AXXEDGE.ethernet.LANPort:SpeedAdminMode";
	private static final String ENUM_CONNECTORTYPE = "no.dravivio.im.AXXEDGE.ethernet.LANPort:ConnectorType";
	private static final String ENUM_DUPLEXOPER = "SwIfDuplexOperMode";
	private static final String ENUM_MAXCAPACITY = "no.dravivio.im.AXXEDGE.ethernet.LANPort:MaxCapacity";
	private static final String ENUM_OPERAUTONEG = "no.dravivio.im.AXXEDGE.ethernet.LANPort:OperationalAutoNegotiationMode";
	private static final String ENUM_OPERBACKPRES = "no.dravivio.im.AXXEDGE.ethernet.LANPort:OperationalBackPressureMode";
	private static final String ENUM_OPERFLOWCONT = "no.dravivio.im.AXXEDGE.ethernet.LANPort:OperationalFlowControlMode";
	private static final String ENUM_MEDIATYPE = "no.dravivio.im.AXXEDGE.ethernet.LANPort:MediaType";
	private static final String ENUM_STATUS = "no.dravivio.im.AXXEDGE.ethernet.LANPort:Status";

	/**
	 * setAdminStatus looks for this text as a substring of the exception message.
	 */
	private static final String BLOCKED_ERROR ="2SW does not accept this value";

    /**
     * Rounds to a whole number and appends a literal M, e.g. 100.0 gives 100M. The instance is
     * shared by all ports and DecimalFormat is not synchronized, so callers lock on it.
     */
    protected static final NumberFormat speedFormatter= new DecimalFormat("0'M'");

    public LANPort(MBeanInfo info) {
        super(info);
    }

    public Integer getSlotNumber() {
        return MOIDUtil.parseIntIndexAt(moid, 1);
    }

	public void setAdminStatus(AxxEnum val) {
		try {
			defaultSetObject(ATTR_ADMINSTATUS, val);
		} catch(RemoteException ex) {
			// a not present port rejects the value; that rejection is ignored
			boolean throwExection = true;
			// OperStatus is reread here; the exception is dropped only when the status equals
			// NOT_PRESENT and the message contains BLOCKED_ERROR, and in every other case it is
			// rethrown.
			Object opr = resourceGetAttribute(moid, ATTR_OPERSTATUS);
			if(opr instanceof Integer && ((Integer) opr).intValue() == NOT_PRESENT) {
				String message = ex.getMessage();
				if(message.indexOf(BLOCKED_ERROR) != -1) {
					throwExection = false;
				}
			}
			if(throwExection) {
				throw ex;
			}
		}
	}

	public AxxEnum getConnectorType() {
		return tryGetAttribute(ATTR_CONNECTORTYPE, ENUM_CONNECTORTYPE);
	}

	public AxxEnum getDuplexOperationMode() {
		return tryGetAttribute(ATTR_DUPLEXOPER, ENUM_DUPLEXOPER);
	}

	public AxxEnum getMaxCapacity() {
		return tryGetAttribute(ATTR_MAXCAPACITY, ENUM_MAXCAPACITY);
	}

	public AxxEnum getOperAutoNegotiationMode() {
		return tryGetAttribute(ATTR_OPERAUTONEG, ENUM_OPERAUTONEG);
	}

	public AxxEnum getOperBackPressureMode() {
		return tryGetAttribute(ATTR_OPERBACKPRES, ENUM_OPERBACKPRES);
	}

	public AxxEnum getOperFlowControlMode() {
		return tryGetAttribute(ATTR_OPERFLOWCONT, ENUM_OPERFLOWCONT);
	}

	public AxxEnum getMediaType() {
		return tryGetAttribute(ATTR_MEDIATYPE, ENUM_MEDIATYPE);
	}

	public String getPortSpeed() {
		Long actualSpeed = new Long(0);
        // The bulk path trusts the cached status, while a single call reads OperStatus itself; a
        // not-present port keeps speed 0 and formats as 0M, and 1000000000 formats as 1000M.
        if(OPERSTATUS != NOT_PRESENT && GA_CALLED) { //called from getAttributes bulk, check if NP
			actualSpeed = (Long) resource.getAttribute(moid, ATTR_PORTSPEED);
        }
        if(!GA_CALLED) { //called from get of one attribute, check if NP
			Integer oper = (Integer) resource.getAttribute(moid, ATTR_OPERSTATUS);
			if(oper.intValue() != NOT_PRESENT) {
				Integer value = (Integer) resource.getAttribute(moid, ATTR_OPERSTATUS);
				if(value != null) {
					actualSpeed = (Long) resource.getAttribute(moid, ATTR_PORTSPEED);
				}
			}
		}
		double newSpeed = actualSpeed.doubleValue();
		newSpeed *= TO_MBITS;
		synchronized(speedFormatter) {
			return speedFormatter.format(newSpeed);
		}
	}

	/**
	 * In the bulk path a RemoteException or a null value falls through, and because GA_CALLED is
	 * set the single-call block is skipped. A not-present port, an error or a null therefore all
	 * end at NAEnum.
	 */
	private AxxEnum tryGetAttribute(String attr, String enumId) {
        if(OPERSTATUS != NOT_PRESENT && GA_CALLED) { //called from getAttributes bulk, check if NP
	        Integer value = null;
	        try {
                value = (Integer) resource.getAttribute(moid, attr, true);
            } catch(RemoteException re) {
                /* gotten NP for attribute => no information from this port*/
            }
	        if(value != null) {
	        	return new AxxEnum(value.intValue(), enumId, getContainerId());
	    	}
        }
        if(!GA_CALLED) { //called from get of one attribute, check if NP
			Integer oper = (Integer) resource.getAttribute(moid, ATTR_OPERSTATUS);
			if(oper.intValue() != NOT_PRESENT) {
	        	Integer value = null;
		        try {
            	    value = (Integer) resource.getAttribute(moid, attr);
	            } catch(RemoteException re) {
	                /* gotten NP for attribute => no information from this port*/
	            }
		        if(value != null) {
		        	return new AxxEnum(value.intValue(), enumId, getContainerId());
		    	}
	        }
		}
		return new AxxEnum("NAEnum", getContainerId());
	}

	public AxxEnum getSpeedAdminMode() {
		// The default enum value is returned, except for ExpectedModule 7 or 8, where the same
		// number is relabeled with the SpeedAdminMode enum of this class.
		AxxEnum value = (AxxEnum) super.defaultGetObject(ATTR_SPEEDADMINMODE);
		Integer expMod = (Integer) resource.getAttribute(moid, ATTR_EXPMOD);
		if(expMod != null) {
			switch(expMod) {
				case 7:
				case 8:
					return new AxxEnum(value.value(), ENUM_SPEED, getContainerId());
			}
		}
		return value;
	}

	public AxxEnum getStatus() {
		AxxEnum retvalue = null;
		// AdminStatus 2 gives status 0 whatever OperStatus is; AdminStatus 1 with OperStatus 1
		// gives 1; any other pair, or either value null, gives 2, e.g. admin 1 with oper 2 gives
		// 2.
		Integer oper = (Integer) resource.getAttribute(moid, ATTR_OPERSTATUS);
		Integer admin = (Integer) resource.getAttribute(moid, ATTR_ADMINSTATUS);
		if(oper != null && admin != null) {
			if(admin.intValue() == 2) {
				retvalue = new AxxEnum(0, ENUM_STATUS, getContainerId());
			} else if(admin.intValue() == 1 && oper.intValue() == 1) {
				retvalue = new AxxEnum(1, ENUM_STATUS, getContainerId());
			} else {
				retvalue = new AxxEnum(2, ENUM_STATUS, getContainerId());
			}
		} else {
			retvalue = new AxxEnum(2, ENUM_STATUS, getContainerId());
		}
		return retvalue;
	}

    /*! for the bulk getAttributes method, it is necessary to consider the port's Operational
    status. If the operational status is not present, the enum attributes are not read
    from the port and show N/A instead. !*/
    @Override
    public synchronized AttributeList getAttributes(String[] attributes) {
        // Read before GA_CALLED is set so the bulk branch of the getters sees it; a null read
        // leaves OPERSTATUS at NOT_PRESENT, and the tryGetAttribute getters then give N/A.
        Integer oper = (Integer) resource.getAttribute(moid, ATTR_OPERSTATUS);
        if(oper != null) {
        	OPERSTATUS = oper.intValue();
        }
        GA_CALLED = true;
        AttributeList retvalue   = super.getAttributes(attributes);
        // Both fields are reset so later single getter calls go back to reading OperStatus
        // themselves.
        GA_CALLED = false;
        OPERSTATUS = NOT_PRESENT;
        return retvalue;
    }

}
