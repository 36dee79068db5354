/*
 * Lazily created singleton that gives the power consumption in watts for the base unit or for a
 * module. It looks up a ModulePowerConsumption in the "powerusage" config container. If that
 * container is absent, it registers PowerUsageConfigLoader for the xml type and fetches the
 * container again. Keys with no entry yield 100.
 */
package no.dravivio.im.AXXEDGE.device.pwu;

import no.dravivio.common.config.ConfigContainer;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.config.ConfigManagerImpl;
import no.dravivio.mgt.ManagedResource;

public class PowerUsageUtil {
    private static PowerUsageUtil _instance = null;

    public synchronized static PowerUsageUtil getInstance() {
        if (_instance == null) {
            _instance = new PowerUsageUtil();
        }
        return _instance;
    }

    public double getBaseUnitConsumption() {
        // With a null resource and slot -1, a configured reader fails on the null resource, the
        // exception is caught, and the entry's default is returned.
        return resolvePowerConsumption(null,-1,"MODULE_BASE_UNIT");
    }

    public double getModuleConsumption(ManagedResource r, int snr, int mid) {
        // e.g. mid 7 looks up "MODULE_7".
        return resolvePowerConsumption(r,snr,"MODULE_"+mid);
    }

    private double resolvePowerConsumption(ManagedResource r, int snr, String key) {
        ConfigManager cm = ConfigManager.Default.lookup();
        ConfigContainer cc = cm.getContainer("powerusage","AXXEDGE",true);
        if (cc == null) {
            ((ConfigManagerImpl)cm).createTypeManager("powerusage","xml",
                    PowerUsageConfigLoader.class.getName(),null);

            cc = cm.getContainer("powerusage","AXXEDGE",true);
        }
        
        ModulePowerConsumption mpc = (ModulePowerConsumption)cc.get(key);
        if (mpc != null) {
            return mpc.getConsumption(r,snr);
        } else {
            return 100;
        }
    }    
}
