package no.dravivio.im.AXXEDGE.device;

import no.dravivio.common.msg.RemoteException;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;

/**
 * 
 * LinkAggregationPort is responsible for validating the ActorAdminKey
 * attribute of a port.
 * <p>
 * This means it will only allow setting of the attribute if the
 * port can actually be a member of a aggregation group. Since
 * this depends on the port type of the port, it needs to use
 * multiple attributes in order to check if the port is
 * a ethernet port.
 */
public class LinkAggregationPort extends DefaultDynamicMBean {

	private static final String ATT_ACTOR_ADMIN_KEY = "ActorAdminKey";
	private static final String ATT_IS_LAN = "IsLAN";
	private static final String ATT_IS_WAN = "IsWAN";
	private static final String ATT_IS_WANX = "IsWANX";
	private static final String ATT_LAYER = "Layer";
	private static final String ATT_AUTONEG = "AutoNegotiation";
	private static final String FEATURE_ETH_SERVICES = "ethernetservices";
	
	/**
	 * Key 0, used to indicate lack of key.
	 */
	private static final int KEY_NONE = 0;	
	
	/**
	 * Return code 0, used to indicate that the port is invalid.
	 */
	private static final int PORT_INVALID 	= 0;
	
	/**
	 * Return code 1, used to indicate that the port is Layer 1 Ethernet
	 */
	private static final int PORT_L1_TYPE 	= 1;
	
	/**
	 * Return code 2, used to indicate that the port is Layer 2 Ethernet
	 */
	private static final int PORT_L2_TYPE 	= 2;
	
	/**
	 * Return code 3, used to indicate that the port is Layer 2 Ethernet
	 * but with autonegotiation enabled, making it incapable of being
	 * in a LAG.
	 */
	private static final int PORT_AUTONEG	= 3;
	
	
	
	/**
	 * @param info The MBeanInfo to use. 
	 */
	public LinkAggregationPort(MBeanInfo info) {
		super(info);
	}
	
	/*
	 * Do some checking before actually setting the value. Setting it
	 * to 0 (zero), which is to leave the aggregation group, is not checked.
	 * If the current value is already 0, nothing is set.
	 */
	public void setActorAdminKey(Integer val) {
		
		boolean doSet = true;
		boolean isZero = false;
		
		// first check to see if we are actually setting to 0.
		if (val.intValue() == KEY_NONE) {
			isZero = true;
			// The current key is read only when clearing, so that a repeated clear writes nothing.
			// A null current value still lets the zero through.
			Integer cv = (Integer)resourceGetAttribute(moid, ATT_ACTOR_ADMIN_KEY);
			if (cv != null && cv.intValue() == KEY_NONE) {
				doSet = false;
			}
		}

		// if the value is already 0, do not set, but break silently.
		if (doSet) {

			// validate the port if we don't actually set 0
			if (!isZero) {
				
				/* ============== UNI CHECK =============== */
				checkIfIsUNI();
				
				/* ============= L1 CHECK =============== */
				int pt = resolvePortType();
				String msg = "";
				
				// Only codes 0, 1 and 3 are rejected. Any other code falls through to the set
				// below.
				switch (pt) {
				case PORT_INVALID:
					msg = "The port cannot be included in a LAG since it is not a valid port type";
					throw new AttributesOperationException(msg);
				case PORT_L1_TYPE:
					msg = "The port cannot be included in a LAG since it is a L1 Ethernet port";
					throw new AttributesOperationException(msg);
				case PORT_AUTONEG:
					msg = "The port cannot be included in a LAG since autonegotiation is enabled";
					throw new AttributesOperationException(msg);
				case PORT_L2_TYPE:
					// allways ok
				}
			}
			// Reached for a zero key when the current key is not already zero, or for a non-zero
			// key on a port that passed both checks.
			defaultSetObject(ATT_ACTOR_ADMIN_KEY, val);
		}
	}
	
	
	/**
	 * Checks if the a UNI using this port exists.
	 * <p>
	 * If ethernetservices is enabled in the feature file, and 
	 * a UNI using this port exists, we will obviously not be allowed to
	 * put a ActorAdminKey on it.
	 */
	private void checkIfIsUNI() {
		
		// Without the ethernetservices feature, no UNI lookup is made and every port passes this
		// check.
		if (resource.getFeatures(false).isEnabled(FEATURE_ETH_SERVICES)) {
			
			// find the ID to use for the test, it will be on the form test:slot.port
			// first get the index from the portClass, and convert it
			// From this point it will be on the form of slot.port
			int idx = MOIDUtil.parseIntIndexAt ( moid, 1);
			// The index holds 16 ports per slot, with slots counted from 1 and ports from 0. For
			// example, index 37 gives slot 3 and port 5, so the lookup ID is "test:3.5".
			int slot = (idx / 16) + 1; // convert it to a slot number, as this is used
			int port = idx % 16;
			
			// create the ID to use
			boolean isUNI = false;
			MOID uni = new MOID(
					"no.dravivio.im.AXXEDGE.es.UNI",
					"test:"+slot+"."+port,
					moid.getResourceId());
			try {
				// Any non-null UniName counts as an existing UNI. A RemoteException counts as no
				// UNI, so a failed lookup never blocks the set.
				Object test = resource.getAttribute(uni,"UniName");
				isUNI = (test != null); // exists
			}
			catch (RemoteException re) {
				isUNI = false; // if exception accours, the port is obviously not a UNI
			}
				
			// there exists a UNI using this port, this is not allowed to
			// be placed in a LAG.
			if (isUNI) {
				String msg = "The port cannot be included in a LAG since it is allready used as UNI";
				throw new AttributesOperationException(msg);
			}
		}
	}

	
	/**
	 * Resolves the porttype based on the MOID of the port, so that
	 * we can determine which port type it is and determine if
	 * we can add it to the aggregationgroup.
	 * <p>
	 * Note: For valid ranges see PORT_xxx constants
	 * 
	 * @return a int representing the porttype.
	 */
	protected int resolvePortType() {
		
		// check for lan
		int rc = safeGet(ATT_IS_LAN,PORT_L2_TYPE,PORT_INVALID);
		
		// check for wan
		if (rc == PORT_INVALID) {
			// LAN, WAN and WANX are tried in that order. The first attribute that can be read
			// marks the port as L2, and the remaining reads are skipped.
			rc = safeGet(ATT_IS_WAN,PORT_L2_TYPE,PORT_INVALID);
		}
		
		// check for wanx
		if (rc == PORT_INVALID) {
			rc = safeGet(ATT_IS_WANX,PORT_L2_TYPE,PORT_INVALID);;
		}
		
		
		// resolve the type from the layer attribute
		if (rc == PORT_INVALID) {
			
			// find the ID to use for the test, it will be on the form test:slot.port
			// first get the index from the portClass, and convert it
			// From this point it will be on the form of slot.port
			int idx = MOIDUtil.parseIntIndexAt ( moid, 1);
			// Same slot and port mapping as in checkIfIsUNI. Index 37 gives "test:3.5".
			int slot = (idx / 16) + 1; // convert it to a slot number, as this is used
			int port = idx % 16;
			
			// create the ID to use from class, context and resource
			MOID ghost = new MOID(moid.getClassname(),"test:"+slot+"."+port,moid.getResourceId());
			// Layer is read from the ghost ID, but AutoNegotiation is read from this port's own
			// MOID.
			try {
				// resolve it from layer attribute
				rc = PORT_L2_TYPE;
				Integer layer = (Integer)resourceGetAttribute(ghost, ATT_LAYER);
				if (layer != null && layer.intValue() == 1) {
					rc = PORT_L1_TYPE;
				}
				else if (layer != null && layer.intValue() == 2) {
					// yet another layer two, but we check for autonegotiation here
					Integer an = (Integer)resourceGetAttribute(moid, ATT_AUTONEG);
					// Only an AutoNegotiation value of 1 excludes the port. A null or any other
					// value leaves it L2.
					if(an != null &&an.intValue() == 1) {
						rc = PORT_AUTONEG; //define this as special, autoneg
					}
				}
			}
			catch (RemoteException re) {
				// A remote failure on either read marks the port invalid.
				rc = PORT_INVALID;
			}
		}
		return rc;
	}	
	
	
	/**
	 * Lightweight method to check if an attribute can be read,
	 * RemoteExceptions are caught and turned into the fail code.
	 * 
	 * @param att Attribute name
	 * @param rc_success What to return if the attribute was sucessfully received.
	 * @param rc_fail What to return if the attribute  was not retrievable.
	 * @return The returncode indicated by the rc_xxx values.
	 */
	private int safeGet(String att, int rc_success, int rc_fail) {
		try {
			@SuppressWarnings("unused")
			Object o = resource.getAttribute(moid, att);
			return rc_success;
		}
		catch (RemoteException re) {
			return rc_fail;
		}
	}
	
}
