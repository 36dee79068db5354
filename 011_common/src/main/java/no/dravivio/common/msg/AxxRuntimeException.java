package no.dravivio.common.msg;

/**
 * Unchecked exception of the application, carrying a {@link Msg}.
 */
public class AxxRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final Msg msg;

    public AxxRuntimeException(String message) {
        this(new Msg(Msg.PROGRAM, 0, message));
    }

    public AxxRuntimeException(String message, Throwable cause) {
        this(new Msg(Msg.PROGRAM, 0, message, cause));
    }

    /**
     * @param msg the message; its throwable becomes the cause
     */
    public AxxRuntimeException(Msg msg) {
        super(msg.getMsg());
        if (msg.getThrowable() != null) {
            initCause(msg.getThrowable());
        }
        this.msg = msg;
    }

    /**
     * @return the message of this exception
     */
    public Msg getMsg() {
        return msg;
    }
}
