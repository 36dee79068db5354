/*
 * Managed bean whose getPushQTag reads the PushQTag attribute of its own MOID through the resource
 * and returns its raw value.
 */
package no.dravivio.im.AXXEDGE.es;

import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;

public class PushQTag extends DefaultDynamicMBean {

    public PushQTag(MBeanInfo mbean) {
        super(mbean);
    }
    
    public Object getPushQTag() {
        AttributeList atts = resourceGetAttributes(moid, new String[] {"PushQTag"});

        return atts.getAttribute("PushQTag").getValue();
    }
}
