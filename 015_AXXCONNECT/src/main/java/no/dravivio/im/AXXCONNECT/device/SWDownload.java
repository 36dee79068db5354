/*
 * Reports the software download destination as a new enum value 10 of this device's Destination
 * type on every call.
 */
package no.dravivio.im.AXXCONNECT.device;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.MBeanInfo;

public class SWDownload extends no.dravivio.im.AXXEDGE.device.SWDownload {

    public SWDownload(MBeanInfo mbeanInfo) {
        super(mbeanInfo);
    }

    public AxxEnum getDestination() {
        return new AxxEnum(10, "no.dravivio.im.AXXCONNECT.device.SWDownload:Destination");
    }
}
