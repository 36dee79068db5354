/*
 * Derives slot status attributes for this module by delegating to the bean that models its slot.
 * The slot number parsed from this bean's id selects the target class, and each getter reads from
 * that bean through the management server. getServiceState and getInstallState reuse
 * getExpectedModule for slot 2. Every getter logs exceptions and returns its preset default
 * instead of throwing.
 */
package no.dravivio.im.AXXCONNECT.csm;

import no.dravivio.common.Logger;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.ManagementServer;

public class CsmModule extends DefaultDynamicMBean {

  /**
   * Enum type names for the AxxEnum values returned; the slot 2 service state uses ENUM_NA instead
   * when no module is expected.
   */
  private static String INSTALLSTATE_ENUM_NAME = "no.dravivio.im.AXXEDGE.slot.Slot:InstallState";
  private static String SERVICESTATE_ENUM_NAME = "no.dravivio.im.AXXEDGE.slot.Slot:ServiceState";
  private static final String ENUM_NA = "NAEnum";

  private static final String AGGREGATE_MODULE = "no.dravivio.im.AXXCONNECT.slot.AggregateModule";
  private static final String E1_MODULE        = "no.dravivio.im.AXXCONNECT.slot.E1Module";
  private static final String SLOT_MODULE      = "no.dravivio.im.AXXCONNECT.slot.Slot";
  private static Logger log = Logger.getLogger();

  public CsmModule(MBeanInfo info) {
    super(info);
  }

  private int getSlotNumber() {
    // Reads the integer index at position 1 of this bean's id as the slot number.
    return MOIDUtil.parseIntIndexAt(getId(), 1);
  }

  private MOID getSlotMoid(int slot) {
    // Slot 1 maps to the aggregate module, slot 2 to the E1 module, and slots 3 and 4 to a generic
    // slot, each with oid "slot:N" under this bean's resource; e.g. slot 3 gives SLOT_MODULE with
    // "slot:3". Other numbers are logged and yield null.
    MOID moid = null;
    String oid = "slot:"+slot;
    switch (slot) {
      case 1:
        moid = new MOID(AGGREGATE_MODULE, oid, this.moid.getResourceId());
        break;
      case 2:
        moid = new MOID(E1_MODULE, oid, this.moid.getResourceId());
        break;
      case 3:
      case 4:
        moid = new MOID(SLOT_MODULE, oid, this.moid.getResourceId());
        break;
      default:
        log.error("Not support slot:"+slot);
        break;
    }
    return moid;
  }
  
  public AxxEnum getExpectedModule() {
  	ManagementServer server = context.getManagementServer();
  	// AxxEnum(1) is returned unchanged for unsupported slots or when the read fails.
  	AxxEnum retvalue = new AxxEnum(1);
  	try {
      int slot = getSlotNumber();
      MOID moid = null;
      switch (slot) {
        case 1:
          moid = getSlotMoid(slot);
          retvalue = (AxxEnum)server.getAttribute(moid,"AggregateMode");
          break;      
        case 2:
          moid = getSlotMoid(slot);
          retvalue = (AxxEnum)server.getAttribute(moid,"NativeModule");
          break;
        case 3:
        case 4:
          moid = getSlotMoid(slot);
          retvalue = (AxxEnum)server.getAttribute(moid,"ExpectedModule");
          break;
        default:
          log.error("Not support slot:"+slot);
          break;
      }  	  	
    } catch(Exception ex) {
      log.error("getExpectedModule", ex);
    }
    return retvalue;
  }

  public AxxEnum getServiceState() {
    AxxEnum retvalue = new AxxEnum(SERVICESTATE_ENUM_NAME);
    ManagementServer server = context.getManagementServer();
    try {
      int slot = getSlotNumber();
      MOID moid = null;
      AxxEnum installed;
      switch (slot) {
        case 1:
          retvalue.setValue(0);
          break;
        case 2:
          moid = getSlotMoid(slot);
          installed = getExpectedModule();
          // An expected module of 0 in slot 2 is reported as NAEnum; any other value gives service
          // state 0.
          if(installed.value()==0) {
            retvalue = new AxxEnum(ENUM_NA);
          } else {
            retvalue.setValue(0);
          }
          break;
        case 3:
        case 4:
          moid = getSlotMoid(slot);
          // Slots 3 and 4 pass the slot bean's own ServiceState through unchanged.
          retvalue = (AxxEnum)server.getAttribute(moid,"ServiceState");
          break;
        default:
          log.error("Not support slot:"+slot);
          break;
      }
    } catch(Exception ex) {
      log.error("getServiceState", ex);
    }
    return retvalue;
  }
  
  public AxxEnum getInstallState() {
    AxxEnum retvalue = new AxxEnum(INSTALLSTATE_ENUM_NAME);
    // Install state defaults to 1, which is kept for slot 1, for unsupported slots and on failure.
    retvalue.setValue(1);
    ManagementServer server = context.getManagementServer();
    try {
      int slot = getSlotNumber();
      MOID moid = null;
      AxxEnum installed;
      switch (slot) {
        case 1:
          retvalue.setValue(1);
          break;
        case 2:
          moid = getSlotMoid(slot);
          installed = getExpectedModule();
          // The slot 2 install state is 0 when getExpectedModule reports 0, and 1 otherwise.
          if(installed.value()==0) {
            retvalue.setValue(0);
          } else {
            retvalue.setValue(1);
          }
          break;
        case 3:
        case 4:
          moid = getSlotMoid(slot);
          retvalue = (AxxEnum)server.getAttribute(moid,"InstallState");
          break;
        default:
          log.error("Not support slot:"+slot);
          break;
      }
    } catch(Exception ex) {
      log.error("getInstallState", ex);
    }
    return retvalue;
  }
  
}
