package no.dravivio.im.AXXEDGE.device;

import no.dravivio.common.ByteUtil;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;

/**
 * Representing Alarm Reporting filter bits (AIS and RAI) for E1/E3 ports.
 */
public class AlarmReportingE1 extends DefaultDynamicMBean {

    // alarmFilterEnum
    private static final String ENUM_MOCLASS = "no.dravivio.im.AXXEDGE.device.AlarmConfig:MoClass";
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
     * Holds the last byte read. Setters read it again first, so the other filter bit is kept.
     */
    private byte filterByte;

    private String attributeString = null;
    private Integer slot = null;
    private Integer port = null;
    
    /**
     * Constructor
     * @param info
     */
    public AlarmReportingE1(MBeanInfo info) {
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
     * The attribute name is "AlarmReporting" plus the MoClass label. It is computed once and
     * cached for the life of this MBean.
     */
    private String getAttributeString() {
        if(attributeString == null) {
            attributeString = "AlarmReporting" + this.getMoClass().getLabel();
        }
        return attributeString;
    }


    /**
     * Get bit-value and mapping for spesified bit.
     * @param bit int
     * @return AxxEnum
     */
    private AxxEnum getFilterValue(int bit) {
        String str = (String) resource.getAttribute(moid, getAttributeString());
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
        String str = (String) resource.getAttribute(moid, getAttributeString());
        if(str != null && str.length() > 0) {
            filterByte = str.getBytes()[0];
        }
        filterByte = ByteUtil.setBit(filterByte, bit, value);
        byte[] bytes = new byte[1];
        bytes[0] = filterByte;
        resource.setAttribute(moid, getAttributeString(), new String(bytes));
    }

    public Integer getSlot() {
        if(slot == null) {
            String slotStr = moid.getObjectId().getId();
            // The slot is the text between the first ':' and the first '.', so an id like "e1:3.7"
            // gives 3. A non-numeric slot throws NumberFormatException.
            slotStr = slotStr.substring(slotStr.indexOf(":") + 1, slotStr.indexOf("."));
            slot = new Integer(slotStr);
        }
        return slot;
    }

    public Integer getPort() {
        if(port == null) {
            String portStr = moid.getObjectId().getId();
            // The port is everything after the first '.', so "e1:3.7" gives 7.
            portStr = portStr.substring(portStr.indexOf(".") + 1);
            port = new Integer(portStr);
        }
        return port;
    }

    public AxxEnum getMoClass() {
        int mClass = 0;
        // Ids containing "e1" are tested before "e3". If neither matches, the class is 0.
        if(moid.getObjectId().toString().toLowerCase().indexOf("e1") != -1) {
            mClass = 1;
        }else if(moid.getObjectId().toString().toLowerCase().indexOf("e3") != -1) {
            mClass = 2;
        }

        return new AxxEnum(mClass, ENUM_MOCLASS, getContainerId());
    }
}
