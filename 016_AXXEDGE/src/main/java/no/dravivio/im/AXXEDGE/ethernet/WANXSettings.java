/*
 * Exposes a dynamic MBean whose setFlowControl writes three attributes of the same managed object
 * in turn: the chosen flow-control value, a priority derived from it, and a hidden switch value
 * derived from it.
 */
package no.dravivio.im.AXXEDGE.ethernet;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;

public class WANXSettings extends DefaultDynamicMBean {

    private static final String ATTR_PRIO                = "Priority";
    private static final String ATTR_FLOWCONTROL         = "FlowControl";
    private static final String ATTR_FLOWCONTROLSW       = "FlowControlSwitch";

    public WANXSettings(MBeanInfo info) {
    	super(info);

    }

    public void setFlowControl(AxxEnum value) {
        // Example: value 1 gives priority 2; any other value, such as 0 or 3, gives priority 1.
        int priValue = (value.value() == 1) ? 2 : 1;

        // Set FlowControl
        this.resource.setAttribute(
            this.moid,
            ATTR_FLOWCONTROL,
            new Integer(value.value())
        );

        // Set Priority
        this.resource.setAttribute(
            this.moid,
            ATTR_PRIO,
            new Integer(priValue)
        );
        
        // Set hidden FlowControlSwitch, value 3 is mapped to 1
        int newValue = value.value();
        if (newValue == 3) { newValue = 1;}
        this.resource.setAttribute(
	    this.moid,
  	    ATTR_FLOWCONTROLSW,
	    new Integer(newValue)
        );
    }

}
