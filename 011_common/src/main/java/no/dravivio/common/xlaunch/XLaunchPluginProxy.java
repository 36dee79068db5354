package no.dravivio.common.xlaunch;

import java.util.Hashtable;
import java.util.Vector;

import no.dravivio.common.Logger;

import org.apache.xmlrpc.XmlRpcClient;

/**
 * The InstanceManager's side of an application's {@link XLaunchPlugin}: reads the start
 * requests with the plugin's parser, and passes a request to the running instance over XML-RPC.
 */
public class XLaunchPluginProxy {

    private static final Logger log = Logger.getLogger();

    private final XLaunchPlugin plugin;

    /**
     * @param plugin the plugin of the application
     */
    public XLaunchPluginProxy(XLaunchPlugin plugin) {
        this.plugin = plugin;
    }

    public ArgumentParser getArgumentParser() {
        return plugin.getArgumentParser();
    }

    /**
     * Passes a start request to the running instance: calls "XLaunch.execute" at its location.
     *
     * @param args the start request
     * @param location the XML-RPC address of the running instance
     * @return true if the instance took the request
     */
    public boolean execute(Hashtable args, String location) {
        try {
            Vector params = new Vector(1);
            params.addElement(args);
            Object o = new XmlRpcClient(location).execute(XLaunchPlugin.HANDLER + ".execute", params);
            return o instanceof Boolean && ((Boolean) o).booleanValue();
        } catch (Exception e) {
            log.warn("Passing start request to " + location + " failed", e);
            return false;
        }
    }
}
