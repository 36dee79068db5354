package no.dravivio.mgt.query;

/**
 * A query path step that matches any MBean.
 */
public class AnyElement extends QueryPathElement {

    private static final long serialVersionUID = 1L;

    public AnyElement() {
        super();
    }
}
