/*
 * Reports and toggles whether GFP statistics exist for this object, judged by whether GFPCIndex
 * can be read, and forwards clear requests. Enabling and disabling write RowStatus on the object
 * referenced by GFPCounters, not on this object. The existence check is repeated on each call and
 * nothing is cached.
 */
package no.dravivio.im.AXXEDGE.ethernet;

import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.common.val.ConstraintRepository;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;

public class GFPStatistics extends DefaultDynamicMBean
{
    private static final String ATTR_GFPCOUNTERS        = "GFPCounters";
    private static final String ATTR_GFP_CINDEX         = "GFPCIndex";
    private static final String ATTR_ROWSTATUS          = "RowStatus";

    private static final Integer CREATE_STATS           = new Integer(4); 
    private static final Integer REMOVE_STATS           = new Integer(6); 

    private static String ENUM_CLEAR = "ClearPM";

    public GFPStatistics(final MBeanInfo mbi)
    {
        super(mbi);
    }

    /**
     * Returns an empty AttRef while GFPCIndex is unreadable or null.
     */
    public AttRef getGFPCounters() {
        final AttRef ref = (AttRef) super.defaultGetObject(ATTR_GFPCOUNTERS);
        Object test = null;
        try {
            test = resource.getAttribute(moid, ATTR_GFP_CINDEX, true);
        } catch (RemoteException re) {}
        if(test == null) {
            return new AttRef();
        }
        return ref;
    }

    public AxxEnum getCounters() {
        Object test = null;
        try {
            test = resource.getAttribute(moid, ATTR_GFP_CINDEX, true);
        } catch (RemoteException re) {}
        // 1 when GFPCIndex is present, 2 when it is absent or unreadable.
        int value = (test != null)?1:2;
        return new AxxEnum(value, "Enabled");
    }

    /**
     * Unlike the getters, this rethrows read failures. Nothing is written when the request matches
     * the current state. Otherwise CREATE_STATS (4) is written when statistics are absent and
     * REMOVE_STATS (6) when present, whatever differing value was requested.
     */
    public void setCounters(final AxxEnum val) {
        Object test = null;
        try {
            test = resource.getAttribute(moid, ATTR_GFP_CINDEX, true);
        } catch (RemoteException re) {
            throw new IllegalStateException("Could not read " + ATTR_GFP_CINDEX, re);
        }
        int cnt = (test != null)?1:2;
        if(val.value() != cnt) {
            final AttRef ref = (AttRef) super.defaultGetObject(ATTR_GFPCOUNTERS);
            if(cnt == 2) {
                resource.setAttribute(ref.getMoid(), ATTR_ROWSTATUS, CREATE_STATS);
            } else {
                resource.setAttribute(ref.getMoid(), ATTR_ROWSTATUS, REMOVE_STATS);
            }
        }
    }

    public AxxEnum getClearPM() {
        return new AxxEnum(ENUM_CLEAR);
    }

    /**
     * Same scheme as GFPCounters.setClearPM, but with the gfpsta counter type.
     */
    public void setClearPM(final AxxEnum en) {
        final ConstraintRepository cr = resource.getConstraintRepository();
        final AxxEnumConstraint counterTypes = (AxxEnumConstraint) cr.getConstraint("PerfCoutType");
        String oid = moid.getObjectId().toString() + '.';
        oid = oid + Integer.toString(counterTypes.getValue("gfpsta"));
        MOID m = new MOID(moid.getClassname(), oid, moid.getResourceId());

        AttributeList atts = new AttributeList();
        atts.add(new Attribute("ClearPM", en.value()));
        resourceSetAttributes(m, atts);
    }
}
