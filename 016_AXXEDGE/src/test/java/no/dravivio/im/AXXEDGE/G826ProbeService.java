package no.dravivio.im.AXXEDGE;

import java.security.PrivilegedExceptionAction;
import java.util.Properties;

import no.dravivio.common.Logger;
import no.dravivio.common.as.DefaultBaseService;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.as.SubjectUtil;
import no.dravivio.im.common.pm.G826QueryClassSettings;
import no.dravivio.im.common.pm.PMDataCollectorResult;
import no.dravivio.im.common.pm.PMQuerySettings;
import no.dravivio.im.common.pm.PMQuerySlotSettings;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;

/**
 * Test service run inside the server (the G.826 results stay in the server): once the NE of the
 * property "ne" is loaded, asks its PM data collector for the G.826 data of slot 1 of each
 * "interval/history" of the property "queries" and logs the near-end BBE of the regenerator
 * section of port 1.1: "G826 interval/history NE_BBE=value".
 */
public class G826ProbeService extends DefaultBaseService implements Runnable {

    private RID ne;
    private String[] queries;

    public void init(Properties properties) {
        super.init(properties);
        ne = new RID(properties.getProperty("ne"));
        queries = properties.getProperty("queries").split(",");
    }

    public void startup() {
        Thread t = new Thread(this, "G826Probe");
        t.setDaemon(true);
        t.start();
        super.startup();
    }

    public void run() {
        final ManagementServer ms = (ManagementServer) ServiceLocator.getInstance().lookup("ManagementServer", true);
        final MOID collector = new MOID("no.dravivio.im.common.pm.PMDataCollector", "pmDataCollector", ne);
        try {
            while (ms.queryMBeans(collector).size() == 0) {
                Thread.sleep(250);
            }
            SubjectUtil.doSystemAction(new PrivilegedExceptionAction<Object>() {
                public Object run() throws Exception {
                    for (String query : queries) {
                        String[] q = query.trim().split("/");
                        PMQuerySettings settings = new PMQuerySettings(
                            new G826QueryClassSettings(Integer.parseInt(q[0]), Integer.parseInt(q[1])), false);
                        settings.setSlotSettings(new PMQuerySlotSettings[] {new PMQuerySlotSettings(1)});
                        // the section has no data until the NE is loaded whole
                        Object bbe = null;
                        for (int i = 0; bbe == null && i < 120; i++) {
                            Thread.sleep(i == 0 ? 0 : 250);
                            PMDataCollectorResult r = (PMDataCollectorResult) ms.invoke(collector, "getPMData",
                                new Object[] {settings}, new String[] {PMQuerySettings.class.getName()});
                            bbe = r.getResult(new MOID("no.dravivio.im.AXXEDGE.sdh.RS", "rs:1.1", ne), "NE_BBE");
                        }
                        Logger.getLogger().info("G826 " + query.trim() + " NE_BBE=" + bbe);
                    }
                    return null;
                }
            });
        } catch (Throwable e) {
            Logger.getLogger().error("G826 probe failed", e);
        }
    }
}
