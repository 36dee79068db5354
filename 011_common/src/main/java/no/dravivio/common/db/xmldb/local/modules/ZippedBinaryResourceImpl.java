package no.dravivio.common.db.xmldb.local.modules;

import org.xmldb.api.base.Collection;
import org.xmldb.api.base.XMLDBException;

/**
 * A binary resource of a collection using compression: the content is the plain bytes, and
 * {@link #getZippedData()} gives them GZIP compressed.
 */
public class ZippedBinaryResourceImpl extends BinaryResourceImpl implements ZippedResource {

    /**
     * @param parent the collection of the resource
     * @param id the resource id
     * @param content the bytes
     */
    public ZippedBinaryResourceImpl(Collection parent, String id, byte[] content) {
        super(parent, id, content);
    }

    public byte[] getZippedData() throws XMLDBException {
        byte[] c = (byte[]) getContent();
        return null == c ? null : gzip(c);
    }
}
