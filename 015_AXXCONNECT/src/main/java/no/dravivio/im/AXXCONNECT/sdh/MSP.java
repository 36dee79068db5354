/*
 * Reuses the AXXEDGE MSP managed object but points its SNMP object names at the AXXCONNECT tables
 * and columns.
 */
package no.dravivio.im.AXXCONNECT.sdh;

import no.dravivio.mgt.MBeanInfo;

/**
 * Managed Object MSP
 */

public class MSP extends no.dravivio.im.AXXEDGE.sdh.MSP {

  public MSP(final MBeanInfo mbi) {
    super(mbi);
    // These are set after super(mbi) returns, so the superclass constructor still sees its own
    // values.
    MSP_ENTRY_OID = "axxConnectSdhProtMspEntry";
    SDH_RATE = "axxConnectSdhPortRate.";
    MSP_PROTECT = "axxConnectSdhPortMspProtectionStatus.";

    AUG1_TABLE = "axxConnectSdhLayerAugEntry";
    AUG1_STRUCT = "axxConnectSdhLayerAugStructure.";
    AUG4_TABLE = "axxConnectSdhLayerAug4Entry";
    AUG4_STRUCT = "axxConnectSdhLayerAug4Structure.";

  }

}
