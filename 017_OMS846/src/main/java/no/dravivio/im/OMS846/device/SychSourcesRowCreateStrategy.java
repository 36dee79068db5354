/*
 * Reuses the AXXEDGE synchronization-source row creation but points it at the OMS846 T0 and T4
 * sync tables.
 */
package no.dravivio.im.OMS846.device;

/**
 * <DL>
 * <DT><B>Title: </B></DT>
 * <DD>SychSourcesRowCreateStrategy</DD>
 *
 * <DT><B>Description: </B></DT>
 * <DD>Custom strategy for creating rows in SynchronizationSources</DD>
 * </DL>
 */
public class SychSourcesRowCreateStrategy extends no.dravivio.im.AXXEDGE.device.SychSourcesRowCreateStrategy {

    public SychSourcesRowCreateStrategy() {
        super();
        // Each of the T0 and T4 tables gets table, index, slot and port names. They are assigned
        // after super(), so they replace whatever names the base constructor sets.
        OID_T0_TABLE = "oms846DeviceSyncT0Table";
        OID_T0_INDEX = "oms846DeviceSyncT0Index";
        OID_T0_SLOT = "oms846DeviceSyncT0SlotNumber";
        OID_T0_PORT = "oms846DeviceSyncT0PortNumber";
        OID_T4_TABLE = "oms846DeviceSyncT4Table";
        OID_T4_INDEX = "oms846DeviceSyncT4Index";
        OID_T4_SLOT = "oms846DeviceSyncT4SlotNumber";
        OID_T4_PORT = "oms846DeviceSyncT4PortNumber";
    }
}
