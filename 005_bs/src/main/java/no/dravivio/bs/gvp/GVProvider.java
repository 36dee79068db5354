package no.dravivio.bs.gvp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import no.dravivio.bs.dyndata.DataSubscription;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.Logger;
import no.dravivio.common.as.BaseService;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.db.Storage;
import no.dravivio.common.msg.CommunicationException;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.DefaultMo;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.OperationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xmldb.api.base.Resource;

/**
 * The graphic views provider: reads maps (XML documents of the "map" or "template" storage, or
 * files) through the graphical cache when the service "GraphicalCacheService" runs in this
 * process, resolves their variables against a MOID and makes the data subscription of their
 * objects; and finds the topology links between the managed elements shown.
 */
public class GVProvider extends DefaultMo implements GVProviderMBean {

    /** The name of the graphical cache service. */
    public static final String CACHE_SERVICE = "GraphicalCacheService";

    private static Logger log = Logger.getLogger();

    public ReadResponse loadMap(String location) {
        return loadMap(location, null);
    }

    public ReadResponse loadMap(String location, MOID moid) {
        String path = location;
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        String storageId = GraphicalCacheService.DS_MAP;
        int sep = path.indexOf("://");
        if (sep >= 0) {
            storageId = path.substring(0, sep);
            path = path.substring(sep + 3);
        }
        // without a protocol: a file when there is one (the error map of the settings, maps.error)
        Object content = "file".equals(storageId) || sep < 0 && new File(path).isFile() ? readFile(path)
            : getContent(storageId, path);
        if (content == null) {
            throw new OperationException("No map " + location);
        }
        Document doc = toDocument(content, location);
        DataSubscription sub = new SubscriptionFactory().getDataSubcriptions(doc, moid);
        return new ReadResponse(doc, sub);
    }

    /**
     * The content of a resource of a storage: from the graphical cache when it runs in this
     * process, else from the storage.
     *
     * @return the content (text of an XML resource, bytes of a binary one), or null if there is no
     *         such resource
     */
    public static Object getContent(String storageId, String path) {
        BaseService cache = ServiceLocator.getInstance().lookup(CACHE_SERVICE, false);
        try {
            if (cache instanceof GraphicalCacheService) {
                return ((GraphicalCacheService) cache).get(storageId, path);
            }
            Resource res = Storage.getInstance().getResource(storageId, path);
            return res == null ? null : res.getContent();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new CommunicationException("Could not read " + storageId + "://" + path + ": " + e.getMessage());
        }
    }

    private static byte[] readFile(String path) {
        File f = new File(path);
        if (!f.isFile()) {
            return null;
        }
        byte[] data = new byte[(int) f.length()];
        try (InputStream in = new FileInputStream(f)) {
            int off = 0;
            while (off < data.length) {
                int n = in.read(data, off, data.length - off);
                if (n < 0) {
                    break;
                }
                off += n;
            }
        } catch (IOException e) {
            throw new CommunicationException("Could not read " + path + ": " + e.getMessage());
        }
        return data;
    }

    /**
     * A new document of the content, so that resolving variables does not change cached content.
     */
    private static Document toDocument(Object content, String location) {
        try {
            if (content instanceof Document) {
                return (Document) ((Node) content).cloneNode(true);
            }
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            if (content instanceof byte[]) {
                return builder.parse(new ByteArrayInputStream((byte[]) content));
            }
            return builder.parse(new InputSource(new StringReader(content.toString())));
        } catch (Exception e) {
            throw new OperationException("Map " + location + " is no XML document: " + e.getMessage(), e);
        }
    }

    /**
     * Links and trunks get the attributes "A" and "Z" (the managed elements of their ends) and a
     * subscription for the alarms of each, with the object id of the link as source id.
     */
    public LinkResponse getLinks(Map objects) throws MBeanException {
        LinkMesh mesh = new LinkMesh(objects);
        try {
            List nodes = new ArrayList();
            addLinks(mesh.getLinkIterator(), nodes);
            addLinks(mesh.getTrunkIterator(), nodes);
            DataSubscription sub = new DataSubscription();
            for (Iterator it = nodes.iterator(); it.hasNext();) {
                LinkNode node = (LinkNode) it.next();
                MOID link = node.getLink();
                String srcId = link.getObjectId().toString();
                if ("TOPOLOGYTRUNK".equals(node.getAggregationType())) {
                    sub.addTopologyTrunkAggregation(link, srcId);
                } else {
                    sub.addTopologyLinkAggregation(link, srcId);
                }
            }
            return new LinkResponse((LinkNode[]) nodes.toArray(new LinkNode[nodes.size()]), sub);
        } finally {
            mesh.cleanUp();
        }
    }

    private static void addLinks(AxxIterator iter, List nodes) {
        while (iter.hasNext()) {
            Object[] batch = iter.next_n(10);
            if (batch == null || batch.length == 0) {
                break;
            }
            for (int i = 0; i < batch.length; i++) {
                AttributeList atts = (AttributeList) batch[i];
                if (atts.getAttribute("A") == null) {
                    atts.add("A", atts.getValue("ANe"));
                }
                if (atts.getAttribute("Z") == null) {
                    atts.add("Z", atts.getValue("ZNe"));
                }
                nodes.add(new LinkNode(atts));
            }
        }
    }

    /**
     * "map://default/&lt;class&gt;.xml" of the first of the MOID's class and its ancestor classes
     * that has such a map; that of the class itself when none has.
     */
    public String getDefaultMapId(MOID moid) {
        String cls = moid.getClassname();
        List classes = new ArrayList();
        classes.add(cls);
        ManagementServer server = (ManagementServer) ServiceLocator.getInstance().lookup("ManagementServer", false);
        if (server != null) {
            try {
                Set ancestors = server.getAncestors(cls);
                if (ancestors != null) {
                    classes.addAll(ancestors);
                }
            } catch (RuntimeException e) {
                log.debug("No ancestors of " + cls + ": " + e.getMessage());
            }
        }
        for (Iterator it = classes.iterator(); it.hasNext();) {
            String path = "default/" + it.next() + ".xml";
            try {
                if (Storage.getInstance().getResource(GraphicalCacheService.DS_MAP, path) != null) {
                    return GraphicalCacheService.DS_MAP + "://" + path;
                }
            } catch (Exception e) {
                log.debug("No map " + path + ": " + e.getMessage());
            }
        }
        return GraphicalCacheService.DS_MAP + "://default/" + cls + ".xml";
    }
}
