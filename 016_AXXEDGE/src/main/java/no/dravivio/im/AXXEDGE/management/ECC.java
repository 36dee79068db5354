/*
 * Variant of the SDH DCC object for the ECC channel, which reports a fixed port and writes Mode
 * and IpEncapsulation straight to the device.
 */
package no.dravivio.im.AXXEDGE.management;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.MBeanInfo;

/**
 * Implementation of logic for ECC management.
 */

public class ECC extends no.dravivio.im.AXXEDGE.sdh.DCC {

    @Override
    public void onCreate() {
        // do nothing
    }

    public ECC(MBeanInfo info) {
        super(info);
    }

    public String getPort() {
        return "33/34";
    }

    @Override
    public void setMode(AxxEnum val) {
        // newMode is set before checkDCCUsage runs and cleared again if the check throws, so a
        // rejected mode is not left behind.
        newMode = val;
        try {
            checkDCCUsage(val);
        } catch (RuntimeException e) {
            newMode = null;
            throw e;
        }
        getProtection();
        defaultSetObject("Mode", val.getValue());
    }

    @Override
    public void setIpEncapsulation(AxxEnum val) {
        defaultSetObject("IpEncapsulation", val.getValue());
    }

    @Override
    public Integer getIfIndex() {
        return (Integer)defaultGetObject("IfIndex");
    }

}
