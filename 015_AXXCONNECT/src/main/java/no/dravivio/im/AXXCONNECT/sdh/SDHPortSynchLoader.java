/*
 * Reuses the AXXEDGE SDH port sync loader with the AXXCONNECT MSP table name and the working and
 * protection slot and port columns put in its place.
 */
package no.dravivio.im.AXXCONNECT.sdh;

/**
 * Class description for class SDHPortSynchLoader
 */
public class SDHPortSynchLoader extends no.dravivio.im.AXXEDGE.sdh.SDHPortSynchLoader {

  public SDHPortSynchLoader() {
    MSP_TABLE_OID = "axxConnectSdhProtMspTable";
    MSP_TABLE_COLS = new String[] {
      "axxConnectSdhProtMspWorkingSlotNumber",
      "axxConnectSdhProtMspWorkingPortNumber",
      "axxConnectSdhProtMspProtectionSlotNumber",
      "axxConnectSdhProtMspProtectionPortNumber"
    };
  }
  
}
