package no.dravivio.common.msg;

/**
 * A failure the application reports to its user: a rule or a state that stops an operation.
 */
public class ApplicationException extends SystemException {

    private static final long serialVersionUID = 1L;

    public ApplicationException(String message) {
        super(new Msg(Msg.RUN, 0, message));
    }

    public ApplicationException(String message, Throwable cause) {
        super(new Msg(Msg.RUN, 0, message, cause));
    }

    /**
     * @param id message id
     * @param message message text
     */
    public ApplicationException(int id, String message) {
        super(new Msg(Msg.RUN, id, message));
    }

    /**
     * @param id message id
     * @param message message text
     * @param cause the cause
     */
    public ApplicationException(int id, String message, Throwable cause) {
        super(new Msg(Msg.RUN, id, message, cause));
    }

    public ApplicationException(Msg msg) {
        super(msg);
    }

    /**
     * @param msg the message
     * @param cause the cause, which replaces the one the message holds
     */
    public ApplicationException(Msg msg, Throwable cause) {
        super(new Msg(msg.getCategory(), msg.getId(), msg.getMsg(), cause));
    }
}
