/*
 * Maps every trap to an "equip" event notification and never to an alarm. The event id is "89.89."
 * followed by the specific trap type. The description comes from the data holder, trimmed. The EMS
 * timestamp is the local time at mapping, and the NE timestamp is the trap's own timestamp.
 * resolveSource logs an error and returns null, since mapEvent takes the default event point
 * itself.
 */
package no.dravivio.im.AXXEDGE.trap;

import java.util.Calendar;

import no.dravivio.il.snmp.AbstractTrapMapper;
import no.dravivio.il.snmp.Trap;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.EventNotification;
import no.dravivio.mgt.notification.Notification;

public class ROSTrapMapper extends AbstractTrapMapper {

  public ROSTrapMapper(String trapXML) {
    super(trapXML);
  }

  protected MOID resolveSource(String beanClass, Trap trap, RID rid) {
    cat.error("resolveSource should not be called!");
    return null;
  }

  protected boolean isAlarm(Trap trap) {
    return false;
  }

  protected Notification mapEvent(Trap trap, RID rid) {
    MOID source = dataHolder.getDefaultEventPoint(rid);

    long seq = seqNrGenerator.getSequnceNumber();
    EventNotification en = new EventNotification(source,seq);

    // Example: specific trap type 7 gives event id "89.89.7".
    en.setEventId("89.89."+trap.getSpecificTrapType());
    en.setEventType("equip");
    en.setDescription(dataHolder.getDescription(trap).trim());
    en.setEmsTimeStamp(Calendar.getInstance().getTime().getTime());
    en.setNeTimeStamp(trap.getTimeStamp().getTime());
    en.setMeMoid(dataHolder.getRootMoid(rid));
    return en;
  }
}
