package no.dravivio.mgt.security;

import no.dravivio.common.Logger;
import no.dravivio.common.msg.Msg;
import no.dravivio.common.user.CallbackObject;

/**
 * The client's answer to the server's pings: a ping returns at once, so the server sees the
 * client is alive. Messages sent to it are logged.
 */
public class CallbackObjectImpl implements CallbackObject {
    private static final Logger log = Logger.getLogger();

    public void callback(Object object) {
        if (log.isDebugEnabled()) {
            log.debug("Callback from server: " + object);
        }
    }

    public void msg(Msg msg) {
        log.info("Message from server: " + msg);
    }
}
