/*
 * Decides whether a channel is already used by a cross-connection, querying DownWANXCQuery for
 * source use and UpWANXC for sink use. resolveUsage picks a search context from the channel's
 * index and pages through the cross-connections filtered by that index. It returns MAPPED on the
 * first one whose index starts with the channel's, and FREE otherwise.
 */
package no.dravivio.im.AXXEDGE.ethernet;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.MoAttributeList;

public class WANVCChannelHelper extends DefaultDynamicMBean
{
    public final String ENUM_XCUSAGE = "XcUsage";

    public final static int EV_XCUSAGE_FREE = 1;
    public final static int EV_XCUSAGE_MAPPED = 6;
    
    public WANVCChannelHelper(MBeanInfo info)
    {
        super(info);
    }

    public AxxEnum resolveSourceUsage(MOID channel)
    {
        return resolveUsage(channel, "no.dravivio.im.AXXEDGE.xc.DownWANXCQuery");
    }

    public AxxEnum resolveSinkUsage(MOID channel)
    {
        return resolveUsage(channel, "no.dravivio.im.AXXEDGE.xc.UpWANXC");
    }


    private AxxEnum resolveUsage(MOID channel, String xc_class)
    {
        boolean match = false;
        String search_idx = MOIDUtil.getIndexPart(channel);
        String context = resolveContext(search_idx);

        AttributeList where = new AttributeList();
        where.add("Filter", search_idx);

        // Only SlotA is requested, since matching uses just each result's MOID.
        AxxIterator iter = resource.getIterator(xc_class, context, where, new String[] { "SlotA"});

        while (iter.hasNext() && !match) {
            // Results come in batches of up to 10; both loops stop as soon as one matches.
            Object []next_n = iter.next_n(10);
            for (int i = 0; i < next_n.length && !match; i++) {
                MOID next = ((MoAttributeList)next_n[i]).getMOID();
                String next_idx = MOIDUtil.getIndexPart(next);
                // This is a prefix test, so a result whose index extends the channel's index also
                // counts as mapped.
                if (next_idx.startsWith(search_idx)) {
                    match = true;
                }
            }
        }      
        iter.close();
        int v = (match) ? EV_XCUSAGE_MAPPED : EV_XCUSAGE_FREE;
        return new AxxEnum(v, ENUM_XCUSAGE);
    }
    

    private String resolveContext(String search_idx)
    {
        String vc4_ctx = "Au4Vc4";
        String vc3_ctx = "Tu3Vc3";
        String vc12_ctx = "Tu12Vc12";                

        // Needs an index of at least six characters. Checks run from most to fewest zeros, since
        // an index ending "0.0.0" also ends with "0.0"; e.g. "2.1.1.3.0.0" gives Tu3Vc3 and
        // "2.1.1.3.2.1" gives Tu12Vc12.
        String klm = search_idx.substring(search_idx.length()-6);

        if (klm.endsWith("0.0.0"))
            return vc4_ctx;
        if (klm.endsWith("0.0"))
            return vc3_ctx;
        return vc12_ctx;
    }
}
