/*
 * Extends the index-based set so that each attribute write through this strategy is also recorded
 * as a "modified" entry in the equipment's AVC history table, through the shared SendAVCHelper
 * singleton.
 */
package no.dravivio.im.AXXEDGE;

import no.dravivio.common.Logger;
import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.strategy.IndexStrategy;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.MOID;

/**
 * Strategy class for all attributes needed for sending AVC Notification.
 *
 */
public class SendAVCIndexStrategy extends IndexStrategy {
    protected static final Logger log = Logger.getLogger();

    @Override
    public void set(MOID moid, String attribute,
                    MappingEntry entry, SnmpAdapter adapter,
                    Object value, boolean supressError)
                    throws AttributeOperationException {

        // The ordinary set runs first, so if it throws, no AVC row is written.
        super.set(moid,attribute,entry,adapter,value,supressError);
        Integer avcType = new Integer(3); // modified

        // The attribute name is passed as the udf string; the helper appends the VM id to the
        // instance id and trims overlong values.
        SendAVCHelper.getInstance().sendAVC(moid.getClassname(),moid.getObjectId().getId(),avcType,attribute,adapter);
    }
}
