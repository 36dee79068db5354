/*
 * Row create-and-go entry that also carries the name of a scalar, set at construction and read
 * back through getScalar.
 */
package no.dravivio.im.AXXEDGE.es;

import no.dravivio.il.snmp.strategy.RowCreateAndGoEntry;
import no.dravivio.il.snmp.strategy.RowCreateAndGoStrategy;

public class ReadIndexScalarAddRowEntry extends RowCreateAndGoEntry {
    /**
     * ReadIndexScalarAddRowStrategy reads this scalar from the device to get the next row index.
     */
    private String scalarName = null;
    
    public ReadIndexScalarAddRowEntry(RowCreateAndGoStrategy strategy, 
                                      String rowStatusOid,
                                      Object createVal,
                                      boolean sendIndices,
                                      String scalar) {
        super(strategy, rowStatusOid, createVal, sendIndices);
        this.scalarName = scalar;
    }

    public String getScalar() {
        return scalarName;
    }
}
