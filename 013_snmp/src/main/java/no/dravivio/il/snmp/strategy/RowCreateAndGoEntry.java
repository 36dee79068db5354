package no.dravivio.il.snmp.strategy;

import java.util.Map;

import no.dravivio.il.snmp.OperationMappingEntry;

/**
 * Mapping of a row-create operation: the RowStatus column, the value that creates a row
 * (4, createAndGo) and whether the index columns are sent along as values. Hidden attributes
 * are fixed values added to every create that does not give them.
 */
public class RowCreateAndGoEntry extends OperationMappingEntry {

    private String rowStatusOid;
    private Object createValue;
    private boolean sendIndices;
    private Map hiddenAttributes;

    public RowCreateAndGoEntry(RowCreateAndGoStrategy strategy, String rowStatusOid, Object createValue,
                               boolean sendIndices) {
        super(strategy);
        this.rowStatusOid = rowStatusOid;
        this.createValue = createValue;
        this.sendIndices = sendIndices;
    }

    public String getRowStatusOid() {
        return rowStatusOid;
    }

    public Object getRowStatusCreateValue() {
        return createValue;
    }

    public boolean isSendingIndices() {
        return sendIndices;
    }

    /**
     * @return the hidden attributes: each value is a Map with "name" and "value", or null
     */
    public Map getHiddenAttributes() {
        return hiddenAttributes;
    }

    public void setHiddenAttributes(Map hiddenAttributes) {
        this.hiddenAttributes = hiddenAttributes;
    }
}
