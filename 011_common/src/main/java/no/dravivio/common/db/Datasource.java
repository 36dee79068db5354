/*
 * Wraps a set of prioritized XML:DB collections behind the IXmlPersistency calls, so that each
 * read, write and query shown here goes to the first collection in the sorted bag, the root.
 * Connections are added one at a time by setConnectionInfo, each built from a configuration
 * Hashtable. setChain then links each collection to the next, so that setBinaryResource with an
 * Object can also update the trailing one. DOM documents and serializable objects are turned into
 * XML text or bytes here before they reach the root. cleanUp closes every collection and drops
 * both lists, after which calls that go through the root cannot be served.
 */
package no.dravivio.common.db;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.ICleanUp;

import org.apache.commons.collections.SortedBag;
import org.apache.commons.collections.bag.TreeBag;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.ResourceSet;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.BinaryResource;
import org.xmldb.api.modules.XMLResource;

/**
 * Logical datasource as a collection of underlying physical connections.
 * Reads, writes and queries go to the connection with the highest priority (the root).
 */
public class Datasource extends AbstractXmlPersistency implements ICleanUp {

	/**
	 * Passed as the storage id when cleanUp collects the connections to close.
	 */
	private String name;
	/**
	 * Configuration Hashtables in the order they were added, each left holding only the entries
	 * that setConnectionInfo did not consume; exposed read-only through getConnectionInfo.
	 */
	private ArrayList connectionInfos;
    //Physical connections, ordered by priority; the first one is the root.
    private SortedBag connections;

    private String description = "";

    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }

    public Datasource(String name) {
    	this.setName(name);
    	this.connectionInfos = new ArrayList();
        // The outer PrioritizedCollection instance is created only to build its inner Comparator,
        // which sets the order of the bag and thus which connection getRoot returns.
        this.connections = new TreeBag( new PrioritizedCollection( ).new Comparator( ) );
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Creates a prioritized connection from the given info and keeps the remaining info.
     * @param connectionInfo Hashtable with the keys uri, class, priority, cache-policy and alias;
     * the remaining entries are passed on to the connection
     */
    public void setConnectionInfo(Hashtable connectionInfo) {
        // Each recognised key is removed rather than read, so init below receives only the extra
        // entries, and connectionInfos stores the same reduced table.
        String uri = (String)connectionInfo.remove("uri");
        String cls = (String)connectionInfo.remove("class");
        String priStr = (String)connectionInfo.remove("priority");
        Hashtable cacheCfg = (Hashtable)connectionInfo.remove("cache-policy");
        // These defaults apply only when no cache-policy table is given: caching off, write-back
        // and mirroring 'never'. With a table, any key it lacks yields null instead of the
        // default.
        String cacheEnabled = "false";
        String wbPolicy = "never";
        String mirrorPolicy = "never";
        String alias = (String)connectionInfo.remove("alias");
        if (null != cacheCfg) {
        	cacheEnabled = (String)cacheCfg.get("enabled");
        	wbPolicy = (String)cacheCfg.get("writeBackPolicy");
        	mirrorPolicy = (String)cacheCfg.get("mirrorPolicy");
        }
        PrioritizedCollection pc = null;
    	try {
    		pc = new PrioritizedCollection(name, uri, cls);
    		int pri = -1;
    		try {
    			// A missing or non-numeric priority fails here, so the setters after this point
    			// are skipped for that connection.
    			pri = Integer.parseInt(priStr);
    		} catch (NumberFormatException nfe) {
	    		throw new InitializeException("Unknown priority.", nfe);
    		}
    		pc.setPriority(pri);
    		pc.init(connectionInfo);
    		// Caching is on only when the value is exactly 'enabled'; 'true' or null leave it off.
    		pc.setCacheEnabled("enabled".equals(cacheEnabled));
    		pc.setWriteBackPolicy(wbPolicy);
    		pc.setMirrorPolicy(mirrorPolicy);
    		pc.setAlias(alias);
    	} catch (InitializeException ie) {
    		Storage.fwCat.warn("Failed to initialize prioritized collection properly; will attempt to continue - however state is undefined.\nConnection info: " + connectionInfo, ie); //$NON-NLS-1$
    	}
    	// Runs even when setup above failed, so the connection and its info are still recorded, as
    	// the warning says. setChain links only the connections present when it runs.
    	this.connections.add(pc);
    	this.connectionInfos.add(connectionInfo);
    }

    @Override
    public String toString() {
    	StringBuffer sb = new StringBuffer();
    	sb.append(name);
    	sb.append(": {");

    	for(Iterator it = connections.iterator(); it.hasNext(); ) {
    		PrioritizedCollection pc = (PrioritizedCollection)it.next();
    		// Yields, for example, 'main: {[enabled: true, priority: 1, uri: u1],[enabled: false,
    		// priority: 2, uri: u2]}'.
    		sb.append("[enabled: "); sb.append(pc.getCacheEnabled()); sb.append(", priority: "); sb.append(pc.getPriority()); sb.append(", uri: "); sb.append(pc.getConnectionUri()); sb.append("]");
    		if (it.hasNext()) {
    			sb.append(",");
    		}
    	}
    	sb.append("}");

    	return sb.toString();
    }

    /**
     * @see no.dravivio.common.db.IXmlPersistency#getDocument(java.lang.String, java.lang.String)
     */
    public Document getDocument(String storageId, String path) throws XMLDBException {
        Document rc = null;
		PrioritizedCollection root = null;
		// Only the lookup of the root is guarded; the resource read below runs outside the lock.
		synchronized(connections) {
			root = getRoot();
		}
		if (null != root) {
	        Resource res = root.getResource(path);
	        // A binary resource falls through to null without logging; only a missing resource is
	        // logged.
	        if (null != res && "XMLResource".equals(res.getResourceType())) { //$NON-NLS-1$
	        	XMLResource xmlRes = (XMLResource)res;
	        	Node node = xmlRes.getContentAsDOM();
	        	// A DOM node that is not a whole Document also yields null.
	        	if (node instanceof Document) {
	        		rc = (Document)node;
	        	} else if (Storage.accessCat.isDebugEnabled()) {
	        		Storage.accessCat.debug("Resource (" + path + ")is a DOM node, but not a document ( " + node.getClass().getName() + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	        	}
	        } else if (null == res) {
	        	Storage.accessCat.debug("No such document: [" + storageId + "]/" + path);
	        }
		}
        return rc;
    }

    /**
     * @see no.dravivio.common.db.IXmlPersistency#getResourceAttributeString(java.lang.String, java.lang.String)
     */
    public String getResourceAttributeString(String storageId, String xpath) throws XMLDBException {
        String rc = null;
        // A null xpath returns null without touching the root.
        if (null != xpath) {
        	PrioritizedCollection root = getRoot();
        	ResourceSet rs = root.queryForResourceSet(storageId, xpath);
            // An empty or null result set gives null. With several results only the first is used,
            // and it must be an XML attribute node or an exception is thrown.
            if (null != rs && 0 < rs.getSize()) {
            	Resource res = rs.getResource(0);
            	if (!"XMLResource".equals(res.getResourceType())) { //$NON-NLS-1$
            		throw new XMLDBException(ErrorCodes.VENDOR_ERROR, "Query didn't return XML: " + xpath); //$NON-NLS-1$
            	}
            	Node node = ((XMLResource)res).getContentAsDOM();

            	if (Node.ATTRIBUTE_NODE != node.getNodeType()) {
            		throw new XMLDBException(ErrorCodes.VENDOR_ERROR, "Query didn't return an attribute: " + xpath); //$NON-NLS-1$
            	}
				Attr attr = (Attr)node;
				rc = attr.getValue();
            }
        }
        return rc;
    }

    /**
     * @see no.dravivio.common.db.IXmlPersistency#getResource(java.lang.String, java.lang.String)
     */
    public Resource getResource(String storageId, String path) throws XMLDBException {
        Resource rc = null;
        PrioritizedCollection root = getRoot();
        rc = root.getResource(path);
        return rc;
    }

    /**
     * Returns the bag's first element under its comparator. On an empty bag TreeBag.first throws
     * NoSuchElementException, so every caller needs at least one added connection.
     */
    private PrioritizedCollection getRoot() {
    	return (PrioritizedCollection)connections.first();
    }

	/**
	 * Set the next pointers. See {@link PrioritizedCollection#setTrailing(PrioritizedCollection)}
	 */
	public void setChain() {
		// With zero or one connection there is nothing to link, and trailing pointers stay as they
		// are.
		if (1 < connections.size()) {
			PrioritizedCollection[] arr = new PrioritizedCollection[connections.size()];
			connections.toArray(arr);

			PrioritizedCollection head = null;
			PrioritizedCollection tail = null;
			// Links each element to its successor in bag order. For connections A, B and C this
			// makes A trail to B and B trail to C, while C gets no new trailing collection.
			for(int i = 0; i < arr.length - 1; i++) {
				head = arr[i];
				tail = arr[i+1];
				// Equal priorities only produce a warning; the one first in bag order, marked '*',
				// still becomes the head of the pair.
				if (head.getPriority() == tail.getPriority()) {
					Storage.fwCat.warn("Connections have same priority (" + head.getPriority() + "): '" + head.getConnectionUri() + "'* and '" + tail.getConnectionUri() + "'\n" + "('*' = precedence)");
				}
				head.setTrailing(tail);
			}
		}
	}

    /**
     * @see no.dravivio.common.db.IXmlPersistency#setDocument(java.lang.String, java.lang.String, org.w3c.dom.Document, boolean)
     */
    public void setDocument(String storageId, String path, Document doc, boolean overwrite) throws XMLDBException {
        // Serializes the DOM and reuses the String variant, so both paths share the type check and
        // the overwrite handling.
        String xml = domToString(doc);
        setDocument(storageId, path, xml, overwrite);
    }

    /**
     * @see no.dravivio.common.db.IXmlPersistency#setDocument(java.lang.String, java.lang.String, java.lang.String, boolean)
     */
    public void setDocument(String storageId, String path, String xml, boolean overwrite) throws XMLDBException {
        // Fetches the existing XMLResource at the path or creates a new one in the root; if the
        // path holds a binary resource, assertResource throws before any content is set.
        XMLResource resource = (XMLResource)assertResource(path, "XMLResource"); //$NON-NLS-1$
        if (null != resource) {
			resource.setContent(xml);
	        // When the resource exists and overwrite is false, setResource stores nothing, so the
	        // content set above is not written.
	        setResource(storageId, path, resource, overwrite);
		} else {
			throw new XMLDBException(
				ErrorCodes.VENDOR_ERROR, "Asserted resource was null?"
			);
		}
    }

    /**
     * Returns the existing resource when its type matches, otherwise creates one through the
     * root's createResource; a created resource is not stored until setResource runs.
     */
    private Resource assertResource(String path, String type) throws XMLDBException {
        Resource rc = null;
        PrioritizedCollection pc = getRoot();
        Resource res = pc.getResource(path);
        if (null != res) {
            if (!res.getResourceType().equals(type)) {
                throw new XMLDBException(
                	ErrorCodes.VENDOR_ERROR,
                	"Existing resource '" + path + "' is of type '" + res.getResourceType() + "', requested type was '" + type); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            rc = res;
        } else {
	        rc = pc.createResource(path, type);
		}
        return rc;
    }

    /**
     * @see no.dravivio.common.db.IXmlPersistency#setBinaryResource(java.lang.String, java.lang.String, java.io.Serializable, boolean)
     */
    public void setBinaryResource(String storageId, String path, Serializable item, boolean overwrite) throws XMLDBException, java.io.IOException {
		PrioritizedCollection pc = getRoot();
		// Uses standard Java object serialization; the bytes go to the root only, with no trailing
		// update.
		byte[] theBytes = objectToBytes(item);
		pc.setBinaryResource(storageId, path, theBytes, overwrite);
    }

	private byte[] objectToBytes(Serializable item) throws java.io.IOException {
		byte[] rc = null;
		java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
		java.io.ObjectOutputStream oos = new java.io.ObjectOutputStream(baos);
		oos.writeObject(item);
		rc = baos.toByteArray();
		return rc;
	}

    /**
     * @see no.dravivio.common.db.IXmlPersistency#setBinaryResource(java.lang.String, java.lang.String, org.xmldb.api.modules.BinaryResource, boolean)
     */
    public void setBinaryResource(String storageId, String path, BinaryResource item, boolean overwrite) throws XMLDBException {
        // Hands the resource unchanged to setResource, so a null item removes the path whenever
        // storing is allowed.
        setResource(storageId, path, item, overwrite);
    }

    /**
     * Reads the whole stream and stores its bytes in the root collection.
     * @see no.dravivio.common.db.IXmlPersistency#setBinaryResource(java.lang.String, java.lang.String, java.io.InputStream, boolean)
     */
    public void setBinaryResource(String storageId, String path, java.io.InputStream item, boolean overwrite) throws XMLDBException {
    	byte[] bytes = streamToBytes(item);
    	// streamToBytes returns null only when a read fails, so a failed read surfaces here as an
    	// XMLDBException.
    	if (null == bytes) {
    		throw new XMLDBException(ErrorCodes.VENDOR_ERROR, "Failed to read stream for resource: " + path); //$NON-NLS-1$
    	}
        PrioritizedCollection pc = getRoot();
        pc.setBinaryResource(storageId, path, bytes, overwrite);
    }

    /**
     * Convert an InputStream to a byte array
     * @param item InputStream
     * @return byte[] or null
     */
    private byte[] streamToBytes(java.io.InputStream item) {
        // Returns null when reading fails; the stream is always closed.
        try {
            // Invariant: after each read, the buffer keeps at least block_size free bytes past
            // size, so read(buf, size, block_size) stays in bounds. Example with a 3000-byte
            // stream: read 2048 and grow to 4096; read 952 (size 3000), and since 3000+2048 > 4096
            // grow to 8192; read returns -1; the 3000 bytes are copied out.
            int block_size = 2048;
            byte[] buf = new byte[block_size];
            int size = 0;
            while (true) {
                int read = item.read(buf, size, block_size);
                if (0 > read) {
                    break;
                }
                size += read;

                // check to increase array size
                if (size + block_size > buf.length) {
                    byte temp[] = new byte[2 * buf.length];
                    System.arraycopy(buf, 0, temp, 0, buf.length);
                    buf = temp;
                }
            }
            byte[] rc = null;

            if (size == buf.length) {
                rc = buf;
            } else {
	            rc = new byte[size];
	            System.arraycopy(buf, 0, rc, 0, size);
			}
            return rc;
        } catch (java.io.IOException ioe) {
        	Storage.writeCat.error("Exception occurred when decoding stream.", ioe);
        } finally {
            // Closing runs on both success and failure; a close error is only logged and does not
            // change the result.
            try {
                item.close();
            } catch (java.io.IOException ioe) {
                Storage.writeCat.warn("Exception occurred when closing stream.", ioe);
            }
        }
        return null;
    }

    public BinaryResource getBinaryResource(String storageId, String resource) throws XMLDBException {
    	BinaryResource rc = null;
    	// Reads through getResource, so only the root is searched; an XML resource found there
    	// gives null with a warning.
    	Resource res = getResource(storageId, resource);
    	if (null != res) {
	    	if (res instanceof BinaryResource) {
	    		rc = (BinaryResource)res;
	    	} else {
	    		Storage.accessCat.warn("Resource is XMLResource: [" + storageId + "]/" + resource);
	    	}
    	}
    	return rc;
	}

	/**
	 * Each of the four query methods hands the call straight to the root collection; the other
	 * connections are not queried.
	 */
	public AxxIterator query(String storageId, String query) throws XMLDBException {
		AxxIterator rc = null;
		PrioritizedCollection root = getRoot();
		rc = root.query(storageId, query);
		return rc;
	}

	public ResourceSet queryXmlDb(String storageId, String query) throws XMLDBException {
		ResourceSet rc = null;
		PrioritizedCollection root = getRoot();
		rc = root.queryXmlDb(storageId, query);
		return rc;
	}

	public AxxIterator queryResource(String storageId, String resource, String query) throws XMLDBException {
		AxxIterator rc = null;
		PrioritizedCollection root = getRoot();
		rc = root.queryResource(storageId, resource, query);
		return rc;
	}

	public ResourceSet queryXmlDbResource(String storageId, String resource, String query) throws XMLDBException {
		ResourceSet rc = null;
		PrioritizedCollection root = getRoot();
		rc = root.queryXmlDbResource(storageId, resource, query);
		return rc;
	}

	/**
	 * See also {@link PrioritizedCollection#getCollection()}
	 */
	public synchronized List getCollectionsForStorage(String storageId) throws XMLDBException {
		// storageId is not used. The result is a new list of every connection in bag order, root
		// first, or an empty list once cleanUp has set connections to null.
		ArrayList rc = new ArrayList();
		if (null != connections) {
			Iterator it = connections.iterator();
			while(it.hasNext()) {
				PrioritizedCollection element = (PrioritizedCollection)it.next();
				rc.add(element);
			}
		}
		return rc;
	}


	/**
	 * Store the resource in the root collection, or remove the path when the resource is null.
	 * An existing resource in the root collection is only replaced when overwrite is set.
	 * @param storageId String
	 * @param path String
	 * @param resource Resource
	 * @param overwrite boolean
	 * @throws XMLDBException
	 */
	public void setResource(String storageId, String path, Resource resource, boolean overwrite) throws XMLDBException {
    	// Example: if the root already holds the path and overwrite is false, nothing is stored or
    	// removed; if the path is absent, the resource is stored whatever overwrite says, and a
    	// null resource leads to a remove.
    	PrioritizedCollection pc = getRoot();
    	boolean doStore = true;
        if (null != pc.getResource(path)) {
        	if (overwrite) {
	        	if (Storage.writeCat.isDebugEnabled()) {
	        		Storage.writeCat.debug("Overwriting resource [" + storageId + "]/" + path);
	        	}
	        	doStore = true;
        	} else {
	        	if (Storage.writeCat.isDebugEnabled()) {
	        		Storage.writeCat.debug("Keeping resource [" + storageId + "]/" + path);
	        	}
	        	doStore = false;
        	}
        }
        if (doStore) {
			if (null != resource) {
	        	if (Storage.writeCat.isDebugEnabled()) {
	        		Storage.writeCat.debug("Storing resource: " + resource.getId());
	        	}
				pc.storeResource(resource);
			} else {
	        	if (Storage.writeCat.isDebugEnabled()) {
	        		Storage.writeCat.debug("Removing resource: " + path);
	        	}
				pc.removeResource(path, null);
			}
        }
	}

	/**
	 * The bytes go only to the root; unlike the Object variant, the trailing collection is not
	 * updated.
	 */
	public void setBinaryResource(String storageId, String path, byte[] item, boolean overwrite) throws XMLDBException {
    	PrioritizedCollection pc = getRoot();
        pc.setBinaryResource(storageId, path, item, overwrite);
	}

	public void cleanUp() {
		try {
			// Passing name filters nothing, since getCollectionsForStorage returns every
			// connection.
			List l = getCollectionsForStorage(name);
			Iterator it = l.iterator();
			while(it.hasNext()) {
				PrioritizedCollection pc = (PrioritizedCollection)it.next();
				try {
					// Each close is tried on its own, so one failing collection does not stop the
					// others from closing.
					pc.close();
				} catch (XMLDBException xe) {
					Storage.fwCat.warn("Exception occurred when closing collection '" + pc.getName() + "'", xe);
				}
			}
			if (null != connections) connections.clear();
			// After this, getRoot and the methods built on it fail, while getConnectionInfo and
			// getCollectionsForStorage return empty lists.
			connections = null;
			if (null != connectionInfos) {
				connectionInfos.clear();
				connectionInfos = null;
			}
		} catch (XMLDBException e) {
			Storage.fwCat.warn("Exception occurred when closing down Datasource '" + name + "'", e);
		}
	}

	public void setBinaryResource(String storageId, String path, Object object, boolean overwrite) throws XMLDBException {
    	PrioritizedCollection root = getRoot();
        if (null != root) {
        	//Do the root connection; a null object removes the resource
        	if (null != object) {
				root.setObject(path, object, overwrite);
			} else {
				root.removeResource(path, null);
			}
    		//Update the trailing collection, if present
        	PrioritizedCollection trail = root.getTrailing();
        	// Only the root's direct trailing collection, as set by setChain, is updated. It
        	// receives the same object, null included, with the same overwrite flag.
        	if (null != trail) {
				trail.setObject(path, object, overwrite);
			}

        } else {
        	throw new org.xmldb.api.base.XMLDBException(org.xmldb.api.base.ErrorCodes.NO_SUCH_RESOURCE, "No root in PrioritizedCollection");
        }
	}

	public List getConnectionInfo( ) {
		List l;
		// After cleanUp a fresh empty list is returned. Otherwise it is a read-only view of the
		// live list, so later setConnectionInfo calls show through it.
		if (null == this.connectionInfos) {
			l = new ArrayList();
	    }
	    else {
	    	l = Collections.unmodifiableList( this.connectionInfos );
	    }
		return l;
	}

	/**
	 * @return true if the URI of the root connection contains "axxlocal"
	 */
    public boolean isLocal() {
    	boolean res = false;
    	// The root, the same element getRoot returns, is the connection that is checked.
    	PrioritizedCollection last = (PrioritizedCollection)connections.first();
    	String conUri = last.getConnectionUri();
    	if (conUri.indexOf("axxlocal") != -1) { //$NON-NLS-1$
    		res = true;
    	}
    	return res;
    }
}
