package no.dravivio.common.db.xmldb.rdbms.modules;

import org.xmldb.api.base.Collection;

/**
 * The implementation of <code>Resource</code> specialized for handling XML
 * resources, e.g. an xml document.
 */
public class XMLResourceImpl extends
        no.dravivio.common.db.xmldb.local.modules.XMLResourceImpl {

    /**
     * Constructor.
     * 
     * @param parent
     *            - containing collection
     * @param id
     *            - resource id
     * @param documentID
     * @param content
     */
    public XMLResourceImpl(Collection parent, String id, String documentID,
            String content) {
        // All arguments go unchanged to the local module implementation. This subclass only places
        // it in the rdbms modules package.
        super(parent, id, documentID, content);
    }
}
