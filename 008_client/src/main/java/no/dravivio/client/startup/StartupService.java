package no.dravivio.client.startup;

import java.util.Enumeration;
import java.util.Properties;

import no.dravivio.client.gui.ClientUtil;
import no.dravivio.client.gui.IStartup;
import no.dravivio.common.Env;
import no.dravivio.common.Logger;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.as.DefaultBaseService;
import no.dravivio.common.as.ServiceProperties;
import no.dravivio.common.as.ServiceStarter;

/**
 * Starts a client system through its {@link IStartup} (e.g. {@link AXXTMN}): the startup shows
 * its own logon, acquires its licence and then starts the services of the profile named by the
 * property "services" (ServiceStarter.getInstance(), see BaseStartup.initServices).
 * <p>
 * Properties: "desktop", the id of the system (the startup's "ID", default AXXTMN); "startup",
 * the IStartup class (default no.dravivio.client.startup.&lt;desktop&gt;); "services", the
 * profile started after the logon (default Client). The command-line properties are given to
 * the startup as well ("-user" and "-password" log on without asking).
 */
public class StartupService extends DefaultBaseService {
    private static final Logger log = Logger.getLogger(StartupService.class);

    public void startup() {
        ServiceProperties props = (ServiceProperties) getProperties();
        String id = props.getProperty("desktop", "AXXTMN");
        String className = props.getProperty("startup", "no.dravivio.client.startup." + id);

        ClientUtil.startupId = id;
        ClientUtil.preInit();

        Env config = new Env();
        Properties cmdLine = ApplicationRunner.getCommandLineProperties();
        if (cmdLine != null) {
            for (Enumeration e = cmdLine.propertyNames(); e.hasMoreElements();) {
                String name = (String) e.nextElement();
                config.set(name, cmdLine.getProperty(name));
            }
        }
        config.set("ID", id);

        IStartup startup;
        try {
            startup = (IStartup) Class.forName(className).newInstance();
        } catch (Exception e) {
            log.error("Unable to create the startup " + className, e);
            return;
        }
        // the services the startup starts once the user is logged on
        ServiceStarter.create(null, props.getProperty("services", "Client"));
        super.startup();
        startup.startup(config);
    }
}
