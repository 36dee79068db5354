package no.dravivio.mgt;

import java.io.Serializable;

import no.dravivio.common.msg.SystemException;

/**
 * One operation of a {@link Batch} on one MBean. After the batch ran it holds the result, or the
 * exception if it failed.
 */
public abstract class BatchOp implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int CREATE = 1;
    public static final int DELETE = 2;
    public static final int SET = 3;
    public static final int INVOKE = 4;
    public static final int GET = 5;

    private final MOID moid;
    private Object result;
    private SystemException exception;

    protected BatchOp(MOID moid) {
        this.moid = moid;
    }

    /**
     * {@link #CREATE}, {@link #DELETE}, {@link #SET}, {@link #INVOKE} or {@link #GET}.
     */
    public abstract int getType();

    /**
     * The name of the type, e.g. "SET".
     */
    public String getTypeString() {
        switch (getType()) {
        case CREATE:
            return "CREATE";
        case DELETE:
            return "DELETE";
        case SET:
            return "SET";
        case INVOKE:
            return "INVOKE";
        default:
            return "GET";
        }
    }

    public MOID getMoid() {
        return moid;
    }

    /**
     * The resource of the MBean.
     */
    public RID getRID() {
        return moid.getResourceId();
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public SystemException getException() {
        return exception;
    }

    public void setException(SystemException exception) {
        this.exception = exception;
    }

    public boolean hasErrors() {
        return exception != null;
    }

    @Override
    public String toString() {
        return getTypeString() + " " + moid + (exception != null ? " failed: " + exception.getMessage() : "");
    }
}
