package no.dravivio.im.AXXEDGE.ip;

import no.dravivio.il.snmp.OperationMappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.strategy.RowCreateAndGoStrategy;
import no.dravivio.im.common.IPAddress;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributeOperationException;

/**
 * <p>Title: DHCPAddressRangeRowCreateStrategy.java</p>
 * <p>Description: Create a new DHCP address range.</p>
 */
public class DHCPAddressRangeRowCreateStrategy extends RowCreateAndGoStrategy{
  /**
   * Do some validation before this object creates the object in the Agent
   * @param params an object array containing al the parameters
   * @param adapter the adapter used when doing snmp requests
   * @param opEntry the OperationMappingEntry for this operation
   * @throws AttributeOperationException if any of the parameter validations fails
   */
  public void init(Object[] params, SnmpAdapter adapter, OperationMappingEntry opEntry) {
    // params[1] must be the AttributeList holding InterfaceIpAddress.
    AttributeList attributes = (AttributeList)params[1];
    Attribute ipAddr = attributes.getAttribute("InterfaceIpAddress");
    IPAddress newIp = (IPAddress)ipAddr.getValue();

    if(newIp.equals("0.0.0.0")) {
      throw new AttributeOperationException("InterfaceIpAddress",
                                            "The attribute InterfaceIpAddress can not be 0.0.0.0");
    }
  }

}
