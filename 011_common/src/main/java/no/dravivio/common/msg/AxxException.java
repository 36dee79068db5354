package no.dravivio.common.msg;

/**
 * Checked exception of the application, carrying a {@link Msg}.
 */
public class AxxException extends Exception {

    private static final long serialVersionUID = 1L;

    private final Msg msg;

    public AxxException(String message) {
        this(new Msg(Msg.RUN, 0, message));
    }

    public AxxException(String message, Throwable cause) {
        this(new Msg(Msg.RUN, 0, message, cause));
    }

    /**
     * @param msg the message; its throwable becomes the cause
     */
    public AxxException(Msg msg) {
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
