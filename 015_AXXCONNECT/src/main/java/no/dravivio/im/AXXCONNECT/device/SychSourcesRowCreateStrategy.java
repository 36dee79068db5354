/*
 * Points the inherited sync-source row-create logic at this device's T0 and T4 table, index, slot
 * and port names by overwriting inherited fields in the constructor, before any other method can
 * read them.
 */
package no.dravivio.im.AXXCONNECT.device;

public class SychSourcesRowCreateStrategy extends no.dravivio.im.AXXEDGE.device.SychSourcesRowCreateStrategy {

    public SychSourcesRowCreateStrategy() {
        OID_T0_TABLE = "axxConnectDeviceSyncT0Table";
        OID_T0_INDEX = "axxConnectDeviceSyncT0Index";
        OID_T0_SLOT  = "axxConnectDeviceSyncT0SlotNumber";
        OID_T0_PORT  = "axxConnectDeviceSyncT0PortNumber";

        OID_T4_TABLE = "axxConnectDeviceSyncT4Table";
        OID_T4_INDEX = "axxConnectDeviceSyncT4Index";
        OID_T4_SLOT  = "axxConnectDeviceSyncT4SlotNumber";
        OID_T4_PORT  = "axxConnectDeviceSyncT4PortNumber";
    }
}
