package no.dravivio.im.AXXEDGE.es;

import java.util.Map;

import no.dravivio.il.snmp.OperationMappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpBeanMapping;
import no.dravivio.il.snmp.strategy.RowCreateAndGoEntry;
import no.dravivio.im.AXXEDGE.SendAVCAddRowStrategy;
import no.dravivio.mgt.AttributeList;

public class ReadIndexScalarAddRowStrategy extends SendAVCAddRowStrategy {
    /**
     * Wraps the entry created by the superclass in an entry that also
     * carries the name of the scalar holding the next index.
     * @param fields OperationMapping field definitions
     * @return OperationMappingEntry - a ReadIndexScalarAddRowEntry
     */
    public OperationMappingEntry createEntry(SnmpBeanMapping beanMapping, String operation, Map fields) {

        RowCreateAndGoEntry entry = (RowCreateAndGoEntry)super.createEntry(beanMapping, operation, fields);
        // The fields must hold a "nextIndexOID" map with a "value" entry; otherwise the lookup
        // below fails.
        Map fieldMap = (Map)fields.get("nextIndexOID");

        //need to know what attribute is storing the next index 
        String idx_scalar = (String) fieldMap.get("value");

        ReadIndexScalarAddRowEntry myEntry = 
            new ReadIndexScalarAddRowEntry(this, 
                                           entry.getRowStatusOid(),
                                           entry.getRowStatusCreateValue(), 
                                           entry.isSendingIndices(),
                                           idx_scalar);
        
        // The constructor takes only the row-status settings, so the operation name and hidden
        // attributes are copied separately.
        myEntry.setOperationName(entry.getOperationName());
        myEntry.setHiddenAttributes(entry.getHiddenAttributes());
        return myEntry;
    }

    /**
     * Overwrite super.init so the Index attribute is
     * retrieved from the value in a given Scalar attribute
     * on the request rather than resolving from the MOID.
     */
    public void init(Object[] params, SnmpAdapter adapter, OperationMappingEntry opEntry) {
        super.init(params, adapter,opEntry);

        if (opEntry instanceof ReadIndexScalarAddRowEntry) {
            ReadIndexScalarAddRowEntry entry = (ReadIndexScalarAddRowEntry)opEntry;

            //add the index as we didn't have it in MOID 
            //but need it in attributes
            AttributeList attributes = (AttributeList)params[1];
            Integer next_idx = resolveIndex(adapter, entry.getScalar());             
            attributes.add("Index", next_idx);
        } else {
            // Any other entry gets no Index; the request goes on without it.
            log.error("Entry was not ReadIndexScalarAddRowEntry, "+opEntry.getOperationName()); 
        }
    }
    
    /**
     * Read the next index from the given scalar on the device
     */ 
    protected Integer resolveIndex(SnmpAdapter adapter, String scalarName) 
    { 
        try {
            // If the read throws, the error is passed on. If it returns null, null is added as
            // Index.
            return (Integer)adapter.getAttribute(scalarName, null);
        } catch (Exception e) {
            log.error("ReadIndexScalarAddRowStrategy.resolveIndex", e);
            throw new RuntimeException("Could not read next index from " + scalarName, e);
        }
    }
}
