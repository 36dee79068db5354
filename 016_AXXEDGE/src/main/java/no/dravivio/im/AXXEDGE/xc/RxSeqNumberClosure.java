/*
 * Adds an RxSeqNumber value to a cross-connect attribute list by reading it from the WAN channel
 * named by the A end. The A end's layer selects the channel class and id prefix. If the read
 * fails, the failure is only debug-logged and the list is left without the value.
 */
package no.dravivio.im.AXXEDGE.xc;

import no.dravivio.common.Logger;
import no.dravivio.im.common.SPCBKLM;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MOID;

import org.apache.commons.collections.Closure;

/**
 * Fills in the RxSeqNumber attribute from the WAN channel of the A end.
 */
public class RxSeqNumberClosure implements Closure
{
    /**
     * Supplies the resource whose RID builds the channel MOID and which serves the attribute read.
     */
    private MBeanContext context = null;

    public RxSeqNumberClosure(MBeanContext context)
    {
        this.context = context;
    }

    public void execute(Object o)
    {
        AttributeList att = (AttributeList) o;
        SPCBKLM a = (SPCBKLM) att.getValue("A");
        String oidChannel;
        String chClass;
        oidChannel = "vc12Channel:";
        // Layer 1 maps to VC12, 2 to VC3 and 3 to VC4. Any other layer falls back to the VC12
        // class and keeps the vc12Channel: prefix set above.
        switch (a.getCbklm().getLayer())
        {
        case 1:
            chClass = "no.dravivio.im.AXXEDGE.ethernet.WANVC12Channel";
            break;
        case 2:
            chClass = "no.dravivio.im.AXXEDGE.ethernet.WANVC3Channel";
            oidChannel = "vc3Channel:";
            break;
        case 3:
            chClass = "no.dravivio.im.AXXEDGE.ethernet.WANVC4Channel";
            oidChannel = "vc4Channel:";
            break;
        default:
            chClass = "no.dravivio.im.AXXEDGE.ethernet.WANVC12Channel";
            break;
        }
        // Example: at layer 2, an A end whose string is "1/2/3" gives the id "vc3Channel:1.2.3".
        String oid = oidChannel + a.toString().replace('/', '.');
        MOID id = new MOID(chClass, oid, context.getResource()
                .getRID());
        if (id != null && id instanceof MOID)
        {
            // get the attributes...
            try
            {
                Integer rxSequenceNo = null;

                // fetch from managed resource
                rxSequenceNo = (Integer) context.getResource().getAttribute(id,
                        "RxSeqNumber", true);
                // set replaces any existing RxSeqNumber and may store null if the resource
                // returned none.
                att.set("RxSeqNumber", rxSequenceNo);
            }
            catch (Exception e)
            {
                // A failed read or a non-Integer value only reaches the log at debug level, so the
                // caller sees no error.
                if (Logger.getLogger().isDebugEnabled())
                    Logger.getLogger().debug(
                            "Failed getting RxSeqNumber for "+id, e);
            }
        }
    }

}
