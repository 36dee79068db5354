/*
 * Decides which statistics attributes are reported as "NA" for a port, based on the expected mode
 * of the port's slot. Eight static sets list the affected attribute names for FE and GE slots,
 * split by layer 1 or 2 and by LAN or WAN side. evaluate picks a set from the slot's expected
 * mode, from whether ifIndex2 is marked WAN or LAN, and from whether the MOID context is "<WANX>"
 * or "<LANX>". It returns "NA" on a match and null otherwise.
 */
package no.dravivio.im.AXXEDGE.ethernet;

import java.util.HashSet;
import java.util.Set;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.IfIndex;
import no.dravivio.im.tech.TechLookup;
import no.dravivio.im.tech.shelf.SlotMBean;
import no.dravivio.mgt.MOID;

public class AXXEDGE_3_3_StatisticsNARules {

    /**
     * This set is created at its declaration because the static block copies it into several other
     * sets; each later set is built after the set it copies.
     */
    private static Set<String> FE_L1_LAN = new HashSet<String>();

    private static Set<String> FE_L1_WAN_VC;

    private static Set<String> FE_L2_LAN;

    private static Set<String> FE_L2_WAN;

    private static Set<String> GE_L1_LAN;

    private static Set<String> GE_L1_WAN_VC;

    private static Set<String> GE_L2_LAN;

    private static Set<String> GE_L2_WAN;
    static {
        FE_L1_LAN.add("TotalPkts64Octets");
        FE_L1_LAN.add("TotalPkts65to127Octets");
        FE_L1_LAN.add("TotalPkts128to255Octets");
        FE_L1_LAN.add("TotalPkts256to511Octets");
        FE_L1_LAN.add("TotalPkts512to1023Octets");
        FE_L1_LAN.add("TotalPkts1024toMTUOctets");

        FE_L1_WAN_VC = new HashSet<String>();
        // The WAN layer 1 set is the LAN set plus three ingress drop counters.
        FE_L1_WAN_VC.addAll(FE_L1_LAN);
        FE_L1_WAN_VC.add("IngressMCastStormDrop");
        FE_L1_WAN_VC.add("IngressBCastDrop");
        FE_L1_WAN_VC.add("IngressVDropPkts");

        FE_L2_LAN = new HashSet<String>();
        FE_L2_LAN.addAll(FE_L1_LAN);

        FE_L2_WAN = new HashSet<String>();
        FE_L2_WAN.add("IngressPkts64Octets");
        FE_L2_WAN.add("IngressPkts65to127Octets");
        FE_L2_WAN.add("IngressPkts128to255Octets");
        FE_L2_WAN.add("IngressPkts256to511Octets");
        FE_L2_WAN.add("IngressPkts512to1023Octets");
        FE_L2_WAN.add("IngressPkts1024toMTUOctets");
        FE_L2_WAN.add("IngressGoodBytes");
        FE_L2_WAN.add("IngressGoodPkts");
        FE_L2_WAN.add("EgressLateCollision");
        FE_L2_WAN.add("IngressBufferDropPkts");
        FE_L2_WAN.add("IngressVDropPkts");
        FE_L2_WAN.add("IngressMCastStormDrop");
        FE_L2_WAN.add("IngressBCastDrop");
        FE_L2_WAN.add("EgressOctets");
        FE_L2_WAN.add("EgressPkts");
        FE_L2_WAN.add("EgressBroadcastPkts");
        FE_L2_WAN.add("EgressMulticastPkts");
        FE_L2_WAN.add("Reset");

        GE_L1_LAN = new HashSet<String>();
        // The GE sets are separate copies with the same contents as the FE sets, so a GE rule can
        // change without touching the FE one.
        GE_L1_LAN.addAll(FE_L1_LAN);

        GE_L1_WAN_VC = new HashSet<String>();
        GE_L1_WAN_VC.addAll(FE_L1_WAN_VC);

        GE_L2_LAN = new HashSet<String>();
        GE_L2_LAN.addAll(GE_L1_LAN);

        GE_L2_WAN = new HashSet<String>();
        GE_L2_WAN.addAll(FE_L2_WAN);
    }

    public static Object evaluate(MOID moid, IfIndex ifIndex2, Integer mode, String attr) {

        String context = moid.getContext();

        int slot = ifIndex2.getSlot();
        ifIndex2.getPort();

        // Exceptions from the slot lookup propagate to the caller, and AXXEDGE_3_3_Statistics
        // catches them and treats the result as null.
        SlotMBean sl = TechLookup.getSlot(slot, moid.getResourceId());
        AxxEnum en = sl.getExpectedMode();
        switch (en.value()) {
        // Expected modes using the FE rules
        case 10:
        case 20:
        case 26:
        case 27:
            // WAN is checked before LAN, so an index marked as both uses the WAN sets, and one
            // marked as neither gets null.
            if (ifIndex2.isWan()) {
                // Example: on an FE slot's WAN port, IngressBCastDrop is "NA" both in the "<WANX>"
                // context and in any other context, while EgressOctets is "NA" only outside
                // "<WANX>".
                if (context.equals("<WANX>")) {
                    if (FE_L1_WAN_VC.contains(attr)) {
                        return new String("NA");
                    }
                } else {
                    if (FE_L2_WAN.contains(attr)) {
                        return new String("NA");
                    }
                }
            } else if (ifIndex2.isLan()) {
                // On the LAN side both layers use the same six packet-size counters, so
                // TotalPkts64Octets is "NA" for an FE LAN port in any context.
                if (context.equals("<LANX>")) {
                    if (FE_L1_LAN.contains(attr)) {
                        return new String("NA");
                    }
                } else {
                    if (FE_L2_LAN.contains(attr)) {
                        return new String("NA");
                    }
                }
            }
            break;
        // Expected modes using the GE rules
        case 19:
        case 29:
            if (ifIndex2.isWan()) {
                if (context.equals("<WANX>")) {
                    if (GE_L1_WAN_VC.contains(attr)) {
                        return new String("NA");
                    }
                } else {
                    if (GE_L2_WAN.contains(attr)) {
                        return new String("NA");
                    }
                }
            } else if (ifIndex2.isLan()) {
                if (context.equals("<LANX>")) {
                    if (GE_L1_LAN.contains(attr)) {
                        return new String("NA");
                    }
                } else {
                    if (GE_L2_LAN.contains(attr)) {
                        return new String("NA");
                    }
                }
            }
            break;

        }
        // Expected modes not listed above, and attributes in no matching set, yield null, so the
        // caller reads the real value.
        return null;
    }
}
