/*
 * Checks the PacketSize attribute while a ping row is being created, after the parent strategy has
 * been initialised. A value outside 1 to 1450 stops the operation with an
 * AttributesOperationException that states the allowed range.
 */
package no.dravivio.im.AXXEDGE.device;

import no.dravivio.common.val.AxxInteger;
import no.dravivio.il.snmp.OperationMappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.strategy.RowCreateAndGoStrategy;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributesOperationException;

/**
 * The PingRowCreateStrategy provides an entry point where the packet size can be checked.
 *
 */
public class PingRowCreateStrategy extends RowCreateAndGoStrategy
{
    private static final String ATTR_PACKET_SIZE = "PacketSize";
    private static final int MIN_PKT_SIZE = 1;
    private static final int MAX_PKT_SIZE = 1450;

    public void init(Object[] params, SnmpAdapter adapter, OperationMappingEntry opEntry)
    {
        // The parent runs its init first, even when the check below then throws.
        super.init(params, adapter, opEntry);

        // params[1] must be the AttributeList, and it must hold PacketSize with an AxxInteger
        // value.
        AttributeList attributes = (AttributeList) params[1];
        Attribute pktSize = attributes.getAttribute(ATTR_PACKET_SIZE);
        int attValue = ((AxxInteger) pktSize.getValue()).value();
        // Both limits are inclusive: 1 and 1450 pass, while 0 and 1451 throw.
        if(!(attValue < MIN_PKT_SIZE || attValue > MAX_PKT_SIZE))
        {
            return;
        }
        
        throw new AttributesOperationException("Wrong ping packet size [" + attValue + "]. Please enter a value " +
                MIN_PKT_SIZE + " - " + MAX_PKT_SIZE + ".");
    }
}
