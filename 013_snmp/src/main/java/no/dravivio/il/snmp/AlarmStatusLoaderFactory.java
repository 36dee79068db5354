package no.dravivio.il.snmp;

import no.dravivio.common.Logger;
import no.dravivio.mgt.RID;

/**
 * Creates alarm status loaders from the class named in the snmpsig configuration.
 */
public class AlarmStatusLoaderFactory {

    private static Logger log = Logger.getLogger();

    private AlarmStatusLoaderFactory() {
    }

    /**
     * @param className an AlarmStatusLoader subclass with a public no-argument constructor
     * @param adapter the adapter of the network element
     * @param rid its resource
     * @return the loader, or null when the class is missing or cannot be created
     */
    public static AlarmStatusLoader createLoader(String className, SnmpAdapter adapter, RID rid) {
        if (className == null) {
            return null;
        }
        try {
            AlarmStatusLoader loader = (AlarmStatusLoader) Class.forName(className).newInstance();
            loader.init(adapter, rid);
            return loader;
        } catch (Exception e) {
            log.error("Could not create alarm status loader " + className, e);
            return null;
        }
    }
}
