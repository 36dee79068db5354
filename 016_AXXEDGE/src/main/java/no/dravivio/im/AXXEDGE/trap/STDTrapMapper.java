package no.dravivio.im.AXXEDGE.trap;

import java.util.HashMap;
import java.util.Map;

import no.dravivio.il.snmp.AbstractTrapMapper;
import no.dravivio.il.snmp.Trap;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.EventNotification;
import no.dravivio.mgt.notification.Notification;

/**
 * Maps generic SNMP traps to event notifications and never to alarms. mapEvent first drops a trap
 * by returning null when the data holder has no constant named after its generic type. It then
 * picks id, type and description by generic type. Both timestamps are stamped with the local clock
 * rather than taken from the trap. Every notification gets the same static NativeValues map.
 */
public class STDTrapMapper extends AbstractTrapMapper {
  /**
   * Indexed by generic trap type, 0 = COLD_START through 6 = ENTERPRISESPECIFIC. A generic type
   * outside 0..6 throws ArrayIndexOutOfBoundsException at the lookup in mapEvent.
   */
  private static final String[] keys={"COLD_START",
                                     "WARM_START",
                                     "LINK_DOWN",
                                     "LINK_UP",
                                     "AUTHENTICATION_FAILURE",
                                     "UNKNOWN",
                                     "ENTERPRISESPECIFIC"};
  /**
   * Static, so it is shared by all instances; each constructor re-puts the same key, leaving one
   * entry however many mappers exist.
   */
  private static final Map nativeValues=new HashMap();

  public STDTrapMapper(String trapXML) {
    super(trapXML);
    nativeValues.put("NativeValues","NATIVE TRAP-VALUES\n\nNo additional info.");
  }
  protected MOID resolveSource(String beanClass, Trap trap, RID rid) {
    return null;
  }

  protected boolean isAlarm(Trap trap) {
    return false;
  }

  protected Notification mapEvent(Trap trap, RID rid) {
    int genType=trap.getGenericTrapType();
    // A missing constant for the type's key means that trap type is not reported, so no
    // notification is produced.
    if(dataHolder.getConstant(keys[genType])==null)
      return null;
    MOID source = dataHolder.getDefaultEventPoint(rid);
    String evId = null;
    String evType = null;
    String evDesc = null;

    // generic trap types: 0 cold start, 1 warm start, 2 link down, 3 link up, 4 authentication failure
    switch(genType) {
      case 0:
        evId = "1.3.4";
        evType = "equip";
        evDesc = "Cold Start detected. Reinitializing.";
        break;

      case 1:
        evId = "1.3.5";
        evType = "equip";
        evDesc = "Warm Start detected. Reinitializing.";
        break;

      case 2:
        evId = "1.3.2";
        evType = "comm";
        // Appends the value of the trap variable whose OID is stored under the TRAP_IF_INDEX
        // constant.
        evDesc = "Link down - "+trap.getVariableValue(dataHolder.getConstant("TRAP_IF_INDEX"));
        break;

      case 3:
        evId = "1.3.1";
        evType = "comm";
        evDesc = "Link up - "+ trap.getVariableValue(dataHolder.getConstant("TRAP_IF_INDEX")) ;
        break;

      case 4:
        evId = "1.3.3";
        evType = "process";
        evDesc = "Addressee of a protocol message not properly authenticated";
        break;

      // Reached for types 5 and 6 when their keys are configured, giving "???" fields with the
      // type number, e.g. "??? (GenType:6)".
      default:
        evId = "???";
        evType = "???";
        evDesc = "??? (GenType:"+trap.getGenericTrapType()+")";
        break;
    }

    long seq = seqNrGenerator.getSequnceNumber();
    EventNotification en = new EventNotification(source,seq);

    en.setEventId(evId);
    en.setEventType(evType);
    en.setDescription(evDesc);
    // The EMS and NE timestamps are two separate clock reads, so they can differ by a few
    // milliseconds.
    en.setEmsTimeStamp(System.currentTimeMillis());
    en.setNeTimeStamp(System.currentTimeMillis());
    MOID rootMoid = dataHolder.getRootMoid(rid);
    // The root MOID may be refined from the trap's contents before being set as the managed
    // element.
    rootMoid = this.additionalEventPointInfo(trap, rootMoid);
    en.setMeMoid(rootMoid);

    // add impl dependent values
    en.setNativeValues(nativeValues);

    return en;
  }
}
