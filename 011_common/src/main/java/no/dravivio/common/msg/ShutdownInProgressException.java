package no.dravivio.common.msg;

/**
 * The operation was refused because its provider is shutting down.
 */
public class ShutdownInProgressException extends SystemException {

    private static final long serialVersionUID = 1L;

    public ShutdownInProgressException(String message) {
        super(new Msg(Msg.SYSTEM, 0, message));
    }

    public ShutdownInProgressException(String message, Throwable cause) {
        super(new Msg(Msg.SYSTEM, 0, message, cause));
    }

    /**
     * @param id message id
     * @param message message text
     */
    public ShutdownInProgressException(int id, String message) {
        super(new Msg(Msg.SYSTEM, id, message));
    }

    /**
     * @param id message id
     * @param message message text
     * @param cause the cause
     */
    public ShutdownInProgressException(int id, String message, Throwable cause) {
        super(new Msg(Msg.SYSTEM, id, message, cause));
    }

    public ShutdownInProgressException(Msg msg) {
        super(msg);
    }

    /**
     * @param msg the message
     * @param cause the cause, which replaces the one the message holds
     */
    public ShutdownInProgressException(Msg msg, Throwable cause) {
        super(new Msg(msg.getCategory(), msg.getId(), msg.getMsg(), cause));
    }
}
