package no.dravivio.im.AXXEDGE.device;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.OperationException;

/**
 * Base class for handling PM value ranges.
 */
public abstract class PmThreshold extends DefaultDynamicMBean {
    private static final String HIGH = "High";
    private static final String LOW = "Low";

    protected static final String FAR = "far";
    protected static final String N_A = "N/A";
    protected static final String AXXCONNECT = "AXXCONNECT";

    protected static final String ERROR_MSG = "The high threshold cannot be lower than the low threshold";

    // For these alarm types the Far-End values are shown as N/A
    private static final int[] NO_FE = { 1, 2, 3, 13, 14, 15, 16 };
    /**
     * Base constructor
     * 
     * @param info
     *            Default parameter
     */
    public PmThreshold(MBeanInfo info) {
        super(info);
    }

    protected abstract String getType();

    public AttributeList getAttributes(String[] attributes) {
        AttributeList atts = super.getAttributes(attributes);
        String type = getType();
        // The type attribute is fetched separately when it is not among the returned ones. It
        // holds an AxxEnum with an Integer value. The unboxing comparison below needs a non-null value.
        Attribute typeAtt = atts.getAttribute(type);
        if (typeAtt == null) {
            typeAtt = super.getAttributes(new String[] { type }).getAttribute(type);
        }
        Integer alarm = (Integer) ((AxxEnum) typeAtt.getValue()).getValue();
        // True when the current alarm type is listed, so far-end values are shown as N/A.
        boolean setToNa = false;
        for (int i = 0; i < NO_FE.length; i++) {
            if (NO_FE[i] == alarm) {
                setToNa = true;
                break;
            }
        }
        // Edits go to a copy, so the loop below can iterate atts while removing from and adding to
        // newAtts.
        AttributeList newAtts = (AttributeList) atts.clone();
        if (setToNa) {
            for (Attribute attribute : atts) {
                // Matches any name containing lowercase "far". The String value "N/A" is what
                // PmThresholdBusinessRule looks for when it marks attributes as not changeable.
                if (attribute.getName().contains(FAR)) {
                    String name = attribute.getName();
                    newAtts.remove(attribute);
                    newAtts.add(new Attribute(name, N_A));
                }
            }
        }

        return newAtts;
    }

    /**
     * Implementation of setAttributes. Each High attribute is checked not to be
     * lower than its Low counterpart and vice versa before passing the values
     * along to the DefaultDynamicMBean.setAttributes method.
     * 
     * @param atts
     *            the attribute list.
     */
    public AttributeList setAttributes(AttributeList atts) throws OperationException, MBeanException {
        // Check the contents and values of atts. applies to all thresholds
        for (Attribute attribute : atts) {
            boolean attIsHigh = true;

            // Derive the name of the paired High/Low attribute
            String attName = attribute.getName();
            // Only High and Low attributes are checked and read as an int.
            if (!attName.endsWith(HIGH) && !attName.endsWith(LOW)) {
                continue;
            }
            int attValue = attribute.getIntValue();
            String otherAttName = new String("");

            if (attName.endsWith(HIGH)) {
                // For example, "NearESHigh" pairs with "NearESLow".
                otherAttName = attName.substring(0, attName.indexOf(HIGH)) + LOW;
            }
            else if (attName.endsWith(LOW)) {
                attIsHigh = false;
                otherAttName = attName.substring(0, attName.indexOf(LOW)) + HIGH;
            }

            Attribute otherAtt = atts.getAttribute(otherAttName);
            int otherAttValue;

            // If the partner is not in this request, its stored value is used, so setting only one
            // bound still keeps Low <= High.
            if (otherAtt == null) {
                otherAttValue = (Integer) this.getAttribute(otherAttName);
            }
            else {
                otherAttValue = otherAtt.getIntValue();
            }

            // Equal High and Low values are accepted.
            if (attIsHigh) {
                if (attValue < otherAttValue) {
                    throw new AttributesOperationException(ERROR_MSG);
                }
            }
            else {
                if (attValue > otherAttValue) {
                    throw new AttributesOperationException(ERROR_MSG);
                }
            }
        }
        // perform MBean setAttributes operation.
        return super.setAttributes(atts);
    }

}
