package no.dravivio.common.db.xmldb.local.modules;

import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import no.dravivio.common.Logger;
import no.dravivio.common.db.xmldb.local.ResourceSetImpl;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.ResourceSet;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;
import org.xmldb.api.sdk.modules.SimpleXPathQueryService;

/**
 * XPath queries over the XML resources of a local collection. Each node found becomes one
 * XMLResource of the result, identified by the document it was found in.
 */
public class XPathQueryServiceImpl extends SimpleXPathQueryService {

    private final Logger cat = Logger.getLogger("common.db.access.query.axxlocal");

    /**
     * Queries every XML resource of the collection; a resource the query fails on is logged and
     * left out.
     */
    public ResourceSet query(String xpath) throws XMLDBException {
        ResourceSetImpl rc = new ResourceSetImpl(collection);
        String[] ids = collection.listResources();
        for (int i = 0; i < ids.length; i++) {
            Resource res = collection.getResource(ids[i]);
            if (res instanceof XMLResource) {
                try {
                    rc.addResource(res.getId(), select((XMLResource) res, xpath));
                } catch (XMLDBException e) {
                    cat.warn("XPath query '" + xpath + "' failed on resource '" + ids[i] + "'", e);
                }
            }
        }
        return rc;
    }

    /**
     * @return the nodes found, or null if there is no such XML resource
     */
    public ResourceSet queryResource(String id, String xpath) throws XMLDBException {
        ResourceSetImpl rc = null;
        Resource res = collection.getResource(id);
        if (res instanceof XMLResource) {
            rc = new ResourceSetImpl(collection);
            rc.addResource(res.getId(), select((XMLResource) res, xpath));
        }
        return rc;
    }

    private NodeList select(XMLResource res, String xpath) throws XMLDBException {
        Node dom = res.getContentAsDOM();
        XPath xp = XPathFactory.newInstance().newXPath();
        if (!namespaces.isEmpty()) {
            xp.setNamespaceContext(new NamespaceContext() {
                public String getNamespaceURI(String prefix) {
                    String uri = (String) namespaces.get(prefix);
                    return null == uri ? XMLConstants.NULL_NS_URI : uri;
                }

                public String getPrefix(String uri) {
                    Iterator it = getPrefixes(uri);
                    return it.hasNext() ? (String) it.next() : null;
                }

                public Iterator getPrefixes(String uri) {
                    java.util.List l = new java.util.ArrayList();
                    Iterator it = namespaces.entrySet().iterator();
                    while (it.hasNext()) {
                        java.util.Map.Entry e = (java.util.Map.Entry) it.next();
                        if (e.getValue().equals(uri)) {
                            l.add(e.getKey());
                        }
                    }
                    return l.iterator();
                }
            });
        }
        try {
            return (NodeList) xp.evaluate(xpath, dom, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            throw new XMLDBException(org.xmldb.api.base.ErrorCodes.VENDOR_ERROR, "Invalid XPath '" + xpath + "': " + e.getMessage(), e);
        }
    }
}
