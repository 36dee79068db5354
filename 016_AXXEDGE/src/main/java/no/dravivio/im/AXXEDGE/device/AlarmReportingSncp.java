package no.dravivio.im.AXXEDGE.device;

import java.util.HashMap;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;

/**
 * Representing Alarm Reporting state for SNCP (Au44c, Au4, Tu3, Tu12).
 */
public class AlarmReportingSncp extends DefaultDynamicMBean {

    // Attributename for AlarmReporting
    private static final String ATTR_AU44C = "AlarmReportingAu44c";
    private static final String ATTR_AU4 = "AlarmReportingAu4";
    private static final String ATTR_TU3 = "AlarmReportingTu3";
    private static final String ATTR_TU12 = "AlarmReportingTu12";

    // alarmEnum
    private static final String ENUM_ENABLED = "Enabled";
    /**
     * The map is static and shared, and each constructor refills it with the same four entries.
     */
    private static final HashMap ATTRIBUTE_MAP = new HashMap();

    private String moclass;
    
    /**
     * Constructor
     * @param info
     */
    public AlarmReportingSncp(MBeanInfo info) {
        super(info);
        ATTRIBUTE_MAP.put("Au44c",ATTR_AU44C);
        ATTRIBUTE_MAP.put("Au4",ATTR_AU4);
        ATTRIBUTE_MAP.put("Tu3",ATTR_TU3);
        ATTRIBUTE_MAP.put("Tu12",ATTR_TU12);
        moclass = null;
    }

    public String getMoClass(){
        if(moclass == null){
            // MO class name is taken from the object id, up to "Trap"
            String val = this.moid.getObjectId().toString();
            // The first 18 characters of the object id are skipped, and the class name runs up to
            // "Trap". If "Trap" is absent, substring throws.
            val = val.substring(18);
            int idx = val.indexOf("Trap");
            val = val.substring(0,idx);

            moclass = val;
        }
        return moclass;
    }

    /**
     * Get AlarmReportingConfig state
     */
    public AxxEnum getAlarmReporting() {
        // The class name must be Au44c, Au4, Tu3 or Tu12, or no attribute name is found.
        String attName = (String)ATTRIBUTE_MAP.get(getMoClass());
        Integer value = (Integer) resource.getAttribute(moid, attName);
        if (value == null) {
            // If the device returns no value, the state is reported as NA.
            return new AxxEnum("NAEnum", getContainerId());
        }
        return new AxxEnum(value.intValue(), ENUM_ENABLED);
    }

    /**
     * Set AlarmReportingConfig state.
     * @param val AxxEnum
     */
    public void setAlarmReporting(AxxEnum val) {
        String attName = (String)ATTRIBUTE_MAP.get(getMoClass());
        resource.setAttribute(moid, attName, new Integer(val.value()));
    }

}
