package no.dravivio.im.AXXEDGE.device;

import no.dravivio.common.ByteUtil;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;

/**
 * Representing Alarm Reporting filter bits (AIS and RAI) for aux.
 */
public class AlarmReportingAux extends DefaultDynamicMBean {

    // Attributename for AlarmReporting
    private static final String ATTR_ALARMREPORTING = "AlarmReporting";

    // alarmFilterEnum
    private static final String ENUM_ALARMFILTER = "AlarmFilter";
    private static final String ENUM_NA = "NAEnum";

    /**
     * Filterbit for Alarm Indication Signal alarms
     */
    private static final int AIS_BIT = 0;

    /**
     * Filterbit for Remote Alarm Indication alarms
     */
    private static final int RAI_BIT = 1;

    /**
     * The byte last read. Setters read it again first, so the other filter bit is kept.
     */
    private byte filterByte;
    
    /**
     * Constructor
     * @param info
     */
    public AlarmReportingAux(MBeanInfo info) {
        super(info);
    }

    /**
     * Get the AIS-alarmfilter
     */
    public AxxEnum getAisAlarms() {
        return getFilterValue(AIS_BIT);
    }

    /**
     * Set the AIS-alarmfilter.
     * @param val AxxEnum
     */
    public void setAisAlarms(AxxEnum val) {
        // A null value is ignored and nothing is written.
        if(val != null)
            setFilterValue(AIS_BIT, val.value());
    }

    /**
     * Get the RAI-alarmfilter
     */
    public AxxEnum getRaiAlarms() {
        return getFilterValue(RAI_BIT);
    }

    /**
     * Set the RAI-alarmfilter.
     * @param val AxxEnum
     */
    public void setRaiAlarms(AxxEnum val) {
        if(val != null)
            setFilterValue(RAI_BIT, val.value());
    }

    /**
     * Get bit-value and mapping for spesified bit.
     * @param bit int
     * @return AxxEnum
     */
    private AxxEnum getFilterValue(int bit) {
        String str = (String) resource.getAttribute(moid, ATTR_ALARMREPORTING);
        if(str != null) {
            // Only the first byte of the attribute string holds the filter bits.
            filterByte = str.getBytes()[0];
            return new AxxEnum(ByteUtil.bitValue(filterByte, bit),
                               ENUM_ALARMFILTER, getContainerId());
        }
        // If the device returns no value, the filter is reported as NA.
        return new AxxEnum(ENUM_NA, getContainerId());
    }

    /**
     * Set bitvalue and write to device.
     *
     * @param bit int
     * @param value int
     */
    private void setFilterValue(int bit, int value) {
        getFilterValue(bit);
        filterByte = ByteUtil.setBit(filterByte, bit, value);
        byte[] bytes = new byte[1];
        bytes[0] = filterByte;
        // The whole byte is written back as a one-character string, so both the AIS and RAI bits
        // are sent.
        resource.setAttribute(moid, ATTR_ALARMREPORTING, new String(bytes));
    }

}
