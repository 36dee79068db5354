/*
 * Holds one module's power draw in watts as read from configuration: a default, and optionally a
 * reader class plus a map from reader result to wattage. The loader fills in the reader class and
 * map after construction. getConsumption creates the reader on each call and looks its result up
 * in the map. It falls back to the default when anything is missing or fails.
 */
package no.dravivio.im.AXXEDGE.device.pwu;

import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.Logger;
import no.dravivio.mgt.ManagedResource;

public class ModulePowerConsumption {
    private static final Logger log = Logger.getLogger();

    /**
     * Container keys are "MODULE_"+id, matching the keys PowerUsageUtil builds; e.g. id
     * "BASE_UNIT" gives "MODULE_BASE_UNIT".
     */
    private static final String ID_PREFIX = "MODULE_";

    private String id = "?";
    private double default_value = 500;
    private String reader_class = null;
    /**
     * Maps reader result strings to wattage strings; a value is parsed only when it is looked up.
     */
    private Map results = new HashMap();

    public ModulePowerConsumption(String id, String def_value) {
        super();
        this.id = ID_PREFIX+id;
        try {
            double new_def = Double.parseDouble(def_value);
            this.default_value = new_def;
        } catch (Exception e) {
            log.error("Unable to resolve default value:" + def_value);
            // on exception, default-power will be set to 500W (in this case)
        }
    }
    

    protected String getId() {
        return id;
    }

    protected void setModulePropertyReaderClass(String cn) {
        reader_class = cn;
    }

    protected void setModulePropertyResult(Map m) {
        // Clearing first leaves exactly m's entries; m must not be null, since putAll rejects
        // null.
        results.clear();
        results.putAll(m);
    }

    public double getConsumption(ManagedResource r, int snr) {
        if (reader_class != null) {
            String watts_val = null;
            try {
                // A new reader is created on each call through its no-arg constructor. A class
                // that cannot be loaded, instantiated or cast, or a non-numeric wattage, ends in
                // the default value.
                Class prc = Class.forName(reader_class);
                ModulePropertyReader mpr = (ModulePropertyReader) prc.newInstance();
                String mpr_result = mpr.readProperty(r,snr);
                watts_val = (String) results.get(mpr_result);

                if (watts_val != null) {
                    // e.g. the reader returns "SHORTHAUL" and the map holds "SHORTHAUL"->"350",
                    // giving 350.0; an unmapped result falls through to the default.
                    return Double.parseDouble(watts_val);
                }
            } catch (ClassNotFoundException cnfe) {
                log.error("Class not found:" + reader_class, cnfe);
            } catch (Exception ex) {
                log.error("Unable to resolve reader-result value:" + watts_val, ex);
            }
        }
        return default_value;
    }
}
