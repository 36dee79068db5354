package no.dravivio.mgt;

/**
 * Invokes an operation of an MBean; its result is what the operation returned.
 */
public class BatchInvoke extends BatchOp {

    private static final long serialVersionUID = 1L;

    private final String method;
    private final Object[] args;

    public BatchInvoke(MOID moid, String method, Object[] args) {
        super(moid);
        this.method = method;
        this.args = args;
    }

    public int getType() {
        return INVOKE;
    }

    public String getMethod() {
        return method;
    }

    public Object[] getArgs() {
        return args;
    }
}
