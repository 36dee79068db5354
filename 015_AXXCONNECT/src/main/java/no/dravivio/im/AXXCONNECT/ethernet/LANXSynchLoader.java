/*
 * After the inherited init, swaps in this device's slot class name, so loading that follows uses
 * it.
 */
package no.dravivio.im.AXXCONNECT.ethernet;

public class LANXSynchLoader extends no.dravivio.im.AXXEDGE.ethernet.LANXSynchLoader {

    public LANXSynchLoader() {
    }

    protected void init() {
        super.init();
        SLOT_SLOT = "no.dravivio.im.AXXCONNECT.slot.Slot";
    }

    private static final String CONNECT_SLOT = "no.dravivio.im.AXXCONNECT.slot.Slot";
}
