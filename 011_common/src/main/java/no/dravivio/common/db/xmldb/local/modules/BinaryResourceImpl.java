package no.dravivio.common.db.xmldb.local.modules;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.xmldb.api.base.Collection;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.sdk.modules.SimpleBinaryResource;

/**
 * A binary resource of the local (file system) XML:DB driver, holding its bytes in memory.
 */
public class BinaryResourceImpl extends SimpleBinaryResource {

    /**
     * Creates an empty resource.
     *
     * @param parent the collection of the resource (may be null)
     * @param id the resource id
     */
    public BinaryResourceImpl(Collection parent, String id) {
        super(parent, id);
    }

    /**
     * @param parent the collection of the resource
     * @param id the resource id
     * @param content the bytes
     */
    public BinaryResourceImpl(Collection parent, String id, byte[] content) {
        super(parent, id);
        try {
            setContent(content);
        } catch (XMLDBException e) {
            // setContent of the base class keeps any value and never throws
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * GZIP compresses bytes.
     *
     * @param data the bytes
     * @return the compressed bytes
     * @throws XMLDBException if compression fails
     */
    static byte[] gzip(byte[] data) throws XMLDBException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPOutputStream zos = new GZIPOutputStream(bos);
            zos.write(data);
            zos.close();
            return bos.toByteArray();
        } catch (IOException e) {
            throw new XMLDBException(org.xmldb.api.base.ErrorCodes.VENDOR_ERROR, e.getMessage(), e);
        }
    }

    public String toString() {
        try {
            return "BinaryResource[" + getId() + "]";
        } catch (XMLDBException e) {
            return "BinaryResource";
        }
    }
}
