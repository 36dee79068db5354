/*
 * Sorts an interface index into one of three kinds (plain port, LAN port or WAN port) by probing
 * the device over SNMP, and fills in a missing interface index from slot and port.
 * resolveMappingType sets the inherited flags ros, lanx and wanx so that exactly one is true. It
 * first derives slot and port from the index, then tries the LAN description attribute, then the
 * WAN type attribute, and rewrites the index for WAN ports. calculateIfIndex maps the other way,
 * from slot and port to index, with sixteen ports per slot.
 */
package no.dravivio.im.OMS846.ethernet;

import no.dravivio.common.msg.RemoteException;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.im.common.IfIndex;
import no.dravivio.mgt.AttributesOperationException;

public class StatisticsRowCreateStrategy extends no.dravivio.im.AXXEDGE.ethernet.StatisticsRowCreateStrategy {
    protected void resolveMappingType(IfIndex oidVal, SnmpAdapter adapter) {
        ros = true;
        lanx = false;
        wanx = false;

        int slot = oidVal.getSlot();
        int port = oidVal.getPort();

        // Check is slot and port has already been set
        // if not, we have to calculate them.
        if ((slot == 0) || (port == 0)) {
            // Index 20 gives slot ((20-1)/16)+1 = 2 and port ((20-1)%16)+1 = 4.
            slot = ((oidVal.getIfIndex() - 1) / 16) + 1;
            port = ((oidVal.getIfIndex() - 1) % 16) + 1;
        }

        // Check for LanX
        Object lanxTest = null;
        // A RemoteException leaves lanxTest null, so the port falls through to the WAN probe and,
        // failing that, stays a plain port.
        try {
            lanxTest = adapter.getAttribute("oms846EthLanXPortDescription." + slot + "." + port, true, null);

        } catch (RemoteException re) {
        }

        if (lanxTest != null) {
            ros = false;
            lanx = true;
            wanx = false;
        } else {
            // Check for VCGroup
            Object vcgTest = null;
            try {
                vcgTest = adapter.getAttribute("oms846WanXPortType." + slot + "." + port, true, null);
            } catch (RemoteException re) {
            }

            if (vcgTest != null) {
                ros = false;
                lanx = false;
                wanx = true;

                // Slot 2 port 2 gives (1*16)+1 = 17, and slot 2 port 5 gives (1*16)+1 = 17 as
                // well.
                if (port == 2) {
                    oidVal.setIfIndex(((slot - 1) * 16) + (port - 1));
                } else {
                    oidVal.setIfIndex(((slot - 1) * 16) + (port - 4));
                }
            }

        }

    }

    protected IfIndex calculateIfIndex(SnmpAdapter adapter, IfIndex ifIdx) {

        int ifIndex = ifIdx.getIfIndex();

        // Only an index of zero or below is computed; a positive index is returned unchanged.
        if (ifIndex <= 0 && ifIdx != null) {
            int slotI = ifIdx.getSlot();
            int portI = ifIdx.getPort();

            if (slotI == 0 || portI == 0)
                throw new AttributesOperationException("Unable to add interface. Slot or port missing");
            // calculate ifIndex
            else {
                if (ifIndex > 64)
                    throw new AttributesOperationException("Illegal IfIndex!");

                // Slot 3 port 5 gives (2*16)+5 = 37.
                ifIndex = (slotI - 1) * 16 + portI;
                ifIdx.setIfIndex(ifIndex);

            }
        }
        return ifIdx;
    }

}
