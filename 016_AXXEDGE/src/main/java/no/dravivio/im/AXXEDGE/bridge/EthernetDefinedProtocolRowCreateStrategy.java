package no.dravivio.im.AXXEDGE.bridge;

import no.dravivio.il.snmp.OperationMappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.strategy.RowCreateAndGoStrategy;
import no.dravivio.im.common.ByteArray;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.OperationException;

/**
 * EthernetDefinedProtocolRowCreateStrategy is a special strategy for
 * the table which adds a user defined ethernet type. The parameters are checked.
 *
 */
public class EthernetDefinedProtocolRowCreateStrategy extends RowCreateAndGoStrategy {

    /**
     * Prepares the attributes of the new row:<br>
     * Allways sets the ProtocolNumber to 1. This table will only have one entry.
     * @param params the supplied parameters from the operation
     * @param adapter the adapter used to perform the operation on the
     *                  managed resource.
     * @param entry the corresponding mapping entry for this operation and
     *                  equipment.
     */
    @Override
    public void init(Object[] params,SnmpAdapter adapter,
                               OperationMappingEntry entry) {
        AttributeList attributes = (AttributeList)params[1];

        // Remove non-settable/relevant attributes
        for(int i = 0; i < attributes.size() ; i++) {
            Attribute att = attributes.getAttribute(i);
            if(!(att.getName().equals("EthernetType") || att.getName().equals("ProtocolName"))) {
                attributes.remove(i);
                i--;
            }
        }
        attributes.add(new Attribute("ProtocolNumber",new Integer(1)));
        attributes.add(new Attribute("ProtocolMask",new ByteArray("FF FF")));
    }

    /**
     * Method to go through adding the rows. Also checks that a maximum of
     * one row can be added to the table.
     *
     * @param params the supplied parameters from the operation
     * @param adapter the adapter used to perform the operation on the
     *                  managed resource.
     * @param entry the corresponding mapping entry for this operation and
     *                  equipment.
     *
     * @return Object
     */
    @Override
    public Object invoke(Object[] params, SnmpAdapter adapter,
                         OperationMappingEntry entry) {
        Object val = null;
        try {
            val = adapter.getAttribute("vlanEthUserDefProtName.1", true, null);
        } catch (Exception e) {
            // no entry could be read, the table is taken as empty
        }
        if (val != null) {
            throw new OperationException(
                    "Only possible to add ONE entry in this table.");
        }
        else {
            return super.invoke(params, adapter, entry);
        }
    }
}
