package no.dravivio.mgt;

/**
 * Gets attributes of an MBean; its result is the AttributeList read.
 */
public class BatchGet extends BatchOp {

    private static final long serialVersionUID = 1L;

    private final String[] attributes;

    public BatchGet(MOID moid, String[] attributes) {
        super(moid);
        this.attributes = attributes;
    }

    public int getType() {
        return GET;
    }

    public String[] getAttributes() {
        return attributes;
    }
}
