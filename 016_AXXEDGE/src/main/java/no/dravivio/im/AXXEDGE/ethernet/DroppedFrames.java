/*
 * Sums the four transmit-queue drop counters of this object into one Long, treating each 32-bit
 * value as unsigned.
 */
package no.dravivio.im.AXXEDGE.ethernet;

import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;

public class DroppedFrames extends DefaultDynamicMBean
{
    private final String[] droppedAttQ = {"DroppedTxUserQ0", 
                                          "DroppedTxUserQ1",
                                          "DroppedTxUserQ2",
                                          "DroppedTxUserQ3"};

    public DroppedFrames(final MBeanInfo mbi)
    {
        super(mbi);
    }
    
    public Long getDroppedTxUserQ() {

        final AttributeList attList = resource.getAttributes(moid, droppedAttQ, true);

        return calculate(attList);
    }

    /**
     * Any exception in the list gives 0 rather than a partial sum.
     */
    protected Long calculate(final AttributeList attList) {
        if(!attList.containsException()) {
            long sum = 0;
            for(int i = 0; i < attList.size(); i++) {
                final int val = attList.getAttribute(i).getIntValue();
                if (val >= 0) {
                    sum += val;
                } else {
                    // A negative int is read again through its hex form as unsigned: -1 becomes
                    // ffffffff, that is 4294967295.
                    final String hex = Integer.toHexString(val);
                    final long l = Long.valueOf(hex, 16);    // Into long
                    sum += l;
                }
            }

            return new Long(sum);
        }

        return new Long(0);
    }
}
