/*
 * Turns AXX10 SNMP traps into alarm notification fields: the managed element MOID, the source
 * MOID, the location and the defined aggregation. Most object ids are built by appending the
 * AXXEdge slot and port, read from two trap variables as "slot.port", to a base or root object id.
 * The root is picked by the trap's remote module type through ROOTS, falling back to the root that
 * dataHolder holds for the resource. When slot and port are missing, the managed element falls
 * back to the superclass and resolveSource returns null.
 */
package no.dravivio.im.AXXEDGE.trap;

import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.StringUtil;
import no.dravivio.il.snmp.AbstractTrapMapper;
import no.dravivio.il.snmp.Trap;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.AlarmLocation;
import no.dravivio.mgt.notification.AlarmNotification;

/**
 * TrapMapper for AXX10
 */
public class AXX10TrapMapper extends AbstractTrapMapper {

	private static final String WAN_VC12_CLASS = "no.dravivio.im.AXXEDGE.ethernet.WANVC12Channel";
	private static final String SDH_PORT_CLASS = "no.dravivio.im.AXX10.sdh.SDHPort";
	private static final String PDH_PORT_CLASS = "no.dravivio.im.AXX10.pdh.PDHPort";

	private static final String WAN_PORT_CLASS = "no.dravivio.im.AXX10.ethernet.WANPort";

	/**
	 * Maps an alarm source class name to the port class its alarms aggregate to; classes not
	 * listed leave aggregation to the superclass.
	 */
	private static Map portAggregation = new HashMap();

  static {
		portAggregation.put("no.dravivio.im.AXX10.pdh.E1", PDH_PORT_CLASS);
		portAggregation.put("no.dravivio.im.AXXEDGE.pdh.VC12", PDH_PORT_CLASS);
		portAggregation.put("no.dravivio.im.AXX10.sdh.MSP", SDH_PORT_CLASS);
		portAggregation.put("no.dravivio.im.AXX10.sdh.DCC", SDH_PORT_CLASS);
		portAggregation.put("no.dravivio.im.AXXEDGE.sdh.RS", SDH_PORT_CLASS);
		portAggregation.put("no.dravivio.im.AXXEDGE.sdh.MS", SDH_PORT_CLASS);
		portAggregation.put("no.dravivio.im.AXX10.sdh.AU4", SDH_PORT_CLASS);
		portAggregation.put("no.dravivio.im.AXX10.sdh.VC4", SDH_PORT_CLASS);
		portAggregation.put("no.dravivio.im.AXX10.sdh.TU12", SDH_PORT_CLASS);
		portAggregation.put("no.dravivio.im.AXXEDGE.ethernet.WANVC12Channel", WAN_PORT_CLASS);
	}

	/**
	 * Indexed by remote module type; slot 0 stays null so type 0 falls back to dataHolder. It is
	 * static, and each constructor refills it, so all instances share one copy.
	 */
	private static MOID[] ROOTS = new MOID[3];

	/**
	 * CTOR
	 * @param trapXML trap xml file
	 */
	public AXX10TrapMapper(String trapXML) {
		super(trapXML);
		ROOTS[0] = null;
		ROOTS[1] = new MOID("no.dravivio.im.AXX10.AXX10", "axx10:", null);
		ROOTS[2] = new MOID("no.dravivio.im.AXX10.AXX11", "axx11:", null);
	}

  /**
   * Sets the meme moid. For AXX10, the slot/port information must be read from the trap
   * @param an alarmnotification
   * @param trap the trap
   * @param rid the rid
   */
  protected void setMeMoid(AlarmNotification an, Trap trap, RID rid) {
	  String portSlot = getEdgeSlotPort(trap);
		if (portSlot == null) {
			super.setMeMoid(an, trap, rid);
		}
	 	else {
			MOID root = getRootMoid(trap, rid);
			// E.g. a root object id "axx10:" and slot/port "3.2" give "axx10:3.2".
			an.setMeMoid(new MOID(root.getClassname(), root.getObjectId().toString() +
																portSlot, rid));
		}
	}

  /**
   *
   * Method to resolve source for a trap
   *  MOID new MOID("Class", "oid:slot.port", rid)
   *  pdh: -> slot.port.port
   *  sdh: -> slot.port.port
   */
  protected MOID resolveSource(String refBean, Trap trap, RID rid) {
		String portSlot = getEdgeSlotPort(trap);
		if (portSlot == null) return null;
		String oid = dataHolder.getBaseOid(refBean);
		switch (dataHolder.getOidType(refBean)) {
			// For the AXX10 class the root chosen by module type replaces refBean; if no root is
			// found, the generic base-oid form below is used.
			case 1: // root type
				if (refBean.equals("no.dravivio.im.AXX10.AXX10")) {
					MOID tempRoot = getRootMoid(trap, rid);
					if (tempRoot != null) {
						return new MOID(tempRoot.getClassname(), tempRoot.getObjectId().toString() + portSlot, rid);
					} else {
						// FALL TROUGH!
					}
				}
				return new MOID(refBean, oid + portSlot, rid);
			case 2:
				// Logs and breaks, so the method returns null.
				cat.error("S_TYPE should not occur for AXX10. (" + dataHolder.getMappingKey(trap) + ")");
				break;
			case 3: // port type
				int portNr = dataHolder.getPortNumber(trap);
				if (portNr == 0) {
					cat.error("OID_TYPE was port_type, but portNr returned 0. (" + dataHolder.getMappingKey(trap) + ")");
				}
        // Managed object class 17 is parsed as a VC12 address; any other value gets the port
        // number appended.
        Integer tp = (Integer) trap.getVariableValue("axx10TrapAlarmMoClass");
        if (tp == null) {
          cat.error("PORT_TYPE: Unable to get alarm source from trap. (" + dataHolder.getMappingKey(trap) + ")");
          break;
        }
        if (tp.intValue() == 17) {
          return getVC12Moid(trap, refBean, oid, portSlot, rid);
        } else {
          // E.g. base oid "pdh:", slot/port "3.2" and port number 4 give "pdh:3.2.4". A port
          // number of 0 is logged but still appended.
          return new MOID(refBean, oid + portSlot + "." + portNr, rid);
        }
			case 4:
				cat.error("S_TYPE should not occur for AXX10. (" + dataHolder.getMappingKey(trap) + ")");
				break;
			case 5: // cbklm type
				String cbklm = getCBKLM(trap);
				if (cbklm == null) {
					cat.error("CBKLM_TYPE: Unable to get cbklm for (" + dataHolder.getMappingKey(trap) + ")");
					break;
				}

        // E.g. base oid "x:", slot/port "3.2" and cbklm "2.1.1.1.3" give "x:3.2.1.2.1.1.1.3".
        return new MOID(refBean, oid + portSlot + ".1." + cbklm, rid);


				//	RESOURCE-SPECIFIC CODE!
			case 6: // dcc type
        // The class value is only checked for presence; it does not change the result.
        Integer val = (Integer) trap.getVariableValue("axx10TrapAlarmMoClass");
        if (val == null) {
          cat.error("DCC_TYPE: Unable to get alarm source from trap. (" + dataHolder.getMappingKey(trap) + ")");
          break;
        }

        // Uses a fixed prefix instead of refBean's base oid.
        return new MOID(refBean, "<AXX10>dccR:" + portSlot + ".1", rid);
		}
		// Every case that breaks ends here with null.
		return null;
	}

	private MOID getRootMoid (Trap trap, RID rid) {
		MOID root = null;
		Object axx10TypeObj = trap.getVariableValue("axx10TrapAlarmRemModuleType");
		if (axx10TypeObj != null && axx10TypeObj instanceof Integer) {
			Integer axx10Type = (Integer)axx10TypeObj;
			// Types 1 and 2 pick the fixed roots; type 0 and values of 3 or more fall back to
			// dataHolder.
			if (axx10Type.intValue() < ROOTS.length) {
				root = ROOTS[axx10Type.intValue()];
			}
		}
		if (root == null) {
			root = dataHolder.getRootMoid(rid);
		}
		return root;
	}

	/**
	 * Returns null when the trap has no usable cbklm.
	 */
	private MOID getVC12Moid(Trap trap, String refBean, String oid, String portSlot, RID rid) {
		String cbklmValue = getCBKLM(trap);
		if (cbklmValue == null) {
			cat.error("CBKLM_TYPE: Unable to get cbklm for (" + dataHolder.getMappingKey(trap) + ")");
			return null;
		}
		byte[] cbklm = cbklmValue.getBytes();
		/**
		 * A brand new oktet sting parser. All these parsers sort of looks the same. could
		 * be possible to get some helper classes/methods, both for this, parsing sdh name, etc..
		 */
		//E.g. 2.1.1.1.23
		//     0 1 2 3 4 5 6 7 8
		//         1 1 1 1 1 1
		//         ASCII => subtract 0x0031
		int val = (cbklm[4]-'1')*21;
		val+=(cbklm[6]-'1')*3;
		val+=(cbklm[8]-'0');
		/*
		2.1.1.1.3
		pdh bits
		VC12:    subracks 21
		LP5:      cards(7) 3
		VC12:      group(1) 1
		if the alarm is raised on AXX10 (pdh) no SDH $cbklm should not be
		included in the MOID.
		*/


		switch (val) {
			// Values 51 to 53 map to a port suffix of val-49, i.e. 2 to 4; e.g. 53 gives "." + 4.
			case 21*2+3*3+0:
			case 21*2+3*3+1:
			case 21*2+3*3+2:
			case 21*2+3*3+3:
				return new MOID(refBean, oid + portSlot + "." + (val-49), rid);
		}
		// Edge WAN CHANNEL
		oid = 	dataHolder.getBaseOid(WAN_VC12_CLASS);
		String cbklmStr = new String(cbklm);
		return new MOID(WAN_VC12_CLASS, oid + portSlot + ".10.1." + cbklmStr, rid);
	}

	protected String getCBKLM(Trap trap) {
		Object value = trap.getVariableValue("axx10TrapAlarmCBKLM");
		if (value == null) return null;
		String strValue = value.toString();
		// The all-zero value "0.0.0.0.0" is treated the same as a missing variable.
		if (strValue.equals("0.0.0.0.0")) return null;
		return strValue;
	}

	private String getEdgeSlotPort(Trap trap) {
		Object slot = trap.getVariableValue("axx10TrapAlarmAxxEdgeSlotNumber");
		Object port = trap.getVariableValue("axx10TrapAlarmAxxEdgePortNumber");
		// E.g. slot 3 and port 2 give "3.2"; if either is missing, an error is logged and null is
		// returned.
		if (slot !=null  && port != null) {
			return slot.toString() + "." + port.toString();
		} else {
			cat.error("Lost trap. Not able to get containig slot/port for AXX10");
			return null;
		}
	}

	private String getEdgeSlotPort(MOID axx10Moid) {
		String oidStr = axx10Moid.getObjectId().toString();
		// Keeps everything after the first colon, e.g. "axx10:3.2" gives "3.2"; without a colon,
		// indexOf returns -1 and the whole string is kept.
		return oidStr.substring(oidStr.indexOf(":")+1);
	}

	/**
	 * Adds AXXEdge slot and portnumber to the objectid
	 * @param trap The trap that was received
	 * @param alPoint The MOID found by baseOid.lastOidPart
	 * @return The same MOID containing slot/port
	 */
	protected MOID additionalAlarmPointInfo(Trap trap, MOID alPoint) {
		String newOid = alPoint.getObjectId().toString();
		// Appended with no separator, so the base object id must already end where slot/port
		// should start.
		newOid = newOid + getEdgeSlotPort(trap);
		return new MOID(alPoint.getClassname(), newOid, alPoint.getResourceId());
	}

	protected MOID additionalEventPointInfo(Trap trap, MOID evPoint) {
		// The event point keeps only its resource id; class and object id come from the root
		// chosen for the trap.
		MOID newEvPoint = getRootMoid(trap, evPoint.getResourceId());
		String newOid = newEvPoint.getObjectId().toString();
		newOid = newOid + getEdgeSlotPort(trap);
		return new MOID(newEvPoint.getClassname(), newOid, evPoint.getResourceId());
	}

	protected void setLocation(AlarmNotification an, Trap trap, RID rid) {
		int port = dataHolder.getPortNumber(trap);
 		// For port 1 on native alarm point 17, the port is taken from the already resolved source
 		// MOID instead, so the source must be set before this runs.
 		if (port == 1 && dataHolder.getNativeAlarmPoint(trap) == 17) {
			port = getAXX10Port((MOID)an.getSource());
		}
		String cbklm = getCBKLM(trap);
		an.setLocation(new AlarmLocation(0, port, cbklm));
	}

	/**
	 * Takes the digits between the positions StringUtil.indexOf returns for '.' with 2 and 3 in
	 * the MOID's index part, or up to the end when the second lookup gives -1. It stays 1 when the
	 * first lookup gives -1 or parsing fails; a failure is logged, not thrown.
	 */
	private int getAXX10Port(MOID source) {
		int portNr = 1;
		try {
			String idx = MOIDUtil.getIndexPart(source);
			int start = StringUtil.indexOf(idx, '.', 2);
			int end = StringUtil.indexOf(idx, '.', 3);
			if (start != -1) {
				if (end != -1) {
					portNr = Integer.parseInt(idx.substring(start+1, end));
				}
				else {
					portNr = Integer.parseInt(idx.substring(start+1));
				}
			}
		}
		catch (Exception ex) {
			cat.error("Unable to resolve port for " + source);
		}
		return portNr;
	}

	/**
	 * Needs a location with a port, and a source class listed in portAggregation; otherwise the
	 * superclass decides.
	 */
	protected void setDefinedAggregation(AlarmNotification an, Trap trap, RID rid) {
		AlarmLocation location = an.getLocation();
		boolean defAggSet = false;
		if (location != null) {
			MOID source = (MOID)an.getSource();
			Integer port = location.getPort();
			if (port != null) {
				String clName = source.getClassname();
				String aggCl = (String)portAggregation.get(clName);
				if (aggCl != null) {
					String edgeIdx = getEdgeSlotPort(an.getMeMoid());
					String oid;
					if (aggCl.equals(SDH_PORT_CLASS)) {
						// E.g. a managed element "axx10:3.2" and port 4 give "<AXX10>sdh:3.2.4".
						oid = "<AXX10>sdh:" +  edgeIdx + "." + port;
					}
					else if (aggCl.equals(WAN_PORT_CLASS)) {
						oid = "<AXX10>wan:" +  edgeIdx + "." + port;
					}
					else {
						// The PDH class is the only other value in the map, so it takes the pdh
						// prefix.
						oid = "<AXX10>pdh:" +  edgeIdx + "." + port;
					}
					MOID aggTarget = new MOID(aggCl, oid, rid);
					an.setDefinedAggregation(aggTarget);
					defAggSet = true;
				}
			}
		}
		if (!defAggSet) {
			super.setDefinedAggregation(an, trap, rid);
		}
	}

}
