package no.dravivio.common.db.xmldb.local.modules;

import org.xmldb.api.base.XMLDBException;

/**
 * A resource that gives its content GZIP compressed, for digests and transfer.
 */
public interface ZippedResource {

    /**
     * @return the content, GZIP compressed
     * @throws XMLDBException if the content cannot be read or compressed
     */
    byte[] getZippedData() throws XMLDBException;
}
