package no.dravivio.im.AXXEDGE.ip;

import no.dravivio.il.snmp.OperationMappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.strategy.RowDestroyStrategy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;

/**
 * <p>Title: IPInterfaceRowDestroyStrategy</p>
 * <p>Description: Class used to perform action on rows deletion.</p>
 */
public class IPInterfaceRowDestroyStrategy extends RowDestroyStrategy {
  private static final int FIRST_DCC_INDEX = 1002;
  private static final int LAST_DCC_INDEX = 1065;
  private static final int MODE_IPOVERDCC = 2;
  private static final int ENCAP_PPP32 = 2;
  private static final int ENCAP_PPP16 = 3;
  private static final Integer MODE_NOTUSED = new Integer(1);
  private static final String IPINTERFACE_INDEX = "rsIpAdEntIfIndex.";

  protected String DCC_MODE = "axxEdgeDcnDccChannelModeDccChannelMode.";
  protected String DCC_ENCAPSULATION = "axxEdgeDcnIpOverDccMode.";

  private boolean DO_DCC_SWITCH = false;

  /**
   * Method called for row entry deletion
   * @param params The params used, the first one is the MOID of the ip interface
   * @param adapter The adapter used by user
   * @param opEntry The Operation mapping entry information about this operation
   * @return Object the result of the row deletion
   */
  public Object invoke(Object[] params, SnmpAdapter adapter, OperationMappingEntry opEntry) {
    MOID ipInterface = (MOID)params[0];
    String indexPart = MOIDUtil.getIndexPart(ipInterface);

    // The interface index is read before super.invoke removes the row. A null result skips the DCC
    // handling.
    Integer ifIdx = (Integer)adapter.getAttribute(IPINTERFACE_INDEX + indexPart,true,null);

    Object retval = super.invoke(params, adapter, opEntry);

    //if the interface is a dcc interface with ppp encapsulation, set the dcc channel to not used
    if(DO_DCC_SWITCH && ifIdx != null && ifIdx.intValue() >= FIRST_DCC_INDEX && ifIdx.intValue() <= LAST_DCC_INDEX) {
      String dccIndex = calculateDccIndex(ifIdx.intValue());

      // The channel is set to 1 only when its mode is 2 and its encapsulation is 2 or 3. A null
      // read at either step leaves it unchanged.
      Integer mode = (Integer)adapter.getAttribute(DCC_MODE + dccIndex ,true,null);
      if(mode != null && mode.intValue() == MODE_IPOVERDCC) {
        Integer encap = (Integer)adapter.getAttribute(DCC_ENCAPSULATION + dccIndex ,true,null);
        if(encap != null && (encap.intValue() == ENCAP_PPP16 || encap.intValue() == ENCAP_PPP32)) {
          adapter.setAttribute(DCC_MODE + dccIndex, MODE_NOTUSED, null);
        }
      }
    }
    return retval;
  }

/**
 * Calulate the dcc table index from a interface index.
 * @param ifIndex int
 * @return String
 */
  protected String calculateDccIndex(int ifIndex) {
    //use ifIndex to compute dcc index
    ifIndex -= FIRST_DCC_INDEX;
    // The offset from 1002 is split into 16 per slot and 2 per port, with the channel alternating
    // 1 and 2. For example, 1002 gives 1.1.1, 1005 gives 1.2.2, 1018 gives 2.1.1, and 1065 gives
    // 4.8.2.
    int slot = (ifIndex/16)+1;
    int port = (ifIndex-(16*(slot-1)))/2+1;
    int chan = (ifIndex%2==0)?1:2;

    return slot + "." + port + "." + chan;
  }
}
