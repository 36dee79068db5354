package no.dravivio.mgt;

/**
 * Creates an MBean; its result is the MOID of the new MBean.
 */
public class BatchCreate extends BatchOp {

    private static final long serialVersionUID = 1L;

    private final Object[] params;

    public BatchCreate(MOID moid, Object[] params) {
        super(moid);
        this.params = params;
    }

    public int getType() {
        return CREATE;
    }

    public Object[] getParams() {
        return params;
    }

    /**
     * The attributes among the parameters: each Attribute and the content of each AttributeList.
     */
    public AttributeList getAttributeList() {
        AttributeList list = new AttributeList();
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                if (params[i] instanceof AttributeList) {
                    list.addAll((AttributeList) params[i]);
                } else if (params[i] instanceof Attribute) {
                    list.add((Attribute) params[i]);
                }
            }
        }
        return list;
    }
}
