package no.dravivio.im.OMS846.ethernet;

import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.im.common.IfIndex;
import no.dravivio.mgt.AttributesOperationException;

public class HistoryControlRowCreateStrategy
    extends no.dravivio.im.AXXEDGE.ethernet.HistoryControlRowCreateStrategy {

  /**
   * Translate the IfIndex value passed from the higher level
   * into an integer that can be used for SNMP / RMON.
   *
   * @param adapter SnmpAdapter to use for lookups (if required).
   * @param ifIdx IfIndex passed to the strategy.
   * @return the new IfIndex (value has been set) for the param.
   * @throws AttributesOperationException in case of unrecoverable error
   */
  protected IfIndex calculateIfIndex( SnmpAdapter adapter, IfIndex ifIdx) {
    int ifIndex = ifIdx.getIfIndex();

    // A positive ifIndex is kept unchanged. Only zero or negative values are derived from slot and
    // port.
    if (ifIndex <= 0 && ifIdx != null) {
          // SlotPort was set
          int slotI = ifIdx.getSlot();
          int portI = ifIdx.getPort();

          // If slot or port number equals 0, we cannot proceed with the creation of the row
          if (slotI == 0 || portI == 0) {
              // Slot or port 0 means it was never set.
              throw new AttributesOperationException(
                      "Unable to add interface. Slot or port missing");
          }

          // 16 ports per slot, ports numbered from 1
          ifIndex = ((slotI - 1) * 16) + portI;
    }

    // The passed object is updated in place and returned. For example, slot 2, port 3 gives 19,
    // the inverse of the slot/port split in getDataSource.
    ifIdx.setIfIndex(ifIndex);
    return ifIdx;
  }

}
