package no.dravivio.mgt;

import no.dravivio.common.msg.Msg;
import no.dravivio.common.msg.SystemException;

/**
 * A management operation (get, set, create, delete, invoke, query) failed. Base of the
 * exceptions that tell why: missing instance or attribute, invalid value and so on.
 */
public class OperationException extends SystemException {

    private static final long serialVersionUID = 1L;

    private MOID moid;

    public OperationException(String message) {
        super(message);
    }

    public OperationException(String message, Throwable cause) {
        super(message, cause);
    }

    public OperationException(String message, MOID moid) {
        super(message);
        this.moid = moid;
    }

    public OperationException(Msg msg) {
        super(msg);
    }

    /**
     * The MOID the operation was on, or null.
     */
    public MOID getMoid() {
        return moid;
    }
}
