/*
 * Lists the alarm-port object ids of the current resource: ports 1 to 4 always, and ports 5 and 6
 * as well when the inherited hardware check reports new hardware. The ids are fixed strings tied
 * to the resource id, not read from a device table.
 */
package no.dravivio.im.AXXCONNECT.device;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.query.QueryPath;

// Referenced classes of package no.dravivio.im.AXXCONNECT.device:
//            PowerModuleLoader

public class AlarmPortLoader extends PowerModuleLoader {

    public AlarmPortLoader() {
        ALARM_PORT = "no.dravivio.im.AXXEDGE.device.AlarmPort";
        ALRAM = "alarmPort:";
    }

    protected MOIDList readFromNE(String context, QueryPath query) {
        MOIDList returnList = new MOIDList();
        MOID alarm1 = new MOID("no.dravivio.im.AXXEDGE.device.AlarmPort", "alarmPort:1", getRID());
        returnList.add(alarm1);
        alarm1 = new MOID("no.dravivio.im.AXXEDGE.device.AlarmPort", "alarmPort:2", getRID());
        returnList.add(alarm1);
        alarm1 = new MOID("no.dravivio.im.AXXEDGE.device.AlarmPort", "alarmPort:3", getRID());
        returnList.add(alarm1);
        alarm1 = new MOID("no.dravivio.im.AXXEDGE.device.AlarmPort", "alarmPort:4", getRID());
        returnList.add(alarm1);
        // isNewHardware reads slot 2's NativeModule attribute, so each call makes one attribute
        // read; on other hardware the list holds four ids.
        if (isNewHardware()) {
            alarm1 = new MOID("no.dravivio.im.AXXEDGE.device.AlarmPort", "alarmPort:5", getRID());
            returnList.add(alarm1);
            alarm1 = new MOID("no.dravivio.im.AXXEDGE.device.AlarmPort", "alarmPort:6", getRID());
            returnList.add(alarm1);
        }
        return returnList;
    }

    private String ALARM_PORT;
    private String ALRAM;
}
