package no.dravivio.im.OMS846.device;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

import no.dravivio.mgt.MBeanInfo;

public class SystemTime
    extends no.dravivio.im.AXXEDGE.device.SystemTime {

  public SystemTime(MBeanInfo info) {
    super(info);
  }

  /**
   * Set method for the Time attribute. The date is written to the NE
   * in GMT, time first and then date.
   * @param dt The date to be set.
   */
  public void setTime(Date dt) {
    // Format the date as ddMMyy and the time as HHmmss
    SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyHHmmss");
    String theDate;
    String theTime;
    // Formatting in GMT makes the written value independent of the server's time zone.
    sdf.setTimeZone(new SimpleTimeZone(0, "GMT"));

    String sdfString = sdf.format(dt);
    // The first six characters are ddMMyy and the rest is HHmmss.
    theDate = sdfString.substring(0, 6);
    theTime = sdfString.substring(6);

    // Time is written before date, with a one-second pause after each. An interrupt ends a pause
    // early.
    resource.setAttribute(moid, "RndTime", theTime);
    try {
      Thread.sleep(1000);
    }
    catch (InterruptedException ie) {
      Thread.currentThread().interrupt();
    }

    resource.setAttribute(moid, "RndDate", theDate);
    try {
      Thread.sleep(1000);
    }
    catch (InterruptedException ie) {
      Thread.currentThread().interrupt();
    }

    // The cached time changes only after both writes.
    time = dt;
  }

}
