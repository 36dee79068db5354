package no.dravivio.common.msg;

/**
 * A call to a remote party (server or network element) failed.
 */
public class RemoteException extends SystemException {

    private static final long serialVersionUID = 1L;

    public RemoteException(String message) {
        super(new Msg(Msg.SYSTEM, 0, message));
    }

    public RemoteException(String message, Throwable cause) {
        super(new Msg(Msg.SYSTEM, 0, message, cause));
    }

    /**
     * @param id message id
     * @param message message text
     */
    public RemoteException(int id, String message) {
        super(new Msg(Msg.SYSTEM, id, message));
    }

    /**
     * @param id message id
     * @param message message text
     * @param cause the cause
     */
    public RemoteException(int id, String message, Throwable cause) {
        super(new Msg(Msg.SYSTEM, id, message, cause));
    }

    public RemoteException(Msg msg) {
        super(msg);
    }

    /**
     * @param msg the message
     * @param cause the cause, which replaces the one the message holds
     */
    public RemoteException(Msg msg, Throwable cause) {
        super(new Msg(msg.getCategory(), msg.getId(), msg.getMsg(), cause));
    }
}
