/*
 * Lists the power-module ids of the resource, two on new hardware and none otherwise, and supplies
 * the new-hardware check that AlarmPortLoader reuses.
 */
package no.dravivio.im.AXXCONNECT.device;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query_new.GenericInstanceLoader;

public class PowerModuleLoader extends GenericInstanceLoader {

    public PowerModuleLoader() {
        POWER_MODULE = "no.dravivio.im.AXXEDGE.device.Power";
        DEVICE_HARDWARE = "no.dravivio.im.AXXEDGE.device.DeviceHardware";
        POWER = "power";
        INVENTORY_ENTRY = "axxConnectDeviceHwInventoryEntry";
    }

    protected MOIDList readFromNE(String context, QueryPath query) {
        MOIDList returnList = new MOIDList();
        // Fixed ids power:1 and power:2, never read from the inventory table.
        if (isNewHardware()) {
            MOID power1 = new MOID("no.dravivio.im.AXXEDGE.device.Power", "power:1", getRID());
            returnList.add(power1);
            power1 = new MOID("no.dravivio.im.AXXEDGE.device.Power", "power:2", getRID());
            returnList.add(power1);
        }
        return returnList;
    }

    /**
     * New hardware means slot 2's NativeModule attribute prints as "30"; String.valueOf makes an
     * Integer 30 and a String "30" both match, and a null attribute becomes "null" and counts as
     * old hardware.
     */
    protected boolean isNewHardware() {
        ManagedResource managedResurce = getManagedResource();
        MOID slot2 = new MOID("no.dravivio.im.AXXCONNECT.slot.E1Module", "slot:2", getRID());
        Object instMod = managedResurce.getAttribute(slot2, "NativeModule");
        return "30".equals(String.valueOf(instMod));
    }

    private String POWER_MODULE;
    private String DEVICE_HARDWARE;
    private String POWER;
    private String INVENTORY_ENTRY;
}
