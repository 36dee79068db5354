package no.dravivio.im.AXXEDGE.ethernet;

import no.dravivio.common.msg.RemoteException;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;
import no.dravivio.mgt.query_new.GenericInstanceLoader;

/**
 * Instance loader for the VC-12 channels of a WAN port.
 *
 */
public class WANVC12ChannelInstanceLoader extends GenericInstanceLoader {

    private static final String CN_WANVC12CHANNEL = "no.dravivio.im.AXXEDGE.ethernet.WANVC12Channel";


    // Returns a list of MOIDs for the VC-12 channels in a slot/port.
    // Only the first two channels are probed: if the first is missing the
    // list is empty, if the second is present all 50 channels are listed.
    @Override
    protected MOIDList readFromNE(String cn, QueryPath qp)
    {        
        MOIDList rc = new MOIDList();
        
        // Channel 0 decides whether anything is listed at all.
        boolean load = checkChannelPresent( qp, 0 );
        
        if (load)
        {
            // If channel 1 is absent, only channel 0 is listed.
            int channel_count = (checkChannelPresent( qp, 1 ))?50:1;
            
            // With context "3.1", channel 0 becomes "vc12Channel:3.1.1.1.1.1.1".
            String baseOid = "vc12Channel:" + getSlotPortContext(qp);
            
            for (int j = 0; j < channel_count; j++)
            {
                String theOid  = baseOid + getCBKLM(j);
                
                MOID vc12WanMoid = new MOID(CN_WANVC12CHANNEL, theOid, getRID());
                rc.add(vc12WanMoid);
            }
        }
        
        return rc;
    }


    //
    // grabs slot and port from the query path
    //
    protected String getSlotPortContext(QueryPath qp)
    {
        String rc = null;
        QueryPathElement qp0 = qp.getQueryPathElements()[0];
        
        if(qp0 != null)
        {
            AttributeList fltr = qp0.getAttributeList();
            if(fltr != null)
            {
                rc = (String)fltr.getValue("CONTEXT_FILTER");
            }
            if((qp0.getElementMOID()) != null && 
               (qp0.getElementMOID().getObjectId() != null))
            {
                // When the element MOID has an object id, its index overrides any CONTEXT_FILTER
                // value.
                rc = MOIDUtil.getIndexPart(qp0.getElementMOID(), 1, 2);
            }
        }
        // The trailing dot lets the C.B.K.L.M index be appended directly. A null or empty context
        // yields "".
        if (rc != null && rc.length() > 0)
        {
            return rc + ".";
        }
        
        return "";
    }


    //
    // Check that the vcc is really there before creating the cim object.
    //
    private boolean checkChannelPresent(QueryPath qp, int channel )
    {
        boolean present = false;

        String testOid = "vc12Channel:"+getSlotPortContext( qp ) + 
                                       getCBKLM(channel);

        MOID testMoid = new MOID(CN_WANVC12CHANNEL, testOid, getRID());

        try
        {
            // Any RemoteException on reading Slot counts as absent. Each probe costs one device
            // read.
            getManagedResource().getAttribute(testMoid,"Slot");
            present = true;
        }
        catch(RemoteException rex1){}

        return present;
    }

    // 
    // Transforms a zero-based channel index into a C.B.K.L.M index
    //
    private String getCBKLM(int value)
    {
        // C and B are always 1. K advances every 21 channels, L every 3 channels within K, and M
        // cycles 1 to 3. Examples: 0 gives "1.1.1.1.1", 22 gives "1.1.2.1.2", and 49 gives
        // "1.1.3.3.2".
        final char dot = '.';
        StringBuffer buffer = new StringBuffer();

        buffer.append("1.1.");

        // K ; 21 channels per K
        int k = value / 21;
        buffer.append(k+1);
        buffer.append(dot);

        // remainder within K
        value -= k*21;

        // L ; range 1-7
        int l = value /3;
        buffer.append(l+1);
        buffer.append(dot);

        // remainder within L
        value -= l*3;

        // m ; range 1-3
        buffer.append(value+1);

        return buffer.toString();
    }

}
