package no.dravivio.im.AXXEDGE.ipx;

import no.dravivio.il.snmp.OperationMappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.strategy.RowCreateAndGoStrategy;
import no.dravivio.im.common.ByteArray;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributesOperationException;

/**
 * Row create strategy for SAP table. Checks the length of the ServerType
 * attribute and builds the index part of the new row.
 *
 */
public class SAPEntryRowCreateStrategy extends RowCreateAndGoStrategy {
    private static final String ATTR_SERVTYPE = "ServerType";


    /**
     * Checks the addRow parameters.
     * @param params              addRow parameters
     * @param adapter             snmp adapter to access the device
     * @param opEntry             operation mapping entry from the meta depository
     * @throws AttributesOperationException if ServerType is not 2 octets long.
     */
    @Override
    public void init(Object[] params, SnmpAdapter adapter, OperationMappingEntry opEntry) {
        // The length check below reads ServerType from params[1], the attribute list of the addRow
        // call.
        AttributeList atts = (AttributeList)params[1];
        Attribute servType =   atts.getAttribute(ATTR_SERVTYPE);
        ByteArray servTypeVal = (ByteArray) servType.getValue();
        // Only the octet count is checked: any 2-byte value passes, and the content is never
        // examined.
        if (servTypeVal.byteValue().length != 2) {
            throw new AttributesOperationException(
                    "The length of the attribute ServerType must be 2 octets.");
        }
    }

    /**
     * Builds the index part as ".1" followed by the oid form of each index attribute.
     */
    @Override
    protected String createIndexPart(AttributeList alist, String [] indices, boolean removeIndices) {
        StringBuffer sb = new StringBuffer();
        // Every index starts with the fixed ".1", followed by the oid form of each index attribute
        // in the order of indices.
        sb.append(".1");
        for(int i = 0; i < indices.length; i++) {
            Attribute att = alist.getAttribute(indices[i]);
            // Index attributes are mandatory, so one missing attribute aborts the whole index
            // build.
            if (att == null) {
                throw new IllegalArgumentException("Attribute " + indices[i] +
                        " not found in addRow; is index and mandatory");
            }
            sb.append(toOid(att.getValue()));
            // With removeIndices set, alist is changed in place, so the caller's list loses its
            // index attributes.
            if (removeIndices) {
                alist.remove(alist.indexOf(att));
            }
        }
        return sb.toString();
    }
}
