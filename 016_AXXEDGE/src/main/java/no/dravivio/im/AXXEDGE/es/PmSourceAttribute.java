/*
 * Builds a readable PM source label from MOID indexes 1 to 3 and the object id's direction suffix.
 */
package no.dravivio.im.AXXEDGE.es;

import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.customatt.AbstractCustomImplementation;
import no.dravivio.mgt.customatt.CustomAttributeGetter;

public class PmSourceAttribute extends AbstractCustomImplementation implements CustomAttributeGetter {

    public Object getAttribute(MOID moid, String attr, AttributeList echoAtts, MBeanContext context) {        
        String oid = moid.getObjectId().getId();
        int s = MOIDUtil.parseIntIndexAt(moid, 1);
        int p = MOIDUtil.parseIntIndexAt(moid, 2);
        int sid = MOIDUtil.parseIntIndexAt(moid, 3);

        // Example: s=1, p=3, sid=0xffff gives "uni:1.3"; sid=5 gives "fcp:1.3.5".
        String rl = sid == 0xffff ? "uni:"+s+"."+p : "fcp:"+s+"."+p+"."+sid;

        // object ids ending in .2 are egress, all others ingress
        String direction = oid.endsWith(".2") ? "egress" : "ingress"; 
        // Example result: "uni:1.3, egress" for an object id ending in ".2".
        return rl + ", " + direction;
    }

    public String[] getRequiredAttributes() {
        return null;
    }

}
