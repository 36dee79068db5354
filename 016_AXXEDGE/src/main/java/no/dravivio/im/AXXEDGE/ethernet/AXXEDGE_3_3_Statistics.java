/*
 * Reads Ethernet statistics for AXXEDGE_3_3 style network elements and works out which WAN port to
 * collect from. getAttributes tries the base bulk read first; when that throws, it rebuilds the
 * list one attribute at a time, asking AXXEDGE_3_3_StatisticsNARules for an "NA" answer, then the
 * base single getter, then a placeholder. getWANXDataSource chooses between two port mapping
 * routines by network element type. Both routines set the shared ifIndex2, mode and wanxlanport
 * fields, and the fallback path passes ifIndex2 and mode on to the rules.
 */
package no.dravivio.im.AXXEDGE.ethernet;

import no.dravivio.common.Logger;
import no.dravivio.im.common.IfIndex;
import no.dravivio.im.util.IMUtil;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;

/**
 * Handles basic statistic getters
 * 
 */
public class AXXEDGE_3_3_Statistics extends Statistics {

    protected Logger log = Logger.getLogger();

    /**
     * Slot mode read from the MapperConfig object; it stays 0 until a WANX data source has been
     * computed.
     */
    protected Integer mode = 0;

    public AXXEDGE_3_3_Statistics(MBeanInfo model) {
        super(model);
    }

    @Override
    public AttributeList getAttributes(String[] attributes) {
        try {
            return super.getAttributes(attributes);
        } catch (Exception re) {
            AttributeList rc = new AttributeList();

            // Id is added once from moid, and the loop skips a requested Id so it does not appear
            // twice.
            rc.add("Id", moid);
            for (int i = 0; i < attributes.length; i++) {

                Object obj = null;

                try {

                    // A non-null result here, the string "NA", takes the place of the real value;
                    // an exception from the rules is swallowed and treated like null.
                    obj = AXXEDGE_3_3_StatisticsNARules.evaluate(moid, ifIndex2, mode, attributes[i]);

                } catch (Exception e) {
                    // Nothing to do
                }

                if (null == obj) {
                    try {

                        obj = super.getAttribute(attributes[i]);

                    } catch (Exception e) {
                        // When the base getter also fails, Reset gets "NA" and every other
                        // attribute gets "0", so each requested name other than Id still gets an
                        // entry.
                        if (!"Reset".equals(attributes[i])) {
                            obj = new String("0");
                        } else {
                            obj = new String("NA");
                        }
                        log.warn("Attribute not available '" + attributes[i] + "' " + moid);
                    }
                }
                if (!"Id".equals(attributes[i])) {
                    rc.add(attributes[i], obj);
                }
            }

            return rc;
        }

    }

    @Override
    protected IfIndex getWANXDataSource() {

        try {
            String neType = IMUtil.getInstance().getNeType(moid);

            // The type names are compared by family, then numerically by version. A null or
            // unknown type returns null.
            if (isAtLeast(neType, "AXXEDGE_3_3")) {

                return getAxxEdgeWANXDataSource();

            } else if (isAtLeast(neType, "AXXCONNECT_2_3") || isAtLeast(neType, "OMS846_1_4")) {

                return getAxxConnectWANXDataSource();
            }
        } catch (Exception e) {
            // Network element type unknown: no WANX data source
        }

        return null;
    }

    // True when neType is of the same family as base and its version is numerically not lower.
    static boolean isAtLeast(String neType, String base) {
        String[] type = neType.split("_");
        String[] ref = base.split("_");
        // Example: isAtLeast("AXXEDGE_3_4", "AXXEDGE_3_3") compares 3 with 3, then 4 with 3, and
        // returns true; "AXXEDGE_3" against "AXXEDGE_3_3" pads the missing part with 0 and returns
        // false. A non-numeric part throws NumberFormatException, which getWANXDataSource catches.
        if (!type[0].equals(ref[0])) {
            return false;
        }
        for (int i = 1; i < Math.max(type.length, ref.length); i++) {
            int t = (i < type.length) ? Integer.parseInt(type[i]) : 0;
            int r = (i < ref.length) ? Integer.parseInt(ref[i]) : 0;
            if (t != r) {
                return t > r;
            }
        }
        return true;
    }

    // WANX data source for AXXCONNECT and OMS846 network elements.
    private IfIndex getAxxConnectWANXDataSource() {

        int slot = 0;

        int ifIdx = ((Integer) resource.getAttribute(moid, "Index")).intValue();

        ifIndex2 = new IfIndex(ifIdx);
        // Link aggregation indexes are returned as created, with no slot or port mapping.
        if (!ifIndex2.isLinkAggregation()) {

            // Ports are counted 16 per slot, so ifIndex 18 gives slot (17 / 16) + 1 = 2 and
            // fallback LAN port (17 % 16) + 1 = 2.
            slot = ((ifIndex2.getIfIndex() - 1) / 16) + 1;
            MOID configMoid = new MOID("no.dravivio.im.AXXEDGE.ethernet.MapperConfig", "config:"
                    + slot, moid.getResourceId());

            mode = (Integer) resource.getAttribute(configMoid, "Mode");

            // Modes below 2 shift the LAN port by 1, other modes by 4, so LAN port 2 maps to WAN
            // port 3 or 6 when no WAN port is found.
            int wanxCorrection = (mode < 2) ? 1 : 4;

            // A port number of 0 from getPort triggers the fallbacks below.
            int wanPort = getPort("IsWAN");
            int lanPort = getPort("IsLAN");

            if (lanPort == 0) {
                lanPort = (((ifIndex2.getIfIndex() - 1) % 16) + 1);
            }

            if (wanPort == 0) {
                // To map wan ports correctly we need to consider the lanPort.
                wanPort = lanPort + wanxCorrection;
            }

            boolean isWan = true;
            boolean isLan = false;
            ifIndex2.setWan(isWan);
            ifIndex2.setLan(isLan);

            ifIndex2.setSlotPort(slot, wanPort);
            ifIndex2.setIfIndex(0);

            wanxlanport = lanPort;
        }
        return ifIndex2;
    }

    // WANX data source for AXXEDGE_3_3 and later network elements.
    protected IfIndex getAxxEdgeWANXDataSource() {

        int slot = 0;

        int ifIdx = ((Integer) resource.getAttribute(moid, "Index")).intValue();

        ifIndex2 = new IfIndex(ifIdx);
        if (!ifIndex2.isLinkAggregation()) {

            slot = ((ifIndex2.getIfIndex() - 1) / 16) + 1;
            MOID configMoid = new MOID("no.dravivio.im.AXXEDGE.ethernet.MapperConfig", "config:"
                    + slot, moid.getResourceId());

            // Slot mode
            mode = (Integer) resource.getAttribute(configMoid, "Mode");

            // Logical model WANX and LANX corrections
            int wanxCorrection = (mode < 2) ? 2 : 16;

            // Physical model WAN and LAN port numbers
            int wanPort = getPort("IsWAN");
            int lanPort = getPort("IsLAN");

            if (lanPort == 0) {
                lanPort = (((ifIndex2.getIfIndex() - 1) % 16) + 1);
            }

            // Here the shift is 2 or 16: with mode 0 and LAN port 2 a missing WAN port becomes 4,
            // and with mode 2 it becomes 18.
            if (wanPort == 0) {
                wanPort = lanPort + wanxCorrection;
            } else if (wanxCorrection == 2 && wanPort == 3 && lanPort == 2) {
                // In a low mode, a reported WAN port of 3 next to LAN port 2 is overridden to 4,
                // the same value the missing-port case gives.
                wanPort = lanPort + wanxCorrection;
            }

            boolean isWan = true;
            boolean isLan = false;

            // We are always collecting for this port
            ifIndex2.setWan(isWan);
            ifIndex2.setLan(isLan);

            // After mapping, ifIndex2 carries the slot and WAN port with its ifIndex set to 0, and
            // wanxlanport keeps the LAN port the WAN port was derived from.
            ifIndex2.setSlotPort(slot, wanPort);
            ifIndex2.setIfIndex(0);

            wanxlanport = lanPort;
        }
        return ifIndex2;
    }

}
