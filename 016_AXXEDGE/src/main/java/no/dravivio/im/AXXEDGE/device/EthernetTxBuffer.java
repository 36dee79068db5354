/*
 * Reads and writes four Ethernet transmit buffer slot settings directly over SNMP. Each public
 * accessor delegates to getSlot or setSlot, which require the bean's resource to be an
 * SnmpResource and use its adapter in the RawContext context. The OID is a per-equipment-type base
 * from getBaseOid followed by the slot number.
 */
package no.dravivio.im.AXXEDGE.device;

import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpResource;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.ManagedResource;

public class EthernetTxBuffer extends DefaultDynamicMBean {

  public EthernetTxBuffer(MBeanInfo info) {
    super(info);
  }

  public AxxEnum getSlot1() {
    return getSlot(1);
  }

  public AxxEnum getSlot2() {
    return getSlot(2);
  }

  public AxxEnum getSlot3() {
    return getSlot(3);
  }

  public AxxEnum getSlot4() {
    return getSlot(4);
  }

  public void setSlot1(final AxxEnum value) {
    setSlot(1, value);
  }

  public void setSlot2(final AxxEnum value) {
    setSlot(2, value);
  }

  public void setSlot3(final AxxEnum value) {
    setSlot(3, value);
  }

  public void setSlot4(final AxxEnum value) {
    setSlot(4, value);
  }

  private AxxEnum getSlot(final int slotNumber) {
    final MBeanContext ctx = getContext();
    final ManagedResource res = ctx.getResource();
    if (!(res instanceof SnmpResource))
      throw new EnvironmentException("This mbean can only be used with SnmpResource");
    final SnmpResource snmpRes = (SnmpResource) res;
    final SnmpAdapter adapter = snmpRes.getAdapter();
    // Each base OID ends with a dot, so slot 3 on AXXEDGE_2_2 becomes
    // 1.3.6.1.4.1.7546.1.4.1.2.6.1.7.1.2.3.
    final String oid = getBaseOid(res.getEquipmentType()) + slotNumber;

    AxxEnum result;
    try {
      final Integer val = (Integer) adapter.getAttribute(oid, "RawContext");
      result = new AxxEnum(val.intValue(), "EthernetTxBuffer", super.getContainerId());
    }
    catch (RemoteException re) {
      // When the SNMP read throws RemoteException, the getter returns value 2 of the
      // RegularEthernetTxBuffer enum type instead of failing.
      result = new AxxEnum(2, "RegularEthernetTxBuffer", super.getContainerId());
    }

    return result;
  }

  private void setSlot(final int slotNumber, final AxxEnum value) {
    final MBeanContext ctx = getContext();
    final ManagedResource res = ctx.getResource();
    if (!(res instanceof SnmpResource))
      throw new EnvironmentException("This mbean can only be used with SnmpResource");
    final SnmpResource snmpRes = (SnmpResource) res;
    final SnmpAdapter adapter = snmpRes.getAdapter();
    final String oid = getBaseOid(res.getEquipmentType()) + slotNumber;
    // Unlike getSlot, this catches nothing, so any exception from the adapter reaches the caller.
    adapter.setAttribute(oid, value.getValue(), "RawContext");
  }

  private static final String oid_860_1_1 = "1.3.6.1.4.1.7546.1.8.1.2.6.1.7.1.2."; // ethernettxbuffer
  private static final String oid_860_1_3 = "1.3.6.1.4.1.7546.1.8.1.2.6.1.9.1.2.";
  private static final String oid_870_2_2 = "1.3.6.1.4.1.7546.1.4.1.2.6.1.7.1.2.";
  private static final String oid_870_2_4 = "1.3.6.1.4.1.7546.1.4.1.2.6.1.9.1.2.";

  /**
   * Calling equals on each literal means a null eqType falls through to the final else and throws
   * EnvironmentException, not NullPointerException.
   */
  public static String getBaseOid(String eqType) {
    final String baseOid;
    if ("AXXCONNECT_1_1".equals(eqType))
      baseOid = oid_860_1_1;
    else if ("AXXCONNECT_1_3".equals(eqType))
      baseOid = oid_860_1_3;
    else if ("AXXEDGE_2_2".equals(eqType))
      baseOid = oid_870_2_2;
    else if ("AXXEDGE_2_4".equals(eqType))
      baseOid = oid_870_2_4;
    else
      throw new EnvironmentException("This mbean can not be used with this eq type ("+eqType+")");
    return baseOid;
  }

}
