/*
 * MBean for GVRP whose one custom behavior is to write the after-reset VLAN limit and then ask the
 * user whether to restart the device, through the same kind of callback prompt used elsewhere for
 * restart-bound settings.
 */
package no.dravivio.im.AXXEDGE.bridge;

import java.util.ArrayList;

import no.dravivio.common.msg.Msg;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.cb.AttributeHolder;
import no.dravivio.mgt.cb.MgtActions;
import no.dravivio.mgt.cb.NoAction;
import no.dravivio.mgt.cb.SetAttributesAction;

/**
 * MBean class for GVRP
 *
 */

public class GVRP extends DefaultDynamicMBean {
    private static final String ATTR_ETNR_AFTER = "GvrpVlanMaxEntriesAfterReset";
    private static final String ATTR_RESTART = "Restart";

    public GVRP(MBeanInfo info) {
        super(info);
    }

    public void setGvrpVlanMaxEntriesAfterReset(Integer val) {
        // The value is stored unchanged, with no offset or range check. The prompt follows only if
        // this write returns without throwing.
        resource.setAttribute(moid, ATTR_ETNR_AFTER, val);
        propmtForRestart();
    }

    /**
     * Offers a choice between writing Restart=1 on this object and doing nothing. The choice is
     * handed, with the restart text as a user message, to the user context's callback.
     */
    private void propmtForRestart() {
        String text = "Device must be restarted before the change has any effect.\n";
        text += "Do you want to restart the device?";
        AttributeList setAtts = new AttributeList();
        setAtts.add(new Attribute(ATTR_RESTART,1));
        AttributeHolder holder =
        new AttributeHolder(moid,setAtts, false);
        ArrayList holderList = new ArrayList();
        holderList.add(holder);
        SetAttributesAction saa = new SetAttributesAction();
        saa.setAttributes(holderList);
        MgtActions actions = new MgtActions(new Msg(Msg.USER,1,text));
        actions.addActions(saa);
        actions.addActions(new NoAction());
        context.getUserContext().getCallback().callback(actions);
    }
}
