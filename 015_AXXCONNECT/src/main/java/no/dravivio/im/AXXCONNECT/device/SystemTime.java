package no.dravivio.im.AXXCONNECT.device;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

import no.dravivio.mgt.MBeanInfo;

public class SystemTime extends no.dravivio.im.AXXEDGE.device.SystemTime {

    public SystemTime(MBeanInfo mbeaninfo) {
        super(mbeaninfo);
    }

    public void setTime(Date val) {
        // The first six characters are day, month and two-digit year. The last six are hours,
        // minutes and seconds, in GMT.
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyHHmmss");
        sdf.setTimeZone(new SimpleTimeZone(0, "GMT"));
        String sdfString = sdf.format(val);
        String theDate = sdfString.substring(0, 6);
        String theTime = sdfString.substring(6);
        // Time is written before date, each followed by a one-second sleep. The call blocks about
        // two seconds; an interrupt ends a sleep early and stays set.
        resource.setAttribute(moid, "RndTime", theTime);
        try {
            Thread.sleep(1000L);
        }
        catch(InterruptedException ie) { Thread.currentThread().interrupt(); }
        resource.setAttribute(moid, "RndDate", theDate);
        try {
            Thread.sleep(1000L);
        }
        catch(InterruptedException ie) { Thread.currentThread().interrupt(); }
        time = val;
    }
}
