package no.dravivio.mgt.notification;

/**
 * A client session started (state 1) or ended (state 0) (type 13); the source is the session id.
 */
public class SessionNotification extends Notification {

    private static final long serialVersionUID = 1L;

    public static final int TYPE_ID = 13;

    private final int state;
    private final String clientName;

    public SessionNotification(int state, Object sessionId, String clientName, long sequenceNumber) {
        super(sessionId, sequenceNumber);
        this.state = state;
        this.clientName = clientName;
    }

    public int getTypeId() {
        return TYPE_ID;
    }

    public int getState() {
        return state;
    }

    public String getClientName() {
        return clientName;
    }
}
