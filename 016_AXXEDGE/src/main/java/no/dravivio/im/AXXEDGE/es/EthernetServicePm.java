/*
 * PM entry MBean with two derived attributes. Its ClearCounters attribute is an enum placeholder
 * that turns a write of 2 into ClearCounters=1 on the resource. Its Source attribute renders the
 * row's object id as a readable location and direction.
 */
package no.dravivio.im.AXXEDGE.es;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;

/**
 *
 * EthernetServicePm
 *
 */
public class EthernetServicePm
    extends DefaultDynamicMBean
{
    /**
     * Constructor.
     * @param info The descriptor.
     */
    public EthernetServicePm(MBeanInfo info)
    {
        super(info);
    }

    /**
     * Any value other than 2 is ignored and nothing is sent.
     */
    public void setClearCounters(AxxEnum val)
    {
        // only set if clear-button
        if (val.value() == 2)
        {
            // send the real "CLEAR" attribute.
            resourceSetAttribute(moid, "ClearCounters", new Integer(1));
        }
    }

    public AxxEnum getClearCounters()
    {
        // always returns the CLEAR_COUNTERS enum without a value
        return new AxxEnum("CLEAR_COUNTERS", getContainerId());
    }

    public String getSource()
    {
        String oid = moid.getObjectId().getId(); //  "oid:{UniIfIdx}.{UniIdx}.{ServiceId}.{Ingress|Egress}"
        int
        s = resolveOidIdx(oid, 1),
        p = resolveOidIdx(oid, 2),
        sid = resolveOidIdx(oid, 3);
        String
            rl = (sid == 65535? "uni:"+s+"."+p: "fcp:"+s+"."+p+"."+sid),
            direction = (oid.endsWith(".2")? "egress": "ingress");
        return rl+", "+direction;
    }

    private int resolveOidIdx(String oid, int pos)
    {
        // Returns the pos-th dot field after the colon, counting from 1; a non-numeric field makes
        // parseInt throw NumberFormatException.
        int start = -1, end = oid.indexOf(":");
        for (; pos > 0; )
        {
            start = end+1;
            end = oid.indexOf(".", start+1);
            pos--;
        }
        if (end == -1) { end = oid.length(); }
        return Integer.parseInt(oid.substring(start, end));
    }
}
