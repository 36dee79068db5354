/*
 * Runs XPath expressions against the XML resources of a relational backend collection. It loads
 * each document as a DOM and evaluates the expression through a reflectively located XPathAPI
 * class. Each document's resulting node list is added to a local-module ResourceSetImpl, keyed by
 * the resource id. query walks every resource in the collection, while queryResource targets one
 * resource by id. In both, a failing evaluation is logged and the document is left out rather than
 * aborting the call. setCollection has to be called before either query method.
 */
package no.dravivio.common.db.xmldb.rdbms.modules;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import no.dravivio.common.Logger;
import no.dravivio.common.db.xmldb.local.ResourceSetImpl;
import no.dravivio.common.db.xmldb.rdbms.CollectionImpl;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.ResourceSet;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;
import org.xmldb.api.sdk.modules.SimpleXPathQueryService;

/**
 * A simple XPath service implementation that uses apache xalan's XPathAPI class.
 *  
 */
public class XPathQueryServiceImpl extends SimpleXPathQueryService {

    private CollectionImpl collection = null;

    private Logger cat;

    public XPathQueryServiceImpl() {
        super();
        // Warnings from failed XPath evaluations go to this logger category.
        cat = Logger.getLogger("common.db.access.query.rdbms");
    }

    /*
     *  (non-Javadoc)
     * @see org.xmldb.api.base.Service#getName()
     */
    public String getName() throws XMLDBException {
        return "XPathQueryService";
    }

    /*
     *  (non-Javadoc)
     * @see org.xmldb.api.base.Service#getVersion()
     */
    public String getVersion() throws XMLDBException {
        return "1.0";
    }

    /*
     *  (non-Javadoc)
     * @see org.xmldb.api.sdk.modules.SimpleXPathQueryService#setCollection(org.xmldb.api.base.Collection)
     */
    public void setCollection(Collection col) throws XMLDBException {
        // The cast throws ClassCastException for any collection that is not a CollectionImpl.
        collection = (CollectionImpl) col;
    }

    /*
     *  (non-Javadoc)
     * @see org.xmldb.api.modules.XPathQueryService#query(java.lang.String)
     */
    public ResourceSet query(String query) throws XMLDBException {

        // The resource ids are listed once up front. Each resource is then loaded separately, so a
        // resource that returns null is simply skipped.
        String[] resources = collection.listResources();
        ResourceSetImpl result = new ResourceSetImpl(collection);

        for (int i = 0; i < resources.length; i++) {
            Resource res = collection.getResource(resources[i]);
            // Resources of any other type, such as binary rows, are skipped.
            if (res != null && res.getResourceType().equals("XMLResource")) {
                XMLResource doc = (XMLResource) res;
                // This cast sits outside the try block, so a non-Document DOM node ends the whole
                // query with an exception instead of being logged.
                Document content = (Document) doc.getContentAsDOM();
                try {
                    // XPathAPI is in different locations in different jdks
                    NodeList nl = selectNodeList(content, query);
                    result.addResource(doc.getId(), nl);
                } catch (Exception e) {
                    // A failure in one document only loses that document's matches. The remaining
                    // resources are still queried.
                    cat.warn(
                            "Exception occurred during XPath query.", e);
                }
            }
        }
        return result;
    }

    /*
     *  (non-Javadoc)
     * @see org.xmldb.api.modules.XPathQueryService#queryResource(java.lang.String, java.lang.String)
     */
    public ResourceSet queryResource(String resource, String xpath)
            throws XMLDBException {
        // The result stays null when the resource does not exist or is not an XML resource.
        // Callers must handle null as well as an empty set.
        ResourceSetImpl rc = null;
        Resource r = collection.getResource(resource);
        if(null != r && r.getResourceType().equals("XMLResource")) {
            rc = new ResourceSetImpl(collection);
            XMLResource doc = (XMLResource) r;
            Document content = (Document) doc.getContentAsDOM();
            try {
                NodeList nl = selectNodeList(content, xpath);
                rc.addResource(doc.getId(), nl);
            } catch (Exception e) {
                // On an evaluation failure, the empty set created above is still returned.
                cat.warn("Exception occurred during XPath query '"+ xpath +
                        "' on resource '" + r.getId() + "'.", e);
            }
        }
        return rc;
    }

    /**
     * Need a separate method to get the class, since xalan is located
     * in different packages in different jdks
     * 
     * @param content Document
     * @param xPath String
     * @throws SecurityException
     * @throws NoSuchMethodException
     * @throws ClassNotFoundException
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     * @return NodeList
     */
    public NodeList selectNodeList(Document content, String xPath)
            throws SecurityException, NoSuchMethodException,
            ClassNotFoundException, IllegalArgumentException,
            IllegalAccessException, InvocationTargetException {
        // The class is looked up again on every call. No reference to it is cached between calls.
        Class xPathAPI;
        try {
            // The standalone package name is tried first. The name bundled inside the JDK is the
            // fallback, and if neither exists a ClassNotFoundException reaches the caller.
            xPathAPI = Class.forName("org.apache.xpath.XPathAPI");
        } catch (ClassNotFoundException cNfE) {
            xPathAPI = Class
                    .forName("com.sun.org.apache.xpath.internal.XPathAPI");
        }
        Method method = xPathAPI.getMethod("selectNodeList", new Class[] {
                Node.class, String.class });
        // selectNodeList is static, so it is invoked with a null target. An exception thrown
        // inside it arrives wrapped in InvocationTargetException.
        return (NodeList) method.invoke(null, new Object[] { content, xPath });
    }

}
