package no.dravivio.im.common.bulk;

import no.dravivio.mgt.MBean;

/**
 * Interface of BulkTransfer
 */

public interface BulkTransferMBean extends MBean
{
  /*
   * Property names are in the config file.
   */
  public final static String BULK_ENABLED = "bulktransfer.enabled";
  public final static String BULK_COMPRESS = "bulktransfer.compress";
  public final static String BULK_LOWER = "bulktransfer.lowerlimit";
  public final static String BULK_UPPER = "bulktransfer.upperlimit";


  /**
   * Reads the alarm log into memory.
   * @return a {@link AlarmLogTable}
   */
  AlarmLogTable bulkTrapHistory();

  /**
   * Checks if NEA bulktransfer should be enabled
   * @return true if bulktransfer is supported
   */
  boolean isEnabled();


  /**
   * Reads the XCTable into memory.
   * @return a {@link XcTable}
   */
  XcTable bulkXcData();

  /**
   * Reads the TopologyTable into memory.
   * @return a {@link TopologyTable}
   */
  TopologyTable bulkTopology() throws Exception;

  /**
   * Reads PM data for a slot and interval into memory.
   * @return a {@link PmG826Table}
   */
  PmG826Table bulkPmData(int slot, int interval);

  void clearCache();
}
