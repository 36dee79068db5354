package no.dravivio.common.db.xmldb.rdbms;

import no.dravivio.common.Logger;

/**
 *
 * Title: ResourceIteratorImpl<br>
 * Description: Implementation of a ResourceIterator for access to each Resource in a ResultSetX implementation.<br>
 */
public class ResourceIteratorImpl implements org.xmldb.api.base.ResourceIterator, no.dravivio.common.ICleanUp {

    /** Container */
    private ResourceSetImpl resImpl;
    /** We won't get the Resource itself until checking it for actual content.*/
    private org.xmldb.api.base.Resource nextRes = null;
    /** The current index of the resource(set) to get next.*/
    private long nextIdx = 0;

    /** Set the container of the Iterator.
     * @param resImpl ResourceSetImpl
     */
    public ResourceIteratorImpl(ResourceSetImpl resImpl) {
        this.resImpl = resImpl;
    }

    /**
     * Access all resources via an iterator, optimizing for largely sequential access.
     * True as long as more Resources can be retrieved.
     * @throws XMLDBException
     * @return <tt>true</tt> if another call to <tt>nextResource</tt> will succeed.
     */
    public boolean hasMoreResources() throws org.xmldb.api.base.XMLDBException {
        boolean rc=false;
        // test the current index
        try {
            nextRes = resImpl.getResource(nextIdx);
        } catch (org.xmldb.api.base.XMLDBException e) {
            // error code 300 marks the end of the results
            if (300 != e.errorCode) throw e;
            nextRes = null;
        }
        rc = (null != nextRes);
        // return
        return rc;
    }

    /**
     * Return each resource.
     * @throws XMLDBException
     * @return the next Resource.
     */
    public org.xmldb.api.base.Resource nextResource() throws org.xmldb.api.base.XMLDBException {
        org.xmldb.api.base.Resource rc = null;
        // the resource may already have been fetched by hasMoreResources().
        if (null != nextRes) {
            rc = nextRes;
            // The cache is cleared so the next call fetches by index instead of returning the same
            // resource twice.
            nextRes = null;
        } else {
            // The index advances only on a non-null resource, so reaching the end leaves it in
            // place.
            rc = resImpl.getResource(nextIdx);
        }
        // increment idx
        if (null != rc) nextIdx++;
        // return
        return rc;
    }

    /** Clean up invoked objects */
    public void cleanUp() {
        // ResourceSet
        try {
            // This clears the backing ResourceSet itself, not just this iterator. Failures are
            // logged, not thrown.
            resImpl.clear();
        } catch (org.xmldb.api.base.XMLDBException e) {
            Logger.getLogger().error("Exception when closing ResourceSet.", e);
        }
    }
}
