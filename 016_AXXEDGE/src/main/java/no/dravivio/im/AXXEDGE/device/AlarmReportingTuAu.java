/*
 * Exposes the AIS filter bit of a TU or AU object. The attribute name is "AlarmReporting" plus the
 * label of the class picked by getMoClass from the object id. The getter reads a string, takes its
 * first byte and reports one bit. The setter re-reads the value, changes that bit and writes one
 * byte back, so the other bits are kept.
 */
package no.dravivio.im.AXXEDGE.device;

import no.dravivio.common.ByteUtil;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;

/**
 * Representing Alarm Reporting AIS filter bit for TU/AU.
 */
public class AlarmReportingTuAu extends DefaultDynamicMBean {

    // alarmFilterEnum
    private static final String ENUM_MOCLASS = "no.dravivio.im.AXXEDGE.device.AlarmConfig:MoClass";
    private static final String ENUM_ALARMFILTER = "AlarmFilter";
    private static final String ENUM_NA = "NAEnum";

    /**
     * Filterbit for Alarm Indication Signal alarms
     */
    private static final int AIS_BIT = 0;

    /**
     * Holds the last byte read. setAisAlarms reads it again first, so the other bits are kept.
     */
    private byte filterByte;

    /**
     * Built once by getAttributeString and reused, so it assumes the moid's class does not change.
     */
    private String attributeString = null;

    /**
     * Constructor
     * @param info
     */
    public AlarmReportingTuAu(MBeanInfo info) {
        super(info);
    }

    /**
     * Get the AIS-alarmfilter
     */
    public AxxEnum getAisAlarms() {
        String str = (String) resource.getAttribute(moid, getAttributeString());
        // With no value from the device the filter is reported as NA instead of a bit value.
        if(str != null) {
            filterByte = str.getBytes()[0];
            return new AxxEnum(ByteUtil.bitValue(filterByte, AIS_BIT),
                               ENUM_ALARMFILTER, getContainerId());
        }
        return new AxxEnum(ENUM_NA, getContainerId());
    }

    /**
     * Set the AIS-alarmfilter.
     * @param val AxxEnum
     */
    public void setAisAlarms(AxxEnum val) {
        if(val != null) {
                // Called for its side effect of refreshing filterByte from the device; if the read
                // gives null, the byte from the last read, or 0 at first, is modified instead.
                getAisAlarms();
                filterByte = ByteUtil.setBit(filterByte, AIS_BIT, val.value());
                byte[] bytes = new byte[1];
                bytes[0] = filterByte;
                // The byte goes back as a one-character String, mirroring how the getter decodes
                // the first byte of the string it reads.
                resource.setAttribute(moid, getAttributeString(), new String(bytes));
        }
    }

    private String getAttributeString() {
        if(attributeString == null) {
            attributeString = "AlarmReporting" + this.getMoClass().getLabel();
        }
        return attributeString;
    }

    public AxxEnum getMoClass() {
        int mClass = 0;
        // "au44c" must be tested before "au4" because it contains "au4"; an id with "au44c" gets
        // class 11, not 3. An id matching none of the tests gets class 0.
        if (moid.getObjectId().toString().toLowerCase().indexOf("au44c") != -1) {
            mClass = 11;
        } else if (moid.getObjectId().toString().toLowerCase().indexOf("au4") != -1) {
            mClass = 3;
        } else if (moid.getObjectId().toString().toLowerCase().indexOf("tu3") != -1) {
            mClass = 4;
        } else if (moid.getObjectId().toString().toLowerCase().indexOf("tu12") != -1) {
            mClass = 5;
        }

        return new AxxEnum(mClass, ENUM_MOCLASS, getContainerId());
    }

}
