package no.dravivio.common.msg;

/**
 * Communication with another party (a network element, a server, a store) failed.
 */
public class CommunicationException extends SystemException {

    private static final long serialVersionUID = 1L;

    public CommunicationException(String message) {
        super(new Msg(Msg.SYSTEM, 0, message));
    }

    public CommunicationException(String message, Throwable cause) {
        super(new Msg(Msg.SYSTEM, 0, message, cause));
    }

    /**
     * @param id message id
     * @param message message text
     */
    public CommunicationException(int id, String message) {
        super(new Msg(Msg.SYSTEM, id, message));
    }

    /**
     * @param id message id
     * @param message message text
     * @param cause the cause
     */
    public CommunicationException(int id, String message, Throwable cause) {
        super(new Msg(Msg.SYSTEM, id, message, cause));
    }

    public CommunicationException(Msg msg) {
        super(msg);
    }

    /**
     * @param msg the message
     * @param cause the cause, which replaces the one the message holds
     */
    public CommunicationException(Msg msg, Throwable cause) {
        super(new Msg(msg.getCategory(), msg.getId(), msg.getMsg(), cause));
    }
}
