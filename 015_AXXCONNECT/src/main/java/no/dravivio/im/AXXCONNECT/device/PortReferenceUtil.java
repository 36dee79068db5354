/*
 * Turns a DCC interface number into a readable usage label with a slot/port position, probing the
 * resource for an SDH port at that position to choose the label.
 */
package no.dravivio.im.AXXCONNECT.device;

import no.dravivio.common.msg.SystemException;
import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResource;

public class PortReferenceUtil extends no.dravivio.im.AXXEDGE.device.PortReferenceUtil {


    public PortReferenceUtil() {
    }

    protected String resolveDccUsage(int ifn, MBeanContext context) {
        String ref = "NA";
        // Four numbers per slot from 1002, with slot 2 skipped: 1003 is offset 1, slot 1, port 1,
        // and odd, so "DCC-M (1/1)"; 1007 is offset 5, slot 3, port 2.
        int remaind = ifn - 1002;
        int slot = remaind / 4 + 1;
        if (slot > 1)
            slot++;
        int port = slot == 1 ? remaind % 4 / 2 + 1 : remaind % 4 + 1;
        boolean isSdh = false;
        // A SystemException from the probe leaves isSdh false, so the position is labelled as
        // non-SDH.
        try {
            ManagedResource resource = context.getResource();
            MOID sdhTest = new MOID("no.dravivio.im.AXXEDGE.sdh.SDHPort", (new StringBuilder()).append("test:").append(slot).append(".").append(port).toString(), resource.getRID());
            Object test = resource.getAttribute(sdhTest, "Description");
            isSdh = test != null;
        }
        catch (SystemException se) { }
        if (slot == 1)
            ref = (new StringBuilder()).append(remaind % 2 != 0 ? "DCC-M (" : "DCC-R (").append(slot).append("/").append(port).append(")").toString();
        else
        if (isSdh)
            ref = (new StringBuilder()).append("DCC-R (").append(slot).append("/").append(port).append(")").toString();
        else
        if (ifn == 1014)
            ref = "ECC";
        else
            ref = (new StringBuilder()).append("L1CC, 192kbps (").append(slot).append("/").append(port).append(")").toString();
        return ref;
    }
}
