/*
 * Management interface for the IP level of the device: each getter and setter pair names one
 * attribute, and getters that return AttRef or TableRef expose child objects and tables. Several
 * limits come in pairs: one for the value now in effect and one ending in AfterReset, which is
 * stored now but takes effect only after a restart.
 */
package no.dravivio.im.AXXEDGE.ip;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.Mo;
import no.dravivio.mgt.TableRef;

/**
 * <p>Title: IPMBean.java</p>
 * <p>Description: Creates all attributes except those read by specific Mo's</p>
 */
public interface IPMBean extends Mo{

  /**
   * Switches that are either on or off use AxxEnum values, not booleans.
   */
  AxxEnum getFftIpForwardingEnable();

    void setFftIpForwardingEnable(AxxEnum val);
    
    /**
        get the forwarding entries in use
    */
    Integer getIpForwardingMaxEntries();

    /**
     * The pending value, which the device applies after a reset. The getter above returns the
     * value in use now.
     */
    Integer getIpForwardingMaxEntriesAfterReset();

    void setIpForwardingMaxEntriesAfterReset(Integer val);

    Integer getIpSystemMaxEntries();

    Integer getIpSystemMaxEntriesAfterReset();

    void setIpSystemMaxEntriesAfterReset(Integer val);

    Integer getIpFftMaxEntries();

    Integer getIpFftMaxEntriesAfterReset();

    void setIpFftMaxEntriesAfterReset(Integer val);

    /**
     * The upper and lower limits can be written directly, while the FFT entry count changes only
     * through its after-reset value.
     */
    Integer getIpFftUpperLimit();

    void setIpFftUpperLimit(Integer val);

    Integer getIpFftLowerLimit();

    void setIpFftLowerLimit(Integer val);

    Integer getArpTimeOut();

    void setArpTimeOut(Integer val);

    AxxEnum getArpProxyEnable();

    void setArpProxyEnable(AxxEnum val);

    /**
        get the Arp entries in use
    */
    Integer getArpForwardingMaxEntries();

    Integer getArpForwardingMaxEntriesAfterReset();

    void setArpForwardingMaxEntriesAfterReset(Integer val);

    AxxEnum getIcmpErrorMsgEnable();

    void setIcmpErrorMsgEnable(AxxEnum val);

    AttRef getIpStatistics();

    AttRef getIcmpStatistics();

    AttRef getSnmpStatistics();

    /**
     * TableRef return types mark children that are tables of rows. The AttRef getters mark single
     * child objects.
     */
    TableRef getIpRoute();

    TableRef getArpEntry();

    AttRef getUdp();

    AttRef getTcp();

    TableRef getIpInterface();

    AttRef getRip();

    AttRef getOspf();

    AttRef getRedundancy();

    AttRef getDhcp();

    AttRef getIpm();

    AttRef getQos();
}
