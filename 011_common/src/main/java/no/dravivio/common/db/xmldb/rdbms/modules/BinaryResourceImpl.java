package no.dravivio.common.db.xmldb.rdbms.modules;

import org.xmldb.api.base.Collection;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.sdk.modules.SimpleBinaryResource;

/**
 * The implementation of <code>Resource</code> specialized for handling binary
 * resources, e.g. files.
 */
public class BinaryResourceImpl extends SimpleBinaryResource {

    /**
     * Content set here takes priority over the superclass content. Null falls back to the
     * superclass.
     */
    private Object content = null;

    /**
     * Constructor.
     * 
     * @param parent
     *            - containing collection
     * @param id
     *            - resource id
     */
    public BinaryResourceImpl(Collection parent, String id) {
        super(parent, id);
    }

    public void setContentAsObject(Object obj) {
        content = obj;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.xmldb.api.base.Resource#getContent()
     */
    public Object getContent() throws XMLDBException {
        Object rc = content;
        if(null == rc)
            rc = super.getContent();

        return rc;
    }

}
