/*
 * Derives a class name from this entry's object id and caches it.
 */
package no.dravivio.im.AXXCONNECT.device;

import no.dravivio.mgt.MBeanInfo;

public class AlarmReportingSncp extends no.dravivio.im.AXXEDGE.device.AlarmReportingSncp {

    public AlarmReportingSncp(MBeanInfo mbeanInfo) {
        super(mbeanInfo);
        moclass = null;
    }

    public String getMoClass() {
        if (moclass == null) {
            String val = moid.getObjectId().toString();
            // Drops 21 leading characters and keeps the text before "Trap"; without "Trap",
            // substring(0, -1) throws.
            val = val.substring(21);
            int idx = val.indexOf("Trap");
            val = val.substring(0, idx);
            moclass = val;
        }
        return moclass;
    }

    private String moclass;
}
