package no.dravivio.il.cyberons;

import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;

import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.as.ServiceProfile;
import no.dravivio.common.as.ServiceProperties;
import no.dravivio.common.as.ServiceStarter;
import no.dravivio.common.as.TestProfile;
import no.dravivio.common.cache.CacheFactory;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.config.ConfigManagerImpl;
import no.dravivio.il.snmp.ConnectionMgtEvent;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpConfigEntry;
import no.dravivio.il.snmp.SnmpProperties;
import no.dravivio.il.snmp.TrapEvent;
import no.dravivio.il.snmp.TrapListener;

/**
 * Test fixture: the ConfigManager, CacheFactory and SnmpFactory services as the NMServer profile of
 * res/config/services.xml declares them, started in this process.
 */
final class SnmpServices {

    /** The SNMP settings (snmpsig) of the AXXEDGE. */
    static SnmpConfigEntry axxedge;

    private SnmpServices() {
    }

    /**
     * @param properties names and values that replace those of the SnmpFactory service
     * @return the started SnmpFactory
     */
    static SnmpAdapterFactory start(String... properties) {
        ServiceProfile profile = ServiceStarter.loadServiceProfile(new File("../res/config/services.xml"), "NMServer", new Properties());
        TestProfile.set(profile);
        ConfigManagerImpl configManager = new ConfigManagerImpl();
        configManager.init(profile.getService("ConfigManager"));
        configManager.startup();
        ServiceLocator.getInstance().bind(ConfigManager.SERVICE_NAME, configManager);
        axxedge = (SnmpConfigEntry) configManager.getContainer("snmpsig", "AXXEDGE", true);
        ServiceLocator.getInstance().bind("CacheFactory", new CacheFactory());

        ServiceProperties snmp = profile.getService("SnmpFactory");
        for (int i = 0; i < properties.length; i += 2) {
            snmp.setProperty(properties[i], properties[i + 1]);
        }
        SnmpAdapterFactory factory = new SnmpAdapterFactory();
        factory.init(snmp);
        factory.startup();
        return factory;
    }

    /** An adapter of the factory for an AXXEDGE, as the server asks for one (short timeout). */
    static SnmpAdapter adapter(SnmpAdapterFactory factory, String ip, String community) {
        SnmpProperties props = new SnmpProperties(ip, community);
        props.setSnmpConfigEntry(axxedge);
        props.setTimeout(2000);
        props.setRetries(0);
        return factory.getAdapter(props);
    }

    /** A listener that puts the traps and connection events it gets in the queue. */
    static TrapListener listener(final BlockingQueue<Object> events) {
        return new TrapListener() {
            public void trapReceived(TrapEvent e) {
                events.add(e);
            }

            public void trapsReceived(List traps) {
                events.addAll(traps);
            }

            public void connectionMgtChange(ConnectionMgtEvent e) {
                events.add(e);
            }
        };
    }
}
