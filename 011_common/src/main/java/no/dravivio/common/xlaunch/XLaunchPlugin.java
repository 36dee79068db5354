package no.dravivio.common.xlaunch;

import no.dravivio.common.rpc.AxxRpcHandler;

/**
 * The part of an application that the {@link InstanceManager} talks to: it knows the arguments of
 * the application, and, served by the running application under {@link #HANDLER}, takes over
 * start requests ("execute" with the request table) sent to the running instance.
 */
public abstract class XLaunchPlugin implements AxxRpcHandler {

    /** Handler name the running application serves its plugin under. */
    public static final String HANDLER = "XLaunch";

    /**
     * @return the reader of the application's start requests
     */
    public abstract ArgumentParser getArgumentParser();

    /**
     * @param app the running application the plugin works on
     */
    public abstract void setApplication(Object app);
}
