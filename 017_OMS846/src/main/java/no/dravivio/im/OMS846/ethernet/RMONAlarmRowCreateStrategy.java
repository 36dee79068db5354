/*
 * Supplies the OMS846 SNMP column names that the base alarm row-create logic uses to look up port
 * ifIndexes. Each name ends in a dot so that an index can be appended.
 */
package no.dravivio.im.OMS846.ethernet;

public class RMONAlarmRowCreateStrategy
    extends no.dravivio.im.AXXEDGE.ethernet.RMONAlarmRowCreateStrategy {

  // Snmp Oid's
  protected String getWanPortIfIndexOid() {
    return "oms846WanPortIfIndex.";
  }

  protected String getLanPortIfIndexOid() {
    return "oms846EthPortIfIndex.";
  }

  protected String getWanXPortIfIndexOid() {
    return "oms846WanXPortIfIndex.";
  }

  protected String getLanXPortIfIndexOid() {
    return "oms846EthLanXPortIfIndex.";
  }


}
