/*
 * Exposes two QoS table sizes that take effect only after a device restart, and asks the user
 * whether to restart when either one is written. Each setter writes through the shared resource
 * and raises promptUser. setAttributes clears that flag, runs the inherited handling, and sends
 * one restart prompt if a setter raised the flag meanwhile.
 */
package no.dravivio.im.AXXEDGE.qos;

import java.util.ArrayList;

import no.dravivio.common.msg.Msg;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.cb.AttributeHolder;
import no.dravivio.mgt.cb.MgtActions;
import no.dravivio.mgt.cb.NoAction;
import no.dravivio.mgt.cb.SetAttributesAction;

public class QoS extends DefaultDynamicMBean {
    private static final String ATTR_PROFILES_AFTER = "QosProfileMaxEntriesAfterReset";
    private static final String ATTR_RULES_AFTER = "QosRuleMaxEntriesAfterReset";
    private static final String ATTR_RESTART = "Restart";

    /**
     * Reset and tested in setAttributes, which is synchronized on this bean; only the two setters
     * set it.
     */
    private boolean promptUser=false;

    public QoS(MBeanInfo info) {
        super(info);
    }

    public void setQosProfileMaxEntriesAfterReset(Integer val){
        resource.setAttribute(moid, ATTR_PROFILES_AFTER, val);
        promptUser=true;
    }

    public void setQosRuleMaxEntriesAfterReset(Integer val){
        resource.setAttribute(moid, ATTR_RULES_AFTER, val);
        promptUser=true;
    }

    /**
     * Builds a two-choice callback through the user context: the first action writes Restart=1 to
     * this object and the second does nothing.
     */
    private void propmtForRestart(){
        String text = "Device must be restarted before the change has any effect.\n";
        text += "Do you want to restart the device?";

        AttributeList setAtts = new AttributeList();
        setAtts.add(new Attribute(ATTR_RESTART, 1));
        AttributeHolder holder = new AttributeHolder(moid, setAtts, false);
        ArrayList holderList= new ArrayList();
        holderList.add(holder);
        SetAttributesAction saa = new SetAttributesAction();
        saa.setAttributes(holderList);
        MgtActions actions = new MgtActions(new Msg(Msg.USER, 1, text));
        actions.addActions(saa);
        actions.addActions(new NoAction());
        this.context.getUserContext().getCallback().callback(actions);
    }

    @Override
    public synchronized AttributeList setAttributes(AttributeList attributes) throws MBeanException, OperationException {
        // Cleared first so that a flag left by an earlier direct setter call cannot prompt for a
        // batch that changed neither size.
        promptUser=false;
        AttributeList retval = super.setAttributes(attributes);
        if(promptUser){
            // The prompt comes after the inherited set returns, so a batch setting both sizes gets
            // a single prompt.
            propmtForRestart();
        }
        return retval;
    }
}
