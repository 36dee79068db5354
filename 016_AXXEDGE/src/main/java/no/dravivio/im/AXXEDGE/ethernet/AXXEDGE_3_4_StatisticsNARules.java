/*
 * Decides which Ethernet statistics attributes are reported as "NA" for an interface. evaluate
 * looks up the slot's expected mode, then selects one of eight attribute sets by mode group, by
 * whether the interface is WAN or LAN, and by whether the MOID context is the WANX or LANX tag. It
 * returns "NA" if the attribute is in the selected set and null otherwise. The sets are built in
 * static blocks in file order, with later sets copying earlier ones, and FE_L2_WAN can also be
 * changed through its getter and setter.
 */
package no.dravivio.im.AXXEDGE.ethernet;

import java.util.HashSet;
import java.util.Set;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.IfIndex;
import no.dravivio.im.tech.TechLookup;
import no.dravivio.im.tech.shelf.SlotMBean;
import no.dravivio.mgt.MOID;

public class AXXEDGE_3_4_StatisticsNARules {

	private static Set<String> FE_L1_LAN = new HashSet<String>();
	static {
		FE_L1_LAN.add("TotalPkts64Octets");
		FE_L1_LAN.add("TotalPkts65to127Octets");
		FE_L1_LAN.add("TotalPkts128to255Octets");
		FE_L1_LAN.add("TotalPkts256to511Octets");
		FE_L1_LAN.add("TotalPkts512to1023Octets");
		FE_L1_LAN.add("TotalPkts1024toMTUOctets");
	}

	private static Set<String> FE_L1_WAN_VC;
	static {
		FE_L1_WAN_VC = new HashSet<String>();
		// Built from FE_L1_LAN, so that block must run first; this set holds its six entries plus
		// three ingress drop counters.
		FE_L1_WAN_VC.addAll(FE_L1_LAN);
		FE_L1_WAN_VC.add("IngressMCastStormDrop");
		FE_L1_WAN_VC.add("IngressBCastDrop");
		FE_L1_WAN_VC.add("IngressVDropPkts");
	}

	private static Set<String> FE_L2_LAN;
	static {
		FE_L2_LAN = new HashSet<String>();
		FE_L2_LAN.addAll(FE_L1_LAN);
	}

	private static Set<String> FE_L2_WAN;
	static {
		FE_L2_WAN = new HashSet<String>();
		getFE_L2_WAN().add("IngressPkts64Octets");
		getFE_L2_WAN().add("IngressPkts65to127Octets");
		getFE_L2_WAN().add("IngressPkts128to255Octets");
		getFE_L2_WAN().add("IngressPkts256to511Octets");
		getFE_L2_WAN().add("IngressPkts512to1023Octets");
		getFE_L2_WAN().add("IngressPkts1024toMTUOctets");
		getFE_L2_WAN().add("IngressGoodBytes");
		getFE_L2_WAN().add("IngressGoodPkts");
		getFE_L2_WAN().add("EgressLateCollision");
		getFE_L2_WAN().add("IngressBufferDropPkts");
		getFE_L2_WAN().add("IngressVDropPkts");
		getFE_L2_WAN().add("IngressMCastStormDrop");
		getFE_L2_WAN().add("IngressBCastDrop");
		getFE_L2_WAN().add("EgressOctets");
		getFE_L2_WAN().add("EgressPkts");
		getFE_L2_WAN().add("EgressBroadcastPkts");
		getFE_L2_WAN().add("EgressMulticastPkts");
	}

	private static Set<String> GE_L1_LAN;
	static {
		GE_L1_LAN = new HashSet<String>();
		GE_L1_LAN.addAll(FE_L1_LAN);
	}

	private static Set<String> GE_L1_WAN_VC;
	static {
		GE_L1_WAN_VC = new HashSet<String>();
		GE_L1_WAN_VC.addAll(FE_L1_WAN_VC);
	}

	private static Set<String> GE_L2_LAN;
	static {
		GE_L2_LAN = new HashSet<String>();
		GE_L2_LAN.addAll(GE_L1_LAN);
	}

	private static Set<String> GE_L2_WAN;
	static {
		GE_L2_WAN = new HashSet<String>();
		// This copy is taken at class load, so later changes made through getFE_L2_WAN or
		// setFE_L2_WAN do not reach GE_L2_WAN.
		GE_L2_WAN.addAll(getFE_L2_WAN());
	}

	public static Object evaluate(MOID moid, IfIndex ifIndex2, Integer mode,
			String attr) {

		String context = moid.getContext();
		// ifIndex2 must be non-null; its slot number and the resource id locate the slot whose
		// expected mode picks the rules.
		int slot = ifIndex2.getSlot();
		ifIndex2.getPort();
		SlotMBean sl = TechLookup.getSlot(slot, moid
				.getResourceId());
		AxxEnum en = sl.getExpectedMode();

		// Expected modes 10, 20, 26 and 27 use the FE sets, and 19 and 29 use the GE sets; any
		// other mode, or an interface that is neither WAN nor LAN, yields null.
		switch (en.value()) {
		case 10:
		case 20:
		case 26:
		case 27:
			if (ifIndex2.isWan()) {
				// Example: a WAN interface in mode 20 with context "<WANX>" gets "NA" for
				// IngressBCastDrop; with any other context the name is checked against FE_L2_WAN,
				// which also lists it.
				if (context.equals("<WANX>")) {
					if (FE_L1_WAN_VC.contains(attr))
						return new String("NA");
					else
						return null;
				}
				else {
					if (getFE_L2_WAN().contains(attr))
						return new String("NA");
					else
						return null;
				}
					
			} else if (ifIndex2.isLan()){
				if (context.equals("<LANX>")) {
					if (FE_L1_LAN.contains(attr))
						return new String("NA");
					else
						return null;
				}
				else {
					if (FE_L2_LAN.contains(attr))
						return new String("NA");
					else
						return null;
				}
			} else
				break;
		case 19:
		case 29:
			if (ifIndex2.isWan())
				if (context.equals("<WANX>")) {
					if (GE_L1_WAN_VC.contains(attr))
						return new String("NA");
					else
						return null;
				}
				else {
					if (GE_L2_WAN.contains(attr))
						return new String("NA");
					else
						return null;
				}
			else if (ifIndex2.isLan()){
				if (context.equals("<LANX>")) {
					if (GE_L1_LAN.contains(attr))
						return new String("NA");
					else
						return null;
				}
				else {
					if (GE_L2_LAN.contains(attr))
						return new String("NA");
					else
						return null;
				}
			}
			else
				break;
		default:
			break;
		}

		return null;

	}

	public static void setFE_L2_WAN(Set<String> fE_L2_WAN) {
		FE_L2_WAN = fE_L2_WAN;
	}

	public static Set<String> getFE_L2_WAN() {
		return FE_L2_WAN;
	}

}
