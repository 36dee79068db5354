package no.dravivio.common.db.xmldb.local;

import java.util.ArrayList;
import java.util.List;

import no.dravivio.common.db.support.XmlHelper;
import no.dravivio.common.db.xmldb.local.modules.XMLResourceImpl;

import org.w3c.dom.NodeList;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.ResourceIterator;
import org.xmldb.api.base.ResourceSet;
import org.xmldb.api.base.XMLDBException;

/**
 * Result of an XPath query: the nodes found, each as an XMLResource of the document it was
 * found in.
 */
public class ResourceSetImpl implements ResourceSet, Cloneable {

    private final Collection collection;
    private ArrayList resources = new ArrayList();

    /**
     * @param collection the collection queried
     */
    public ResourceSetImpl(Collection collection) {
        this.collection = collection;
    }

    /**
     * Adds the nodes a query found in one document.
     *
     * @param documentId the id of the document
     * @param nodes the nodes found (may be null)
     */
    public void addResource(String documentId, NodeList nodes) {
        if (null != nodes) {
            for (int i = 0; i < nodes.getLength(); i++) {
                resources.add(new XMLResourceImpl(collection, documentId, nodes.item(i)));
            }
        }
    }

    public Resource getResource(long index) throws XMLDBException {
        if (index < 0 || index >= resources.size()) {
            throw new XMLDBException(ErrorCodes.NO_SUCH_RESOURCE, "No resource at index " + index);
        }
        return (Resource) resources.get((int) index);
    }

    public void addResource(Resource res) throws XMLDBException {
        resources.add(res);
    }

    public void removeResource(long index) throws XMLDBException {
        getResource(index);
        resources.remove((int) index);
    }

    /**
     * @return an iterator over the resources held when it was made
     */
    public ResourceIterator getIterator() throws XMLDBException {
        final List snapshot = new ArrayList(resources);
        return new ResourceIterator() {
            private int next = 0;

            public boolean hasMoreResources() {
                return next < snapshot.size();
            }

            public Resource nextResource() throws XMLDBException {
                if (next >= snapshot.size()) {
                    throw new XMLDBException(ErrorCodes.NO_SUCH_RESOURCE, "No more resources");
                }
                return (Resource) snapshot.get(next++);
            }
        };
    }

    /**
     * @return one XML resource holding all members, each inside a resource element of a
     *         resource-set element
     */
    public Resource getMembersAsResource() throws XMLDBException {
        return new XMLResourceImpl(collection, null, null, XmlHelper.resourceSetToString(this));
    }

    public long getSize() throws XMLDBException {
        return resources.size();
    }

    public void clear() throws XMLDBException {
        resources.clear();
    }

    /**
     * @return a set holding the same resources, whose own list can change independently
     */
    public Object clone() throws CloneNotSupportedException {
        ResourceSetImpl rc = (ResourceSetImpl) super.clone();
        rc.resources = new ArrayList(resources);
        return rc;
    }
}
