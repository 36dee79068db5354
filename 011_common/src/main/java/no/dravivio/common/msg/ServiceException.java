package no.dravivio.common.msg;

/**
 * A service failed to do its work.
 */
public class ServiceException extends SystemException {

    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(new Msg(Msg.SYSTEM, 0, message));
    }

    public ServiceException(String message, Throwable cause) {
        super(new Msg(Msg.SYSTEM, 0, message, cause));
    }

    /**
     * @param id message id
     * @param message message text
     */
    public ServiceException(int id, String message) {
        super(new Msg(Msg.SYSTEM, id, message));
    }

    /**
     * @param id message id
     * @param message message text
     * @param cause the cause
     */
    public ServiceException(int id, String message, Throwable cause) {
        super(new Msg(Msg.SYSTEM, id, message, cause));
    }

    public ServiceException(Msg msg) {
        super(msg);
    }

    /**
     * @param msg the message
     * @param cause the cause, which replaces the one the message holds
     */
    public ServiceException(Msg msg, Throwable cause) {
        super(new Msg(msg.getCategory(), msg.getId(), msg.getMsg(), cause));
    }
}
