/*
 * Keeps the AXXEDGE VC group sync loading but, after the base init, points the inherited SLOT_SLOT
 * class name at the AXXCONNECT slot bean.
 */
package no.dravivio.im.AXXCONNECT.ethernet;

public class VCGroupSynchLoader extends no.dravivio.im.AXXEDGE.ethernet.VCGroupSynchLoader {
    private static final String CONNECT_SLOT =
            "no.dravivio.im.AXXCONNECT.slot.Slot";

    @Override
    protected void init() {
        super.init();
        SLOT_SLOT = CONNECT_SLOT;
    }
}
