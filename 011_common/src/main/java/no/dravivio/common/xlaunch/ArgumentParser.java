package no.dravivio.common.xlaunch;

import java.util.Hashtable;

import no.dravivio.common.rpc.AxxRpcException;

/**
 * Reads the arguments of a start request sent to the {@link InstanceManager}: a table holding
 * the application name under "application", the action under "action", and the application's
 * own arguments. By default an application runs once on this machine (its key is its name), is
 * launched unless asked to shut down, and is launched by its name alone.
 */
public class ArgumentParser {

    /** Key of the application name in a start request. */
    public static final String APPLICATION = "application";
    /** Key of the action in a start request. */
    public static final String ACTION = "action";

    /**
     * @param args a start request
     * @return the application name, or null
     */
    public static String getApplicationName(Hashtable args) {
        Object o = args.get(APPLICATION);
        return null == o ? null : o.toString();
    }

    /**
     * @param args a start request
     * @return the key of the running instance that serves the request
     * @throws AxxRpcException (code 110) if the request lacks what the key is made of
     */
    public String getKey(Hashtable args) throws AxxRpcException {
        String app = getApplicationName(args);
        if (null == app || 0 == app.length()) {
            throw new AxxRpcException(110, "Missing application name");
        }
        return app;
    }

    /**
     * @param args a start request
     * @return whether an application not yet running is launched for the request: not for a
     *         "shutdown" action
     */
    public boolean getShouldLaunch(Hashtable args) {
        return !"shutdown".equals(getAction(args));
    }

    /**
     * @param args a start request
     * @return the command line that launches the application
     */
    public String getCommandLineForLaunch(Hashtable args) {
        return getApplicationName(args);
    }

    /**
     * @param args a start request
     * @return the action asked for, or null
     */
    public String getAction(Hashtable args) {
        return doGet(args, ACTION);
    }

    /**
     * @param args a start request
     * @param key an argument name
     * @return the argument as text, or null
     */
    protected String doGet(Hashtable args, String key) {
        Object o = args.get(key);
        return null == o ? null : o.toString();
    }
}
