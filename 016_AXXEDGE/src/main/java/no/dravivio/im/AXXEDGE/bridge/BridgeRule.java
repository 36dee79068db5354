/*
 * MBean for a bridge rule. Each setter sends its new value together with Status=1 in a single
 * setAttributes call, so no rule edit goes to the resource without that status value. The error
 * text is read back, and an empty string is replaced by "No error".
 */
package no.dravivio.im.AXXEDGE.bridge;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.PortListPattern;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;

/**
 * MBean class for BridgeRule
 *
 */
public class BridgeRule extends DefaultDynamicMBean {
    private static final String ATTR_STATUS = "Status";
    private static final String ATTR_DESCRIPTION = "Description";
    private static final String ATTR_PROFILEINDEX = "ProfileIndex";
    private static final String ATTR_ACTION = "Action";
    private static final String ATTR_INPORTNUM = "InputBridgePortNumbers";
    private static final String ATTR_OUTPORTNUM = "OutputBridgePortNumbers";
    private static final String ATTR_ERR_DESCR = "ErrorDescription";

    /**
     * A single Status=1 attribute is reused by every edit. attrList is one list that is rebuilt in
     * place for each call rather than created anew.
     */
    private Attribute editAttr = new Attribute(ATTR_STATUS, new Integer(1));
    private AttributeList attrList = new AttributeList();

    public BridgeRule(MBeanInfo info) {
        super(info);
    }

    public void setDescription(String descr) {
        Attribute attr = new Attribute(ATTR_DESCRIPTION, descr);
        editAttribute(attr);
    }

    public void setProfileIndex(Integer i) {
        Attribute attr = new Attribute(ATTR_PROFILEINDEX, i);
        editAttribute(attr);
    }

    public void setAction(AxxEnum action) {
        // Only the enum's raw value is stored, not the AxxEnum object.
        Attribute attr = new Attribute(ATTR_ACTION, action.getValue());
        editAttribute(attr);
    }

    public void setInputBridgePortNumbers(PortListPattern ports) {
        Attribute attr = new Attribute(ATTR_INPORTNUM, ports);
        editAttribute(attr);
    }

    public void setOutputBridgePortNumbers(PortListPattern ports) {
        Attribute attr = new Attribute(ATTR_OUTPORTNUM, ports);
        editAttribute(attr);
    }

    public String getErrorDescription() {
        String err = (String)resource.getAttribute(moid, ATTR_ERR_DESCR);
        if (err.equals(""))
            return "No error";
        else
            return err;
    }

    /**
     * Clears the list, puts Status=1 ahead of the edited attribute, and writes both in one call on
     * this object's MOID.
     */
    private void editAttribute(Attribute attr) {
        attrList.clear();
        attrList.add(editAttr);
        attrList.add(attr);
        resource.setAttributes(moid,attrList);
    }
}
