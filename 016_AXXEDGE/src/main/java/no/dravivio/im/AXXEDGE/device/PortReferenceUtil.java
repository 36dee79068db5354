/*
 * Maps an SNMP ifIndex to a readable port reference name. getInstance picks an implementation per
 * equipment type, named by a component property, and caches it. When no usable class is named, it
 * falls back to one shared default instance. resolvePortFromIfIndex splits the ifIndex into ranges
 * and passes Ethernet values to resolveEtherPorts and DCC values to resolveDccUsage. Both of these
 * query the managed resource through the MBean context, and subclasses may override either one.
 */
package no.dravivio.im.AXXEDGE.device;

import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.msg.SystemException;
import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.deploy.ComponentListImpl;

/**
 * Used as delegate from the MBean PortReferenceAttribute, but can also be used directly.
 */
public class PortReferenceUtil {
    protected static final String RC_NOT_APPLICABLE = "NA";
    protected static final String RC_LINK_AGGREGATION = "LinkAgg";
    protected static final String RC_MGMT_PORT = "Management Port";
    protected static final String RC_OSI_AXX = "OSI";
    protected static final String RC_OSI_TUNNEL_BASE = "OSI Tunnel";
    protected static final String RC_VLAN_BASE = "VLAN";
    protected static final String SDH_DESCRIPTION = "Description";
    protected static final String OPERATIONAL_STATUS = "OperStatus";
    protected static final String ATTR_PROTECTIONSLOT = "ProtectionSlot";
    protected static final String ATTR_PROTECTIONPORT = "ProtectionPort";
    protected static final String FETCH_MSP = "fetchMsp";
    protected static final int OPERSTATUS_DOWN = 2;

    /** component property naming the PortReferenceUtil class to use for an equipment type */
    private static final String PROPERTY_PRU = "PortReferenceUtil";

    /**
     * Created lazily and shared by every equipment type that has no class of its own; both statics
     * are only touched inside the synchronized getInstance.
     */
    private static PortReferenceUtil default_instance = null;
    private static Map<String, PortReferenceUtil> reference_utils_map = new HashMap<String, PortReferenceUtil>();


    /**
     * Get the instance of PortReferenceUtil.
     * @param eq_id the ne=Type which determines which implementation to pick up
     * @return the PortReferenceUtil to use (never null, uses default if non special)
     */
    public static synchronized PortReferenceUtil getInstance(String eq_id) {
        if (default_instance == null) {
            default_instance = new PortReferenceUtil();
        }
        PortReferenceUtil rc = reference_utils_map.get(eq_id);
        if (rc == null) {
            // The named class needs a public no-argument constructor and must be a
            // PortReferenceUtil; the three caught reflection errors leave the map unchanged, so
            // the default is used.
            try {
                String pru_class = ComponentListImpl.getInstance().getProperty(eq_id, PROPERTY_PRU);
                if (pru_class != null) {
                    PortReferenceUtil new_pru = (PortReferenceUtil) Class.forName(pru_class).newInstance();
                    reference_utils_map.put(eq_id, new_pru);
                }
            }
            catch (InstantiationException e) {
            }
            catch (IllegalAccessException e) {
            }
            catch (ClassNotFoundException e) {
            }
            rc = reference_utils_map.get(eq_id);
        }
        // The default is also stored under eq_id, so later calls for that equipment type skip the
        // component property and class lookup.
        if (rc == null) {
            rc = default_instance;
            reference_utils_map.put(eq_id, default_instance);
        }
        return rc;
    }

    /**
     * Resolve the name= for the given ifIndex.
     * @param ifn the ifIndex value
     * @param context the MBean context used to look up modules and ports
     * @return the port reference name, or "NA" if not applicable
     */
    public String resolvePortFromIfIndex(int ifn, MBeanContext context) {
        // defaults => not applicable
        String ref = RC_NOT_APPLICABLE;

        // Ranges: up to 64 Ethernet, 65 to 99 LinkAgg, 1000 management, 1001 OSI, 1002 to 1999
        // DCC, 2000 to 2009 OSI tunnels, from 100000 VLAN; values such as 100 to 999 or 2010 to
        // 99999 keep "NA".
        if (ifn < 65) {
            // ethernet based ports
            ref = resolveEtherPorts(ifn, context);
        }
        else if (ifn < 100) {
            // could be LinkAgg
            ref = RC_LINK_AGGREGATION;
        }
        else if (ifn == 1000) {
            ref = RC_MGMT_PORT;
        }
        else if (ifn == 1001) {
            ref = RC_OSI_AXX;
        }
        else if (ifn >= 1002 && ifn < 2000) {
            ref = resolveDccUsage(ifn, context);
        }
        else if (ifn >= 2000 && ifn <= 2009) {
            // The tunnel number is appended with no space, for example 2000 gives "OSI Tunnel1"
            // and 2009 gives "OSI Tunnel10".
            ref = RC_OSI_TUNNEL_BASE + (ifn - 1999);
        }
        else if (ifn >= 100000) {
            ref = RC_VLAN_BASE;
        }

        return ref;
    }

    protected String resolveEtherPorts(int ifn, MBeanContext context) {
        // Each slot holds 16 consecutive ifIndex values, and slot and port are both 1-based; for
        // example ifIndex 20 gives remaind 19, slot 2, port 4.
        int remaind = ifn - 1;
        int slot = (remaind / 16) + 1;
        int port = (remaind % 16) + 1;

        // read the module type
        ManagedResource resource = context.getResource();
        // A class-less query by "slot:" index on this resource; only the first match's
        // ExpectedOrInstalledModule is read.
        MOIDList list = context.getManagementServer().queryMBeans(new MOID(null, "slot:" + slot, resource.getRID()));
        if (list != null && list.size() > 0) {
            Integer mv = (Integer) resource.getAttribute(list.getMOID(0), "ExpectedOrInstalledModule");
            // for module type 10, ports above 8 are not applicable and the two port halves are swapped
            if (mv != null && mv.intValue() == 10) {
                // For module type 10, ports 1 to 4 and 5 to 8 swap halves, so ifIndex 20 (port 4)
                // becomes "Eth 2/8". Ports 9 to 16 give "NA". Other modules, or no slot found,
                // keep the computed port.
                if (port > 8) {
                    return RC_NOT_APPLICABLE;
                }
                else if (port > 4) {
                    port -= 4;
                }
                else if (port < 5) {
                    port += 4;
                }
            }
        }
        return "Eth " + slot + "/" + port;
    }

    protected String resolveDccUsage(int ifn, MBeanContext context) {
        String ref = RC_NOT_APPLICABLE;

        // Each port uses two consecutive ifIndex values, so a 16-value slot block holds 8 ports.
        // For example 1005 gives remaind 3, slot 1, port 2, and its odd offset selects the M
        // variant.
        int remaind = ifn - 1002;
        int slot = (remaind / 16) + 1;
        int port = (remaind % 16) / 2 + 1;

        boolean isSdh = false;
        try {
            ManagedResource resource = context.getResource();
            // The "test:" MOID is only probed: a non-null Description marks the port as SDH, and a
            // missing OperStatus counts as 0, not down.
            MOID sdhTest = new MOID("no.dravivio.im.AXXEDGE.sdh.SDHPort", "test:" + slot + "." + port, resource.getRID());
            MOID sdhPort = new MOID("no.dravivio.im.AXXEDGE.sdh.SDHPort", "sdh:" + slot + "." + port, resource.getRID());
            Object test = resource.getAttribute(sdhTest, SDH_DESCRIPTION);
            Object status = resource.getAttribute(sdhTest, OPERATIONAL_STATUS);
            int OperStatus = (status == null) ? 0 : ((Integer) status).intValue();
            isSdh = (test != null);
            
            // When the port is down, fetchMsp is invoked on the "sdh:" MOID. A returned MOID
            // replaces slot and port with its protection slot and port, while the R or M choice
            // still follows the original ifIndex parity.
            if (OperStatus == OPERSTATUS_DOWN) {
                ManagementServer mgtServer = context.getManagementServer();
                MOID msp = (MOID) mgtServer.invoke(sdhPort, FETCH_MSP, null, null);
                if (msp != null) {
                    slot = ((Integer) resource.getAttribute(msp, ATTR_PROTECTIONSLOT, true)).intValue();
                    port = ((Integer) resource.getAttribute(msp, ATTR_PROTECTIONPORT, true)).intValue();
                }
            }
        }
        catch (SystemException se) {
            // don't have access to the SDH ports
            System.out.println("");
        } catch (MBeanException e) {

            e.printStackTrace();
        }

        // isSdh stays false if an exception is thrown before the Description result is assigned,
        // and then the L1CC or ECC naming is used.
        if (isSdh) {
            ref = (remaind % 2 == 0 ? "DCC-R (" : "DCC-M (") + slot + "/" + port + ")";
        }
        else {
            // 1014 is offset 12, that is slot 1, port 7, R position, and it is named "ECC" only
            // when no SDH port answered.
            if (ifn == 1014) {
                ref = "ECC";
            } 
            else {
                // For example, a non-SDH ifIndex 1002 gives "L1CC, 192kbps (1/1)" and 1003 gives
                // "L1CC, 576kbps (1/1)".
                ref = (remaind % 2 == 0 ? "L1CC, 192kbps (" : "L1CC, 576kbps (") + slot + "/" + port + ")";
            }
        }
        return ref;
    }
}
