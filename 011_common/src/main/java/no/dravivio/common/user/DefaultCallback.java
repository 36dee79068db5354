package no.dravivio.common.user;

import no.dravivio.common.Logger;
import no.dravivio.common.msg.Msg;

/**
 * Callback of a login that has no user interface: messages and objects are logged.
 */
public class DefaultCallback implements CallbackObject {

    private static final Logger log = Logger.getLogger();

    public void msg(Msg msg) {
        log.info("Message: " + msg);
    }

    public void callback(Object object) {
        if (log.isDebugEnabled()) {
            log.debug("Callback: " + object);
        }
    }
}
