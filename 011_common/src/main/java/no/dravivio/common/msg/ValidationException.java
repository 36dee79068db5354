package no.dravivio.common.msg;

/**
 * A value given by the user is not valid; the user is told why and no log is needed.
 */
public class ValidationException extends ApplicationException {

    private static final long serialVersionUID = 1L;

    public ValidationException(String message) {
        super(new Msg(Msg.RUN, 0, message));
    }

    public ValidationException(String message, Throwable cause) {
        super(new Msg(Msg.RUN, 0, message, cause));
    }

    /**
     * @param id message id
     * @param message message text
     */
    public ValidationException(int id, String message) {
        super(new Msg(Msg.RUN, id, message));
    }

    /**
     * @param id message id
     * @param message message text
     * @param cause the cause
     */
    public ValidationException(int id, String message, Throwable cause) {
        super(new Msg(Msg.RUN, id, message, cause));
    }

    public ValidationException(Msg msg) {
        super(msg);
    }

    /**
     * @param msg the message
     * @param cause the cause, which replaces the one the message holds
     */
    public ValidationException(Msg msg, Throwable cause) {
        super(new Msg(msg.getCategory(), msg.getId(), msg.getMsg(), cause));
    }
}
