package no.dravivio.common.msg;

/**
 * The environment of the program (configuration, files, classes) does not allow an operation.
 */
public class EnvironmentException extends SystemException {

    private static final long serialVersionUID = 1L;

    public EnvironmentException(String message) {
        super(new Msg(Msg.SYSTEM, 0, message));
    }

    public EnvironmentException(String message, Throwable cause) {
        super(new Msg(Msg.SYSTEM, 0, message, cause));
    }

    /**
     * @param id message id
     * @param message message text
     */
    public EnvironmentException(int id, String message) {
        super(new Msg(Msg.SYSTEM, id, message));
    }

    /**
     * @param id message id
     * @param message message text
     * @param cause the cause
     */
    public EnvironmentException(int id, String message, Throwable cause) {
        super(new Msg(Msg.SYSTEM, id, message, cause));
    }

    public EnvironmentException(Msg msg) {
        super(msg);
    }

    /**
     * @param msg the message
     * @param cause the cause, which replaces the one the message holds
     */
    public EnvironmentException(Msg msg, Throwable cause) {
        super(new Msg(msg.getCategory(), msg.getId(), msg.getMsg(), cause));
    }
}
