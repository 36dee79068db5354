/*
 * Turns RMON traps into event notifications and never into alarms. mapEvent picks an event id,
 * type and description from the specific trap type. It dates the event by adding the trap's
 * timestamp to the network element's start time, read through management attributes. It then
 * copies every trap variable into a NativeValues map. The source is always the default event point
 * for the resource.
 */
package no.dravivio.im.AXXEDGE.trap;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.Logger;
import no.dravivio.il.snmp.AbstractTrapMapper;
import no.dravivio.il.snmp.Trap;
import no.dravivio.im.IMLookup;
import no.dravivio.im.common.ElapsedTime;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.EventNotification;
import no.dravivio.mgt.notification.Notification;

public class RMONTrapMapper extends AbstractTrapMapper{

  /**
   * Specific trap type numbers handled by mapEvent; any other value maps to "???" fields.
   */
  private static final int RMON_RISING = 1;
  private static final int RMON_FALLING = 2;


  public RMONTrapMapper(String trapXML) {
    super(trapXML);
  }
  protected boolean isAlarm(Trap trap) {
    return false;
  }
  protected MOID resolveSource(String beanClass, Trap trap, RID rid) {
    return dataHolder.getDefaultEventPoint(rid);
  }

  // the NE's start time is its current system time minus its uptime
  protected static Date getMeStartTime(RID resourceId) throws MBeanException{
    MOID dev = null;
    AttRef ar = null;
    Date cur = null;
    // Follows device -> Time reference -> SystemTime reference, then reads the current Time and
    // SystemUpTime from that last object. getValue() is subtracted directly from epoch
    // milliseconds, so uptime is taken as milliseconds. Example: Time 10,000,000 and uptime
    // 4,000,000 give a start time of 6,000,000.
    dev = IMLookup.queryOne(new MOID(null, "device", resourceId));
    ar = (AttRef)IMLookup.getMS().getAttribute(dev, "Time");
    ar = (AttRef)IMLookup.getMS().getAttribute(ar.getMoid(), "SystemTime");
    cur = (Date)IMLookup.getMS().getAttribute(ar.getMoid(), "Time");
    ElapsedTime et = (ElapsedTime)
      IMLookup.getMS().getAttribute(ar.getMoid(), "SystemUpTime");
    return new Date(cur.getTime() - et.getValue());
  }

  protected Notification mapEvent(Trap trap, RID rid) {
    int specType=trap.getSpecificTrapType();
    MOID source = null;
    String evId = null;
    String evType = null;
    String evDesc = null;
    source = dataHolder.getDefaultEventPoint(rid);

    // Only types 1 and 2 get real ids. Others keep the "???" placeholders, with the type number in
    // the description, e.g. "??? (SpecType:5)".
    switch(specType) {
      case RMON_RISING:
        evId = "1.3.6";
        evType = "comm";
        evDesc = "RMON Rising Event";
        break;

      case RMON_FALLING:
        evId = "1.3.7";
        evType = "comm";
        evDesc = "RMON Falling Event";
        break;

      default:
        evId = "???";
        evType = "???";
        evDesc = "??? (SpecType:"+trap.getSpecificTrapType()+")";
        break;
    }

    long seq = seqNrGenerator.getSequnceNumber();
    // If the start time cannot be read, t becomes 0, so the event time is the trap timestamp
    // alone. Otherwise, e.g. start 6,000,000 plus trap timestamp 500 gives 6,000,500. Only
    // MBeanException is caught here.
    long t = -1;
    try {
      t = getMeStartTime(rid).getTime();
    } catch (MBeanException me) {
      Logger.getLogger().warn("Failed to get Ne's start time", me);
      t = 0;
    }
    EventNotification en = new EventNotification(source, seq, t + trap.
                                                 getTimeStamp().getTime());

    MOID rootMoid = dataHolder.getRootMoid(rid);
    // The root MOID may be refined from the trap's contents before being set as the managed
    // element.
    rootMoid = additionalEventPointInfo(trap,rootMoid);

    en.setMeMoid(rootMoid);
    en.setEventId(evId);
    en.setEventType(evType);
    en.setDescription(evDesc);
    // Keyed by variable OID, holding each variable's value as read from the trap.
    Map att=new HashMap();
    String[] arr=trap.getVariableOids();
    for(int i=0; i<arr.length; i++) {
      att.put(arr[i],trap.getVariableValue(arr[i]));
    }
    en.put("NativeValues", att);

    return en;
  }
}
