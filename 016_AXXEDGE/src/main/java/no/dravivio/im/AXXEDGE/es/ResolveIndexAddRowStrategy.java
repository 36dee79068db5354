package no.dravivio.im.AXXEDGE.es;

import no.dravivio.il.snmp.OperationMappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.im.AXXEDGE.SendAVCAddRowStrategy;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;

public abstract class ResolveIndexAddRowStrategy extends SendAVCAddRowStrategy {

    public void init(Object[] params, SnmpAdapter adapter, OperationMappingEntry opEntry) {
        super.init(params, adapter,opEntry);
        MOID tblMoid = (MOID)params[0];

        // Rows are listed under the table MOID's index, so numbering restarts for each prefix.
        String startIdx = MOIDUtil.getIndexPart(tblMoid);
        //add the index as we didnt have it in MOID 
        //but need it in attributes
        AttributeList attributes = (AttributeList)params[1];
        Integer next_idx = resolveNextFilterIndex(adapter,
                                                  getTableOid(),
                                                  startIdx);
        attributes.add("Index", next_idx);
    }

    protected abstract String getTableOid();

    /** Find next available index value, starting from 1 and up.
     *  Counts up until the first gap in the index table, so it
     *  assumes the table rows come sorted by index.
     */
    protected Integer resolveNextFilterIndex(SnmpAdapter adapter, String tableName, String startIdx) 
    {
        int index = 1;
        boolean found = false; //true means we found the next one we can use
        try {
            SnmpTable indexTable = adapter.getIndexTable(tableName, startIdx, null);
            // Last index parts 1,2,4 give 3; parts 1,2,3 give 4; an empty table gives 1. Unsorted
            // rows can yield an index already in use.
            for (int i=0, len=indexTable.getRowCount(); found==false && i < len; i++) {
                String idxStr = (String)indexTable.getValueAt(i, 0);
                // we only care about the last oid part of the queried table index
                idxStr = idxStr.substring(idxStr.lastIndexOf(".")+1);
                // A non-numeric last part throws and ends the scan.
                int check = Integer.parseInt(idxStr);
                if (index == check) {
                    index++;
                } else {
                    found = true;
                }
            }
        } catch (Exception ex) {
            // On any failure the index reached so far is returned, which is 1 if nothing was read.
            log.error("ResolveIndexAddRowStrategy.resolveNextFilterIndex:"+tableName, ex);
        }

        return new Integer(index);
    }
}
