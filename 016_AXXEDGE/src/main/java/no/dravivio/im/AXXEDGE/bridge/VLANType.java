/*
 * Handles the VLAN settings that take effect only after a device reset: the maximum VLAN entry
 * count and the VLAN type. Each setter writes its value to the resource and raises promptUser. The
 * overridden setAttributes clears that flag, lets the superclass apply the list, and then, if a
 * setter ran, sends the user's callback a choice between setting Restart to 1 on this object or
 * doing nothing.
 */
package no.dravivio.im.AXXEDGE.bridge;

import java.util.ArrayList;

import no.dravivio.common.msg.Msg;
import no.dravivio.common.user.CallbackObject;
import no.dravivio.common.user.UserContext;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.cb.AttributeHolder;
import no.dravivio.mgt.cb.MgtActions;
import no.dravivio.mgt.cb.NoAction;
import no.dravivio.mgt.cb.SetAttributesAction;

/**
 * Represent a VLAN Type.
 */
public class VLANType extends DefaultDynamicMBean {

    // Attribute names
    private static final String ATTR_ENTR_AFTER = "VlanMaxEntriesAfterReset";
    private static final String ATTR_TYPE_AFTER = "VlanTypeAfterReset";
    private static final String ATTR_RESTART = "Restart";
    
    /**
     * Raised by either setter, cleared and then read by setAttributes, so it only covers the
     * current call.
     */
    private boolean promptUser = false;
    private static final int MIN_VLAN_ENTRIES = 100;

    public VLANType(MBeanInfo info) {
        super(info);
    }    
    
    public void setVlanMaxEntriesAfterReset(Integer val) {
    	// A null value or one below 100 is refused before anything is written, for example 99
    	// throws and 100 is stored.
    	if (val == null || val.intValue() < MIN_VLAN_ENTRIES) {
    		String msg = "Maximum number of VLANs cannot be less than " + MIN_VLAN_ENTRIES
    			+ ".\nNOTE: " + MIN_VLAN_ENTRIES + " VLAN entries must be available for system use."
    			+ "\nThe desired value should be set to \"desired value+" 
    			+ MIN_VLAN_ENTRIES + "\".";
    		throw new AttributesOperationException(msg);
    	}
        resource.setAttribute(moid, ATTR_ENTR_AFTER, val);
        promptUser = true;
    }
    
    public void setVlanTypeAfterReset(AxxEnum val) {
        resource.setAttribute(moid, ATTR_TYPE_AFTER, val.getValue());
        promptUser = true;
    }
    
    
    /**
     * Prompt for restart of device
     */
    private void propmtForRestart() {
        String text = "Device must be restarted before the change has any effect.\n";
        text += "Do you want to restart the device?";
        
        // The offered action writes Restart = 1 to this same moid; NoAction is the alternative the
        // user can pick instead.
        AttributeList setAtts = new AttributeList();
        setAtts.add(new Attribute(ATTR_RESTART, new Integer(1)));
        AttributeHolder holder = new AttributeHolder(moid, setAtts, false);

        ArrayList holderList = new ArrayList();
        holderList.add(holder);
        
        SetAttributesAction saa = new SetAttributesAction();
        saa.setAttributes(holderList);

        MgtActions actions = new MgtActions(new Msg(Msg.USER, 1, text));
        actions.addActions(saa);
        actions.addActions(new NoAction());

        UserContext userCtx = context.getUserContext();
        CallbackObject cb = userCtx.getCallback();
        cb.callback(actions);
    }
    
    
    //override
    public synchronized AttributeList setAttributes (AttributeList attributes) throws MBeanException, OperationException{
        // Cleared first so a flag left by an earlier direct setter call does not trigger a prompt
        // here.
        promptUser = false;
        AttributeList retval = super.setAttributes(attributes);

        // call prompt if required
        if ( promptUser ) {
            // Runs only after super.setAttributes returns, so the values are already written when
            // the user is asked.
            propmtForRestart();
        }  
        
        return retval;
    }    
}
