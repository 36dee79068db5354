package no.dravivio.mgt;

/**
 * Sets attributes of an MBean.
 */
public class BatchSet extends BatchOp {

    private static final long serialVersionUID = 1L;

    private final MoAttributeList attributes;

    public BatchSet(MoAttributeList attributes) {
        super(attributes.getMOID());
        this.attributes = attributes;
    }

    public int getType() {
        return SET;
    }

    /**
     * The attributes with the MOID of the MBean.
     */
    public MoAttributeList getAttributes() {
        return attributes;
    }
}
