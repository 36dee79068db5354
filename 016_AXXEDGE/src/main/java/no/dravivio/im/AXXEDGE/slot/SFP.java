package no.dravivio.im.AXXEDGE.slot;

import no.dravivio.common.msg.RemoteException;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;

/**
 * Dynamic MBean that shows the range, wavelength and saleable entity code of an SFP as display
 * strings, using dashes when a value is missing.
 */
public class SFP extends DefaultDynamicMBean {

    //Constants
    private static final String ATTR_RANGEKM = "Rangekm";
    private static final String ATTR_RANGE100M = "Range100m";
    private static final String ATTR_RANGE10M = "Range10m";
    private static final String ATTR_RANGE5M = "Range5m";
    private static final String ATTR_RANGEM = "RangeM";
    private static final String ATTR_WAVELENGTH = "Wavelength";
    private static final String ATTR_SEC = "SaleableEntityCode";

    /**
     * Creates a new <code>SFP</code> instance.
     *
     * @param adaptee a <code>MBeanInfo</code> value
     */
    public SFP(MBeanInfo adaptee) {
        super(adaptee);
    }

    /**
     * Creates a new <code>SFP</code> instance.
     *
     */
    public SFP() {
        super(null);
    }


    /**
     * Returns the range of the SFP, taken from the first range attribute
     * with a positive value.
     *
     * @return A <code>String</code> value
     */
    public String getRange() {
        // "----" is returned when none of the range attributes holds a positive value.
        String range = "----";
        Integer ival = null;

        // Attributes are tried from the largest unit down, and the first positive one wins, so a
        // km value hides all finer ones. For example, Range100m of 3 with no km value gives "300
        // m".
        ival = (Integer)this.resource.getAttribute(moid, ATTR_RANGEKM);
        if(ival != null && ival.intValue() > 0)
            range = ival.toString() + " km";
        else {
            ival = (Integer)this.resource.getAttribute(this.moid, ATTR_RANGE100M);
            if(ival != null && ival.intValue() > 0)
                range = (ival.intValue() * 100) + " m";
            else {
                ival = (Integer)this.resource.getAttribute(this.moid, ATTR_RANGE10M);
                if(ival != null && ival.intValue() > 0)
                    range = (ival.intValue() * 10) + " m";
                else {
                    ival = (Integer)this.resource.getAttribute(this.moid, ATTR_RANGE5M);
                    if(ival != null && ival.intValue() > 0)
                        range = (ival.intValue() * 5) + " m";
                    else {
                        ival = (Integer)this.resource.getAttribute(this.moid, ATTR_RANGEM);
                        if(ival != null && ival.intValue() > 0)
                            range = ival.intValue() + " m";
                    }
                }
            }
        }
        return range;
    }

    /**
     * Returns the wavelength of the SFP.
     *
     * @return A <code>String</code> value
     */
    public String getWavelength() {
        String wavelength = "----";

        // A missing or zero wavelength stays "----". For example, 1310 gives "1310 nm".
        Integer ival = (Integer)this.resource.getAttribute(this.moid, ATTR_WAVELENGTH);
        if(ival != null && ival.intValue() > 0)
            wavelength = ival.intValue() + " nm";
        return wavelength;
    }

    /**
     * Returns the saleable entity code of the SFP.
     *
     * @return A <code>String</code> value
     */
    public String getSaleableEntityCode() {
        String sec = "--------";
        // A RemoteException keeps the "--------" placeholder, but a null attribute value is
        // returned as null.
        try {
            sec = (String)this.resource.getAttribute(moid, ATTR_SEC);
        } catch (RemoteException re) {
            // Ok
        }
        return sec;
    }
}
