package no.dravivio.im;

import java.util.HashMap;
import java.util.Map;

import no.dravivio.mgt.MBeanInfo;

/**
 * The NE object of an equipment type without a class of its own. Also keeps, for all NEs of the
 * server, the management IP found for a CurrentIP (AXXEquipment.getManagementIP), so the lookup
 * through the managementInterfaces MO runs once per address.
 */
public class GeneralNE extends NE {

    private static final long serialVersionUID = 1L;

    private static final Map<String, String> managementIps = new HashMap<String, String>();

    public GeneralNE(MBeanInfo info) {
        super(info);
    }

    /**
     * @param currentIp the CurrentIP of an NE
     * @return the management IP cached for it, null if none
     */
    public static String getCachedManagementIP(String currentIp) {
        synchronized (managementIps) {
            return managementIps.get(currentIp);
        }
    }

    /**
     * Caches the management IP of an NE; a null ip removes the entry.
     */
    public static void setCachedManagementIP(String currentIp, String managementIp) {
        synchronized (managementIps) {
            if (managementIp == null) {
                managementIps.remove(currentIp);
            } else {
                managementIps.put(currentIp, managementIp);
            }
        }
    }

    /**
     * Forgets all cached management IPs (e.g. after the NEs' interfaces changed).
     */
    public static void clearCachedManagementIPs() {
        synchronized (managementIps) {
            managementIps.clear();
        }
    }
}
