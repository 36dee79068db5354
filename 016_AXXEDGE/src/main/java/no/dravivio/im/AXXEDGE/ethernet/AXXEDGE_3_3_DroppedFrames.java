package no.dravivio.im.AXXEDGE.ethernet;

import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanInfo;

/**
 * Provide dropped frames data for specific queues. Derives all values form the
 * base MBean except:
 * <li>Getting dropped received frames should be calculated as follows:
 * DroppedTxUserQ0 + DroppedTxUserQ1 + DroppedTxUserQ2 + DroppedTxUserQ3</li>
 * <li>Getting received frames should be calculated as follows:
 * ReceivedRxUserQ0 + ReceivedRxUserQ1 + ReceivedRxUserQ2 + ReceivedRxUserQ3</li>
 * <li>Getting sent frames should be calculated as follows: SentRxUserQ0 +
 * SentRxUserQ1 + SentRxUserQ2 + SentRxUserQ3</li>
 * <li>Getting dropped sent frames should directly map to
 * DroppedTxManQ</li>
 */

public class AXXEDGE_3_3_DroppedFrames extends DroppedFrames {
    private static final String ATTR_DROPPED_TX_MAN_Q = "DroppedTxManQ";
    
    /**
     * The four user queues Q0 to Q3 are passed to calculate. Each array's order matches its queue
     * numbering.
     */
    private final String[] droppedTxAttQ = { "DroppedTxUserQ0", "DroppedTxUserQ1", "DroppedTxUserQ2", "DroppedTxUserQ3" };
    private final String[] receivedRxAttQ = { "ReceivedRxUserQ0", "ReceivedRxUserQ1", "ReceivedRxUserQ2", "ReceivedRxUserQ3" };
    private final String[] sentRxAttQ = { "SentRxUserQ0", "SentRxUserQ1", "SentRxUserQ2", "SentRxUserQ3" };
    
    
    public AXXEDGE_3_3_DroppedFrames(MBeanInfo model) {
        super(model);
    }

    /**
     * Returns the management queue counter DroppedTxManQ, not a user queue sum.
     */
    @Override
    public Long getDroppedTxUserQ() {

        // map DroppedTxUserQ to DroppedTxManQ
        return (Long) defaultGetObject(ATTR_DROPPED_TX_MAN_Q);
    }

    /**
     * Reads the DroppedTxUserQ0 to 3 counters, as the class comment specifies for dropped received
     * frames.
     */
    public Long getDroppedRxUserQ() {

        AttributeList attList = resource.getAttributes(moid, droppedTxAttQ, true);
        return (calculate(attList));
    }

    public Long getReceivedRxUserQ() {

        AttributeList attList = resource.getAttributes(moid, receivedRxAttQ, true);
        return (calculate(attList));
    }

    public Long getSentRxUserQ() {

        AttributeList attList = resource.getAttributes(moid, sentRxAttQ, true);
        return (calculate(attList));
    }

}
