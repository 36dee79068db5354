package no.dravivio.im.AXXEDGE.device;

import java.util.HashSet;
import java.util.Set;

import no.dravivio.common.Logger;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.IMLookup;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;

/**
 * MBean for a power module.
 *
 * The power type is read from ModuleType when the axxedge_1_1 feature is enabled,
 * otherwise it is derived from the PowerInventory part number: "-06" gives the
 * 48VDC type and "-25" the 230VAC type. The visible alarm reporting input
 * attributes depend on the detected power type.
 */
public class Power extends DefaultDynamicMBean {
    private static final Logger log = Logger.getLogger();

    /** No power */
    public static final int TYPE_NONE = 1;
    /** -06 PNR power feed (48 volt DC) */
    public static final int TYPE_48VDC = 2;
    /** -25 PNR power feed (230 volt) */
    public static final int TYPE_230VAC = 3;
    
    private static final String FEATURE_AXXEDGE_1_1 = "axxedge_1_1";

    private static final String PWR_V48DC_PNR = "-06";
    private static final String PWR_V230AC_PNR = "-25";
    
    private static final String FEATURE_AXXEDGE = "axxedge";
    private static final String FEATURE_HIDDEN = "HIDDEN";

    private static final String ATTR_ALMREP_INA = "AlarmReportingInputA";
    private static final String ATTR_ALMREP_INB = "AlarmReportingInputB";
    private static final String ATTR_ALMREP_INLOW = "AlarmReportingInputLow";
    private static final String ATTR_ALMREP_INHIGH = "AlarmReportingInputHigh";    
    private static final String ATTR_PWR = "ModuleType";
    private static final String ATTR_PWRINV = "PowerInventory";    
    
    private static final String ENUM_MODULETYPE = "no.dravivio.im.AXXEDGE.device.Power:ModuleType"; 

    /** Features allowing visibility of specific AR inputs attributes */
    Set show = new HashSet();
    /** Features not allowing visibility of specific AR inputs attributes */
    Set hide;

    /** Current known power type */
    private int type;
    
    /** System time of last power-type determination */
    long last_read_time;
    /** Max age of power-type determination [ms] */
    long read_ttl;
    /** Last determined power-type */
    int last_read_type;

    /**
     * Default constructor
     * 
     * @param info Default parameter
     */
    public Power(MBeanInfo info) {
        super(info);

        show.add(FEATURE_AXXEDGE);
        
        hide = new HashSet();
        hide.add(FEATURE_HIDDEN);

        type = TYPE_NONE;
        last_read_time = 0;
        // The power type is re-read at most every 3000 ms. The first call always reads, because
        // last_read_time starts at 0.
        read_ttl = 3000;
        last_read_type = TYPE_NONE;
    } // end Power

    public AxxEnum getModuleType() {
        return new AxxEnum(type, ENUM_MODULETYPE);
    }

    /** sets visibility for the AR I/O attributes according to the power type. */
    public MBeanInfo getMBeanInfo() {
        // super call to get default settings
        MBeanInfo info = super.getMBeanInfo();

        int check_type = readPowerType();

        // Visibility and the PowerUsage recalculation run only when the type changes. Since type
        // starts as TYPE_NONE, they first run on the first read of 48VDC or 230VAC. A later change
        // back to TYPE_NONE is treated like 48VDC.
        if (check_type != type) {
            type = check_type;
            // inputs A and B are shown unless the type is 230VAC
            info.getAttribute(ATTR_ALMREP_INA).setFeatureKeys(type != TYPE_230VAC ? show : hide);
            info.getAttribute(ATTR_ALMREP_INB).setFeatureKeys(type != TYPE_230VAC ? show : hide);
            
            // inputs Low and High are shown only for 230VAC
            info.getAttribute(ATTR_ALMREP_INLOW).setFeatureKeys(type == TYPE_230VAC ? show : hide);
            info.getAttribute(ATTR_ALMREP_INHIGH).setFeatureKeys(type == TYPE_230VAC ? show : hide);
            updateAttributeInfo(info.getAttributes());
            recalculatePowerUsage();
        }

        return info;
    }

    /** Triggers a recalculation on the PowerUsage MO if the "pwrcalc" feature is enabled.*/
    private void recalculatePowerUsage() {
       // only called when power type has changed
        
        try {
            // Any failure here, including a missing PowerUsage MO, is logged and does not stop
            // getMBeanInfo.
            if(resource.getFeatures(false).isEnabled("pwrcalc")) {
                MOID pwr_calc = IMLookup.queryOne(new MOID("no.dravivio.im.AXXEDGE.device.PowerUsage", null, moid.getResourceId()));
                PowerUsageMBean proxy = (PowerUsageMBean) IMLookup.createProxy(pwr_calc);
                proxy.recalculate();
            }
        }
        catch(Exception ex) {
            log.warn("recalculatePowerUsage failed for " + moid, ex);
        }
    }

    /**
     * Method to read power type supplied to Power MO with index moid.
     * 
     * @return Power type identifier. TYPE_NONE, TYPE_48VDC or TYPE_230VAC.
     */
    private int readPowerType() {
        // reuse the last result while it is younger than read_ttl
        long now = System.currentTimeMillis();        
        if ((last_read_time + read_ttl) > now) {
            return last_read_type;
        }
        
        Integer pwr = null;

        // with the axxedge_1_1 feature the type is read from ModuleType
        if (resource.getFeatures(false).isEnabled(FEATURE_AXXEDGE_1_1)) {
            // A null ModuleType falls through to the part-number check below.
            pwr = (Integer) resource.getAttribute(moid, ATTR_PWR, true);
        }

        // otherwise derive the type from the part number in PowerInventory
        if (pwr == null) {
            String myIdx = MOIDUtil.getIndexPart(moid);
            // The attribute name is PowerInventory followed by this MO's index part. "-06" is
            // checked before "-25". A part number containing neither gives TYPE_NONE.
            String pwrPnr = (String) resource.getAttribute(moid, ATTR_PWRINV + myIdx, true);
            if (pwrPnr.indexOf(PWR_V48DC_PNR) != -1) {
                // aka 2
                pwr = new Integer(TYPE_48VDC);
            }
            else if (pwrPnr.indexOf(PWR_V230AC_PNR) != -1) {
                // aka 3
                pwr = new Integer(TYPE_230VAC);
            }
        }

        // A ModuleType value is returned as read, without checking that it is one of the TYPE_
        // constants.
        int rc = TYPE_NONE;
        if (pwr != null) {
            rc = pwr.intValue();
        }
        last_read_type = rc;
        // The timestamp is taken after the reads, so the 3000 ms window starts when reading
        // finished.
        last_read_time = System.currentTimeMillis();
        return rc;
    }

} // end class Power
