/*
 * Supplies the trap history for AXXEDGE_2_0 from two alarm log tables. The parallel arrays below
 * are indexed by table: 0 for the axxEdge table and 1 for the axx10 table. The single-value
 * getters expose only index 0. get() builds one chained iterator. When bulk transfer yields data,
 * the chain holds two bulk iterators over the pre-fetched rows and no SNMP table walk is done.
 * Otherwise it holds one SNMP-walking TrapIterator per table.
 */
package no.dravivio.im.AXXEDGE.trap;

import no.dravivio.common.ChainedAxxIterator;
import no.dravivio.il.snmp.BaseTrapHistory;
import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.im.IMLookup;
import no.dravivio.im.common.bulk.AlarmLogTable;
import no.dravivio.im.common.bulk.BulkTransferMBean;
import no.dravivio.mgt.MOID;

public class AxxEdge_2_0_TrapHistory extends BaseTrapHistory {
  /**
   * Entry i of tableOIDName, alarmTypeOid, enterpriseOid, columnOrder and trapOids all describe
   * the same table, so all five arrays must keep the same length and order.
   */
  private final String[] tableOIDName = {
    "axxEdgeAlarmLogTable",
    "axx10AlarmStatAlarmLogTable"
  };

  private final String[] alarmTypeOid = {
    "axxEdgeAlarmLogAlarmType",
    "axx10AlarmStatAlarmLogAlarmType"
  };

  /**
   * Enterprise OID stamped on traps rebuilt from table i; paired by index with tableOIDName.
   */
  private String[] enterpriseOid = {
      "1.3.6.1.4.1.7546.1.4.1.2.11.1",
      "1.3.6.1.4.1.7546.1.6.1.9.1"
    };

  /**
   * Table columns in the order they are added to the SnmpTable. Each row has exactly one more
   * entry than the matching trapOids row: the trailing alarm-type column (10 vs 9, and 12 vs 11
   * with RemModuleType after it).
   */
  private final String[][] columnOrder = {
    {
      "axxEdgeAlarmLogTrapNumber",
      "axxEdgeAlarmLogMoClass",
      "axxEdgeAlarmLogSlotNumber",
      "axxEdgeAlarmLogPortNumber",
      "axxEdgeAlarmLogCBKLM",
      "axxEdgeAlarmLogAlarmId",
      "axxEdgeAlarmLogSeverity",
      "axxEdgeAlarmLogDescription",
      "axxEdgeAlarmLogTimeStamp",
      "axxEdgeAlarmLogAlarmType",
    },
    {
      "axx10AlarmStatAlarmLogTrapNumber",
      "axx10AlarmStatAlarmLogMoClass",
      "axx10AlarmStatAlarmLogAxxEdgeSlotNumber",
      "axx10AlarmStatAlarmLogAxxEdgePortNumber",
      "axx10AlarmStatAlarmLogPortNumber",
      "axx10AlarmStatAlarmLogCBKLM",
      "axx10AlarmStatAlarmLogAlarmId",
      "axx10AlarmStatAlarmLogSeverity",
      "axx10AlarmStatAlarmLogDescription",
      "axx10AlarmStatAlarmLogTimeStamp",
      "axx10AlarmStatAlarmLogAlarmType",
      "axx10AlarmStatAlarmLogRemModuleType",
    }
  };

  /**
   * Trap variable names, one per column of the matching columnOrder row, minus the alarm-type
   * column.
   */
  private final String[][] trapOids = {
    {
      "axxEdgeTrapAlarmTrapNumber",
      "axxEdgeTrapAlarmMoClass",
      "axxEdgeTrapAlarmSlotNumber",
      "axxEdgeTrapAlarmPortNumber",
      "axxEdgeTrapAlarmCBKLM",
      "axxEdgeTrapAlarmAlarmId",
      "axxEdgeTrapAlarmSeverity",
      "axxEdgeTrapAlarmDescription",
      "axxEdgeTrapAlarmTimeStamp",
    },
    {
      "axx10TrapAlarmTrapNumber",
      "axx10TrapAlarmMoClass",
      "axx10TrapAlarmAxxEdgeSlotNumber",
      "axx10TrapAlarmAxxEdgePortNumber",
      "axx10TrapAlarmPortNumber",
      "axx10TrapAlarmCBKLM",
      "axx10TrapAlarmAlarmId",
      "axx10TrapAlarmSeverity",
      "axx10TrapAlarmDescription",
      "axx10TrapAlarmTimeStamp",
      "axx10TrapAlarmRemModuleType"
     }
  };

  private final String eqId = "AXXEDGE_2_0";

  public String getEqId() {
    return eqId;
  }

  /**
   * This and the next three getters return only table 0's entries; table 1 is reached only through
   * get().
   */
  public String getAlarmTypeOID() {
    return alarmTypeOid[0];
  }

  public String getTableOIDName() {
    return tableOIDName[0];
  }

  public String[] getColumnOrder() {
    return columnOrder[0];
  }

  public String[] getTrapOids() {
    return trapOids[0];
  }

  /**
   * returns an iterator wrapper. Starts with the bulkTrapHistory from the
   * bulk transfer and then continues with the "standard" trapHistory
   */
  public Object get(MOID moid, String attribute, MappingEntry entry, boolean supressError, SnmpAdapter adapter) {
    // Iterators are consumed in the order they are added, so bulk data, when present, comes before
    // any SNMP-walked table.
    ChainedAxxIterator chain = new ChainedAxxIterator();

    // add bulk trap history to the iteration
    int start = 0;
    // Null when there is no bulk bean or bulk transfer is disabled (see bulkGetAlarmLog).
    AlarmLogTable bulkTransfer = bulkGetAlarmLog(moid);
    if (bulkTransfer != null) {
      // Bulk rows keyed "AXXEDGE" are paired with index 0's enterprise and trap OIDs, and "AXX10"
      // rows with index 1's.
      chain.add(new BulkTrapIterator(this,
                                     adapter.getIp(),
                                     bulkTransfer.getTableData("AXXEDGE"),
                                     enterpriseOid[0],
                                     trapOids[0],
                                     moid.getResourceId()));
      chain.add(new BulkTrapIterator(this,
                                     adapter.getIp(),
                                     bulkTransfer.getTableData("AXX10"),
                                     enterpriseOid[1],
                                     trapOids[1],
                                     moid.getResourceId()));
      // 2 equals tableOIDName.length, so the loop below adds nothing. A table added at index 2 or
      // later would still be walked over SNMP even with bulk data.
      start = 2;
    }
    // add the standard trap history to the iteration
    for (int i = start; i < tableOIDName.length; i++) {
      // Each table gets its own empty SnmpTable. Its columns are added in columnOrder sequence so
      // that fetched values line up with the column names.
      SnmpTable currentAlarms = new SnmpTable();

      String[] cols = columnOrder[i];
      for (int j = 0; j < cols.length; j++) {
        currentAlarms.addColumn(cols[j]);
      }
      chain.add(new TrapIterator(this,
                                 adapter,
                                 currentAlarms,
                                 alarmTypeOid[i],
                                 tableOIDName[i],
                                 enterpriseOid[i],
                                 columnOrder[i],
                                 trapOids[i],
                                 moid.getResourceId()));
    }
    // The chain always holds two iterators: either the two bulk ones or the two table walkers.
    return chain;

  }

  /**
   * performs a bulk retrieval of the trap history.
   *
   * @return A table containing the trap history, or
   *         <code>null</code> if bulkTransfer is disabled.
   */

  private AlarmLogTable bulkGetAlarmLog(MOID moid) {
    // check if bulk transfer is enabled
    BulkTransferMBean bulkBean = (BulkTransferMBean) IMLookup.getBulkTransfer(
        moid);
    // Both a missing bean and a disabled bean return null, which makes get() fall back to walking
    // both tables.
    if (bulkBean != null && bulkBean.isEnabled()) {
      return bulkBean.bulkTrapHistory();
    }
    else {
      return null;
    }
  }
}
