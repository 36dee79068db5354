/*
 * Exposes four GFP frame counters as unsigned Longs, plus a ClearPM action that clears counters
 * through a derived sibling object id.
 */
package no.dravivio.im.AXXEDGE.ethernet;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.common.val.ConstraintRepository;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;

public class GFPCounters extends DefaultDynamicMBean
{
    private static final String ATTR_MANAGEMENTFRAMESRECEIVED = "ManagementFramesReceived";
    private static final String ATTR_MANAGEMENTFRAMESSENT     = "ManagementFramesSent";
    private static final String ATTR_CLIENTFRAMESRECEIVED     = "ClientFramesReceived";
    private static final String ATTR_CLIENTFRAMESSENT         = "ClientFramesSent";
    private static String ENUM_CLEAR = "ClearPM";

    public GFPCounters(final MBeanInfo mbi)
    {
        super(mbi);
    }

    public Long getManagementFramesReceived() {
      return noErrorGet(ATTR_MANAGEMENTFRAMESRECEIVED);
    }

    public Long getManagementFramesSent() {
      return noErrorGet(ATTR_MANAGEMENTFRAMESSENT);
    }

    public Long getClientFramesReceived() {
      return noErrorGet(ATTR_CLIENTFRAMESRECEIVED);
    }

    public Long getClientFramesSent() {
      return noErrorGet(ATTR_CLIENTFRAMESSENT);
    }

    /**
     * Adds 2^32 to negative readings in three long steps: -1 becomes 2147483646, then 4294967293,
     * then 4294967295.
     */
    private Long noErrorGet(final String attName) {
      final Integer test = (Integer) resource.getAttribute(moid, attName, true);
      long longer = test.longValue();
      if(longer < 0) {
        // Reinterpret the negative int as an unsigned 32-bit value
        longer = Integer.MAX_VALUE + longer;
        longer += Integer.MAX_VALUE;
        longer += 2;
      }
      Long l = new Long(longer);
      return l;
    }

    /**
     * Returns a fixed ClearPM enum; nothing is read.
     */
    public AxxEnum getClearPM() {
        return new AxxEnum(ENUM_CLEAR);
    }

    /**
     * The target id is this id, a dot, and the number the PerfCoutType constraint gives for
     * gfpcout, under the same class and resource; ClearPM is written there.
     */
    public void setClearPM(final AxxEnum en) {
        final ConstraintRepository cr = resource.getConstraintRepository();
        final AxxEnumConstraint counterTypes = (AxxEnumConstraint) cr.getConstraint("PerfCoutType");
        String oid = moid.getObjectId().toString() + '.';
        oid = oid + Integer.toString(counterTypes.getValue("gfpcout"));
        MOID m = new MOID(moid.getClassname(), oid, moid.getResourceId());

        AttributeList atts = new AttributeList();
        atts.add(new Attribute("ClearPM", en.value()));
        resourceSetAttributes(m, atts);
    }
}
