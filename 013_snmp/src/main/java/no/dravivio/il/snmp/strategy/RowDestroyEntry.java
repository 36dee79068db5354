package no.dravivio.il.snmp.strategy;

import no.dravivio.il.snmp.OperationMappingEntry;

/**
 * Mapping of a row-destroy operation: the RowStatus column and the value that destroys a row
 * (6, destroy).
 */
public class RowDestroyEntry extends OperationMappingEntry {

    private String rowStatusOid;
    private Object destroyValue;

    public RowDestroyEntry(RowDestroyStrategy strategy, String rowStatusOid, Object destroyValue) {
        super(strategy);
        this.rowStatusOid = rowStatusOid;
        this.destroyValue = destroyValue;
    }

    public String getRowStatusOid() {
        return rowStatusOid;
    }

    public Object getRowStatusDestroyValue() {
        return destroyValue;
    }
}
