package no.dravivio.common.msg;

/**
 * A failure of the system under the application (resources, environment, communication). Unchecked.
 */
public class SystemException extends AxxRuntimeException {

    private static final long serialVersionUID = 1L;

    public SystemException(String message) {
        super(new Msg(Msg.SYSTEM, 0, message));
    }

    public SystemException(String message, Throwable cause) {
        super(new Msg(Msg.SYSTEM, 0, message, cause));
    }

    /**
     * @param id message id
     * @param message message text
     */
    public SystemException(int id, String message) {
        super(new Msg(Msg.SYSTEM, id, message));
    }

    /**
     * @param id message id
     * @param message message text
     * @param cause the cause
     */
    public SystemException(int id, String message, Throwable cause) {
        super(new Msg(Msg.SYSTEM, id, message, cause));
    }

    public SystemException(Msg msg) {
        super(msg);
    }

    /**
     * @param msg the message
     * @param cause the cause, which replaces the one the message holds
     */
    public SystemException(Msg msg, Throwable cause) {
        super(new Msg(msg.getCategory(), msg.getId(), msg.getMsg(), cause));
    }
}
