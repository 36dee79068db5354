package no.dravivio.il.uma;

import java.util.Properties;

import no.dravivio.common.Logger;
import no.dravivio.common.as.DefaultBaseService;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.il.snmp.SnmpProperties;
import no.dravivio.im.NeDiscovery;
import no.dravivio.mgt.RID;

/**
 * Test service run inside the server: loads the network elements of the property "nes" (comma
 * separated; the RID is the address): "[TYPE@]ip" as an NE of the type, AXXEDGE when none is given
 * (the server loads an NE of a known type), "[TYPE@]ip user password" through the server's
 * discovery with that NE user (UMA, then SNMP).
 */
public class NeLoaderProbeService extends DefaultBaseService implements Runnable {

    private String[] nes;

    public void init(Properties properties) {
        super.init(properties);
        nes = properties.getProperty("nes").split(",");
    }

    public void startup() {
        Thread t = new Thread(this, "NeLoaderProbe");
        t.setDaemon(true);
        t.start();
        super.startup();
    }

    public void run() {
        ServiceLocator.getInstance().lookup("ManagementServer", true);
        for (int i = 0; i < nes.length; i++) {
            String[] ne = nes[i].trim().split(" ");
            int at = ne[0].indexOf('@');
            String type = at > 0 ? ne[0].substring(0, at) : "AXXEDGE";
            String ip = ne[0].substring(at + 1);
            Object loaded;
            try {
                if (ne.length == 3) {
                    loaded = NeDiscovery.getInstance().load(ip, "", ne[1], ne[2], new RID(ip));
                } else {
                    loaded = NeDiscovery.getInstance().load(type, new SnmpProperties(ip, "public"), null, null,
                        new RID(ip), true);
                }
            } catch (Exception e) {
                Logger.getLogger().error("NE " + ip + " not loaded", e);
                loaded = e;
            }
            Logger.getLogger().info("NE " + ip + " loaded: " + loaded);
        }
    }
}
