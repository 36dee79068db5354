package no.dravivio.mgt.server;

import no.dravivio.common.as.SessionId;
import no.dravivio.common.user.CallbackObject;

/**
 * The part of the client management service a client reaches over its session: after login the
 * client hands over a callback object that the server pings to detect a lost client.
 */
public interface IClientMgtService {

    /**
     * Lets the server ping the given client callback for the session with the given id.
     *
     * @param cb        the client's callback object
     * @param sessionId the id of the client's session
     */
    void setPinger(CallbackObject cb, SessionId sessionId);
}
