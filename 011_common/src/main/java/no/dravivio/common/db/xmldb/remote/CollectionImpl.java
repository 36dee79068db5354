package no.dravivio.common.db.xmldb.remote;

import no.dravivio.common.db.support.DigestProvider;
import no.dravivio.common.db.support.ModificationProvider;

import org.xmldb.api.base.Collection;
import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.Service;
import org.xmldb.api.base.XMLDBException;

/**
 * A collection of the server as a client uses it: every call goes to the server's collection (a
 * remote proxy of it). Child collections are {@link ChildCollectionImpl}s. Modification times and
 * digests are given when the server's collection gives them.
 */
public class CollectionImpl implements Collection, ModificationProvider, DigestProvider {

    /** The server's collection. */
    protected final Collection remote;

    /**
     * @param remote the server's collection
     */
    public CollectionImpl(Collection remote) {
        this.remote = remote;
    }

    public String getName() throws XMLDBException {
        return remote.getName();
    }

    public Service[] getServices() throws XMLDBException {
        return remote.getServices();
    }

    public Service getService(String name, String version) throws XMLDBException {
        return remote.getService(name, version);
    }

    public Collection getParentCollection() throws XMLDBException {
        return null;
    }

    public int getChildCollectionCount() throws XMLDBException {
        return remote.getChildCollectionCount();
    }

    public String[] listChildCollections() throws XMLDBException {
        return remote.listChildCollections();
    }

    public Collection getChildCollection(String name) throws XMLDBException {
        Collection child = remote.getChildCollection(name);
        return null == child ? null : new ChildCollectionImpl(this, child);
    }

    public int getResourceCount() throws XMLDBException {
        return remote.getResourceCount();
    }

    public String[] listResources() throws XMLDBException {
        return remote.listResources();
    }

    public Resource createResource(String id, String type) throws XMLDBException {
        return remote.createResource(id, type);
    }

    public void removeResource(Resource res) throws XMLDBException {
        remote.removeResource(res);
    }

    public void storeResource(Resource res) throws XMLDBException {
        remote.storeResource(res);
    }

    public Resource getResource(String id) throws XMLDBException {
        return remote.getResource(id);
    }

    public String createId() throws XMLDBException {
        return remote.createId();
    }

    public boolean isOpen() throws XMLDBException {
        return remote.isOpen();
    }

    public void close() throws XMLDBException {
        remote.close();
    }

    public String getProperty(String name) throws XMLDBException {
        return remote.getProperty(name);
    }

    public void setProperty(String name, String value) throws XMLDBException {
        remote.setProperty(name, value);
    }

    /**
     * @return the modification time on the server, or -1 if the server does not keep it
     */
    public long getResourceModification(String path) throws XMLDBException {
        return remote instanceof ModificationProvider ? ((ModificationProvider) remote).getResourceModification(path) : -1;
    }

    public void setResourceModification(String path, long lastModified) throws XMLDBException {
        if (remote instanceof ModificationProvider) {
            ((ModificationProvider) remote).setResourceModification(path, lastModified);
        }
    }

    public void renameResource(String path, String newPath) throws XMLDBException {
        modificationProvider().renameResource(path, newPath);
    }

    public void renameCollection(String path, String newPath) throws XMLDBException {
        modificationProvider().renameCollection(path, newPath);
    }

    private ModificationProvider modificationProvider() throws XMLDBException {
        if (!(remote instanceof ModificationProvider)) {
            throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED, "The server's collection cannot rename");
        }
        return (ModificationProvider) remote;
    }

    /**
     * @return the digest the server gives, or null
     */
    public byte[] getDigest(String resource) {
        return remote instanceof DigestProvider ? ((DigestProvider) remote).getDigest(resource) : null;
    }

    public String getDigestAlgorithm() {
        return remote instanceof DigestProvider ? ((DigestProvider) remote).getDigestAlgorithm() : null;
    }

    public String toString() {
        return "remote: " + remote;
    }
}
