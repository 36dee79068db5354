/*
 * Inherits all LANX settings behaviour unchanged; the constructor only forwards the bean info.
 */
package no.dravivio.im.AXXCONNECT.ethernet;

import no.dravivio.mgt.MBeanInfo;

public class LANXSettings extends no.dravivio.im.AXXEDGE.ethernet.LANXSettings {

    public LANXSettings(MBeanInfo mbeaninfo) {
        super(mbeaninfo);
    }
}
