package no.dravivio.im.AXXEDGE.ip;

import java.util.Map;

import no.dravivio.common.msg.RemoteException;
import no.dravivio.il.snmp.OperationMappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.il.snmp.strategy.RowCreateAndGoEntry;
import no.dravivio.il.snmp.strategy.RowCreateAndGoStrategy;
import no.dravivio.im.common.IPAddress;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.OperationException;

/**
 * <p>Title: IPInterfaceRowCreateStrategy.java</p>
 * <p>Description: Create and verify ip settings.</p>
 */
public class IPInterfaceRowCreateStrategy extends RowCreateAndGoStrategy{
  /**
   * These fields carry DCC state from init to setAttributes. init and switchMode put these
   * defaults back.
   */
  protected Integer slot = new Integer(0);
  protected Integer port = new Integer(0);
  protected Integer dccChannel = new Integer(0);
  protected boolean dccPPP = false;
  protected String OID_DCCMAPSLOT = "axxEdgeDcnIpOverDccMapSlot.";
  protected String OID_DCCMAPSDH = "axxEdgeDcnIpOverDccMapSdhPort.";
  protected String OID_DCCMAPDCC = "axxEdgeDcnIpOverDccMapDccChannel.";
  protected String OID_DCCMODE = "axxEdgeDcnIpOverDccMode.";
  protected String OID_CHANNELMODE = "axxEdgeDcnDccChannelModeDccChannelMode.";
  private static String OID_RSIPADENTRY = "rsIpAdEntAddr";
  private static String OID_RSIPADTABLE = "rsIpAddrTable";
  private static String ATTR_ARPSERVER = "ArpServerEnable";
  private static String ATTR_IPADDRESS = "InterfaceIpAddress";
  private static String ATTR_INTERFACENR = "InterfaceNumber";

  /**
   * This will make it possible for subclasses to turn of
   * the dcc automatic mode switching.
   * @return boolean
   */
  public boolean switchDccMode() {
    // Returning false skips the DCC lookup in init, so dccPPP stays false and no channel is cycled
    // after creation.
    return true;
  }

  /**
   * Do some validation before this object creates the object in the Agent
   * @param params an object array containing al the parameters
   * @param adapter the adapter used when doing snmp requests
   * @param opEntry the OperationMappingEntry for this operation
   * @throws OperationException if the ip address is in use or can not be verified
   */
  public void init(Object[] params, SnmpAdapter adapter, OperationMappingEntry opEntry) {
    clearDccFields();
    // params[1] must be an AttributeList holding InterfaceIpAddress and InterfaceNumber.
    AttributeList attributes = (AttributeList)params[1];
    //set Arp server enable to 2
    attributes.add(new Attribute(ATTR_ARPSERVER, new Integer(2)));

    Attribute ipAddr = attributes.getAttribute(ATTR_IPADDRESS);
    IPAddress newIp = (IPAddress)ipAddr.getValue();

    // The create is refused if any existing interface already has the same address.
    try {
      String[] colOids = {OID_RSIPADENTRY};
      SnmpTable ipAddrTable = adapter.getTable(OID_RSIPADTABLE, colOids, -1,null);
      if(ipAddrTable.getRowCount() > 0) {
        for (int i=0; i<ipAddrTable.getRowCount(); i++) {
          IPAddress existing = (IPAddress)ipAddrTable.getValueAt(i,0);
          if(newIp.equals(existing)) {
            throw new OperationException("The specified IpAddress is allready in use");
          }
        }
      }
    }
    catch(OperationException oe) {
      // The duplicate-address error is passed on unchanged. Any other failure while reading the
      // table also refuses the create, since the address cannot be checked.
      throw oe;
    }
    catch(Exception ex) {
      throw new OperationException("Add row: IPInterface failed. Unable to verify ipaddress");
    }

    if(switchDccMode()) {
      //Check if DCC interface
      Attribute intNrAttr = attributes.getAttribute(ATTR_INTERFACENR);
      Integer ifIndex = (Integer)intNrAttr.getValue();
      //DCC interfaces use the indexes 1002 to 1065
      if(ifIndex.intValue() >= 1002 && ifIndex.intValue() <= 1065) {
        // Only interfaces in the DCC range read DCC settings. For all others dccPPP stays false.
        resolveDccSettings(adapter, ifIndex);
      }
    }
  }

  /**
   * Set the attributes of the new entry, and switch the dcc channel mode
   * afterwards if the interface is a dcc interface in ppp mode.
   * @param adapter the adapter used when doing snmp requests
   * @param tableMoid the Moid of the table to create entry in
   * @param entry the entry given by the user
   * @param oidAppend the new index of the entry
   * @param varbinds Map containing all the attributes to set
   * @return Object as usual
   */
  protected Object setAttributes(SnmpAdapter adapter, MOID tableMoid, RowCreateAndGoEntry entry, String oidAppend, Map varbinds) {
    // The row is written first. The DCC channel is cycled only afterwards, and only when init
    // found the mode value 2.
    Object retval = super.setAttributes(adapter, tableMoid, entry, oidAppend, varbinds);
    if(dccPPP) {
      switchMode(adapter);
    }
    return retval;
  }

  /**
   * Get some default values from the agent.
   * This values are used to turn the interface of after the add is ok
   * @param adapter the adapter used when doing snmp requests
   * @param ifIndex the index of the interface
   */
  protected void resolveDccSettings(SnmpAdapter adapter, Integer ifIndex) {
    // The first read only tests whether a mapping exists for this ifIndex. A RemoteException or a
    // null result leaves the defaults in place, so no switch follows.
    Object test = null;
    try {
      test = adapter.getAttribute(OID_DCCMAPSLOT + ifIndex.toString(),true,null);
    }
    catch(RemoteException re) {
      //just ignore if index does not exist
    }
    if(test!=null) {
      slot = (Integer)adapter.getAttribute(OID_DCCMAPSLOT + ifIndex.toString(),null);
      port = (Integer)adapter.getAttribute(OID_DCCMAPSDH + ifIndex.toString(),null);
      dccChannel = (Integer)adapter.getAttribute(OID_DCCMAPDCC + ifIndex.toString(),null);

      // dccPPP is set only when the entry slot.port.channel reads 2. For example, slot 1, port 2,
      // channel 1 reads axxEdgeDcnIpOverDccMode.1.2.1.
      dccPPP = (((Integer)adapter.getAttribute(OID_DCCMODE + slot.toString()
                                               + "." + port.toString() + "." + dccChannel.toString(),null)).intValue() == 2);
    }
  }

  /**
   * Turn of the current dcc interface and turn it on again in
   * its current mode, then reset the stored dcc settings.
   * @param adapter the adapter used when doing snmp requests
   */
  protected void switchMode(SnmpAdapter adapter) {
    // Writing 1 and then the current mode back cycles the channel. A channel already at 1 is left
    // alone. The stored settings are reset in either case, so the next create starts from the
    // defaults.
    int mode = (Integer)adapter.getAttribute(OID_CHANNELMODE + slot.toString()
                                                 + "." + port.toString() + "." + dccChannel.toString(), null);
    if(mode != 1) {
      //turn off current interface
      adapter.setAttribute(OID_CHANNELMODE + slot.toString()
                                             + "." + port.toString() + "." +dccChannel.toString(),new Integer(1),null);
      //turn on current interface
      adapter.setAttribute(OID_CHANNELMODE + slot.toString()
                                             + "." + port.toString() + "." +dccChannel.toString(),new Integer(mode),null);
    }
    //set to default values
    clearDccFields();
  }

  private void clearDccFields() {
    slot = new Integer(0);
    port = new Integer(0);
    dccChannel = new Integer(0);
    dccPPP = false;
  }

}
