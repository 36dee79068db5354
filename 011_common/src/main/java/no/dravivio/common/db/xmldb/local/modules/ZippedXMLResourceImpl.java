package no.dravivio.common.db.xmldb.local.modules;

import org.xmldb.api.base.Collection;
import org.xmldb.api.base.XMLDBException;

/**
 * An XML resource of a collection using compression: the content is plain XML text, and
 * {@link #getZippedData()} gives it GZIP compressed.
 */
public class ZippedXMLResourceImpl extends XMLResourceImpl implements ZippedResource {

    /**
     * @param parent the collection of the resource
     * @param id the resource id
     * @param documentId the document id
     * @param content the XML text
     */
    public ZippedXMLResourceImpl(Collection parent, String id, String documentId, String content) {
        super(parent, id, documentId, content);
    }

    public byte[] getZippedData() throws XMLDBException {
        Object c = getContent();
        return null == c ? null : BinaryResourceImpl.gzip(c.toString().getBytes());
    }
}
