package no.dravivio.il.snmp.strategy;

import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.MappingStrategy;
import no.dravivio.il.snmp.strategy.idx.IndexMapper;

/**
 * Mapping of an attribute to a table column: the column OID, the index mappers that turn the
 * MBean's index into the column's index, and the position of the attribute in the row index
 * (-1 when the attribute is not part of the index).
 */
public class IndexEntry extends MappingEntry {

    private String snmpOid;
    private IndexMapper[] mappers;
    private int rowIndex = -1;
    private String[] additionalOids;

    public IndexEntry(String attribute, String snmpOid, IndexMapper[] mappers, MappingStrategy strategy) {
        super(attribute, strategy);
        this.snmpOid = snmpOid;
        this.mappers = mappers;
    }

    /**
     * Copies the attribute, strategy, column OID, mappers, row index and additional OIDs.
     */
    public IndexEntry(IndexEntry entry) {
        super(entry);
        this.snmpOid = entry.snmpOid;
        this.mappers = entry.mappers;
        this.rowIndex = entry.rowIndex;
        this.additionalOids = entry.additionalOids;
    }

    public String getSnmpOid() {
        return snmpOid;
    }

    /**
     * @return the column OID followed by the additional OIDs
     */
    public String[] getSnmpOids() {
        int extra = (additionalOids == null) ? 0 : additionalOids.length;
        String[] oids = new String[1 + extra];
        oids[0] = snmpOid;
        for (int i = 0; i < extra; i++) {
            oids[i + 1] = additionalOids[i];
        }
        return oids;
    }

    public IndexMapper[] getMappers() {
        return mappers;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public void setAdditionalOids(String[] additionalOids) {
        this.additionalOids = additionalOids;
    }

    public String[] getAdditionalOids() {
        return additionalOids;
    }
}
