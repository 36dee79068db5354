package no.dravivio.mgt;

/**
 * Deletes an MBean.
 */
public class BatchDelete extends BatchOp {

    private static final long serialVersionUID = 1L;

    public BatchDelete(MOID moid) {
        super(moid);
    }

    public int getType() {
        return DELETE;
    }
}
