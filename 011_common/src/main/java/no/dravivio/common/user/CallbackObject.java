package no.dravivio.common.user;

import no.dravivio.common.msg.Msg;

/**
 * The way back from the server (or from a managed object) to the user: messages to show and
 * objects (e.g. actions to choose from) to hand over. Passed across RMI as a remote proxy.
 */
public interface CallbackObject {

    /**
     * Shows a message to the user.
     *
     * @param msg the message
     */
    void msg(Msg msg);

    /**
     * Hands an object to the user side, e.g. the actions a user is asked to choose from, or a
     * ping.
     *
     * @param object the object
     */
    void callback(Object object);
}
