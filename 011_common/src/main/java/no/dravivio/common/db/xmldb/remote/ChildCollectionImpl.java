package no.dravivio.common.db.xmldb.remote;

import org.xmldb.api.base.Collection;
import org.xmldb.api.base.XMLDBException;

/**
 * A child collection of a server collection as a client uses it.
 */
public class ChildCollectionImpl extends CollectionImpl {

    private final Collection parent;

    /**
     * @param parent the client side of the parent collection
     * @param remote the server's child collection
     */
    public ChildCollectionImpl(Collection parent, Collection remote) {
        super(remote);
        this.parent = parent;
    }

    public Collection getParentCollection() throws XMLDBException {
        return parent;
    }
}
