/*
 * Wraps one XML:DB collection as a link in a chain, where a trailing collection is consulted when
 * this one lacks a resource or holds a copy whose digest disagrees with the tail's. Reads go
 * through an LRU resource cache and a digest cache. They may copy tail resources locally under a
 * mirror policy of "never", "always" or semicolon-separated regexes. Writes and removals cascade
 * to the tail under a write-back policy of "never", "always" or comma-separated regexes. Queries
 * prefixed "xpath:" or "sql:" run locally and are merged with, or fall back to, the tail.
 * Modification events evict cached data, trigger mirroring and are forwarded to registered
 * listeners.
 */
package no.dravivio.common.db;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.ChainedAxxIterator;
import no.dravivio.common.EmptyIterator;
import no.dravivio.common.Logger;
import no.dravivio.common.db.support.DigestCache;
import no.dravivio.common.db.support.DigestLruMemoryCache;
import no.dravivio.common.db.support.DigestProvider;
import no.dravivio.common.db.support.ModificationProvider;
import no.dravivio.common.db.support.ResourceCache;
import no.dravivio.common.db.support.ResourceLruMemoryCache;
import no.dravivio.common.db.support.ResourceSetCache;
import no.dravivio.common.db.support.ResourceSetLruMemoryCache;
import no.dravivio.common.db.support.XmlHelper;
import no.dravivio.common.db.xmldb.AxxResourceIterator;
import no.dravivio.common.db.xmldb.local.ResourceSetImpl;
import no.dravivio.common.db.xmldb.local.modules.ZippedResource;
import no.dravivio.common.db.xmldb.rdbms.CollectionImpl;
import no.dravivio.common.db.xmldb.rdbms.modules.BinaryResourceImpl;
import no.dravivio.common.db.xmldb.rdbms.modules.SqlQueryService;

import org.apache.commons.collections.FastArrayList;
import org.w3c.dom.Document;
import org.xmldb.api.DatabaseManager;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Database;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.ResourceSet;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XPathQueryService;

/**
 * <p/>
 * <code>PrioritizedCollection</code> wraps a {@link org.xmldb.api.base.Collection} and
 * adds a sense of priority to the collection, enabling it to be used in a chain of
 * <code>Collections</code>, as well as implements several convenience methods for
 * storing and retrieving XML.
 * </p>
 * 
 * @see org.xmldb.api.base.Collection
 */
public class PrioritizedCollection implements IXmlQuery, IResourceModificationListener, IPrioritizedCollection {
	/**
	 * "never" disables mirroring and "always" mirrors every resource. Any other value is a list of
	 * regexes split on POLICY_REGEX_SEPARATOR, each of which must match the whole resource id.
	 */
	private String mirrorPolicy;
	/**
	 * Name of the wrapped collection, fetched once by getName and returned from here afterwards.
	 */
	private String locallyCachedName = null;
	/**
	 * Next link in the chain: reads fall back to it, and writes and removals cascade to it when
	 * the write-back policy matches.
	 */
	private PrioritizedCollection tail = null;
	/**
	 * Uses the same "never"/"always" keywords as the mirror policy, but its regex list is split on
	 * commas and the tokens are not trimmed.
	 */
	private String wbPolicy;
	/**
	 * Gates only the filling of the resource and digest caches in setResource and getResource;
	 * cached entries are still read and evicted when this is false.
	 */
	private boolean cacheEnabled;
	/**
	 * Lower values sort first in Comparator; compareTo uses priority only as a tiebreaker after
	 * storageId.
	 */
	private int priority;
	private String storageId;
	/**
	 * Looked up through DatabaseManager.getCollection; the part after "://" is also registered on
	 * the driver as a property whose value is storageId.
	 */
	private String connectionUri;
	/**
	 * Fully qualified name of the Database driver class that loadImplementation reuses or
	 * instantiates.
	 */
	private String className;
	/**
	 * Opened lazily and replaced by assertConnection whenever it is missing, reports closed, or
	 * fails its isOpen check.
	 */
	private Collection theCollection;
	private ResourceCache resCache = null;
	private DigestCache digestCache = null;
	/**
	 * Each value is an LRU cache of ResourceSets keyed by query string; close also uses this map
	 * as the lock while it clears all three caches.
	 */
	private transient Map queryCache; // resource name => ResourceSetLruMemoryCache
	/**
	 * A TreeSet, so listeners are ordered and deduplicated through compareTo rather than equals.
	 */
	private transient Set listeners;
	public static final String ERROR_CONNECTION = "Unable to establish connection to Collection.";
	public static final String POLICY_REGEX_SEPARATOR = ";";

	/**
	 * Sorts PrioritizedCollections by ascending priority, so priorities 1 and 5 give -1. With
	 * exactly one null argument, a null o1 gives 1 and a null o2 gives -1, because null fails the
	 * instanceof test below and the earlier result stands. Two distinct non-null objects that are
	 * not both PrioritizedCollections compare as 0.
	 */
	public final class Comparator implements java.util.Comparator {

		public int compare(Object o1, Object o2) {
			int rc = 0;
			PrioritizedCollection p1 = null;
			PrioritizedCollection p2 = null;
			if (o1 == o2) {
				rc = 0;
			}
			else if (null == o1) {
				rc = 1;

			}
			else if (null == o2) {
				rc = -1;

			}
			// Overrides any result from the null checks, but only when both objects are
			// PrioritizedCollections.
			if (o1 instanceof PrioritizedCollection && o2 instanceof PrioritizedCollection) {
				p1 = (PrioritizedCollection) o1;
				p2 = (PrioritizedCollection) o2;
				if (p1.getPriority() < p2.getPriority()) {
					rc = -1;
				}
				else if (p1.getPriority() > p2.getPriority()) {
					rc = 1;
				}
				else {
					rc = 0;
				}
			}
			return rc;
		}
	}

	/**
	 * Creates only the listener set; the caches, URIs and storage id stay null, which is why
	 * resourceModified null-checks the caches.
	 */
	public PrioritizedCollection() {
		listeners = new TreeSet();
	}

	/**
	 * Names the caches after the storage id and URI, e.g. storage id "main" gives "res-main[...]"
	 * and "dig-main[...]". It also subscribes this instance to the shared notification hub.
	 */
	public PrioritizedCollection(String storageId, String theConnectionUri, String theClass) {
		this();
		this.storageId = storageId;
		this.connectionUri = theConnectionUri;
		this.className = theClass;
		String id = storageId + "[" + connectionUri + "]";
		resCache = new ResourceLruMemoryCache("res-" + id);
		digestCache = new DigestLruMemoryCache("dig-" + id);
		queryCache = new HashMap();
		ResourceNotificationHub.getInstance().addResourceModificationListener(this);
	}

	/**
	 * Must run before the first connection attempt so the driver is registered with
	 * DatabaseManager. A missing URI or class name throws IllegalArgumentException rather than
	 * InitializeException.
	 */
	public void init(Hashtable additionalProps) throws InitializeException {
		if (null == connectionUri) {
			throw new IllegalArgumentException("No connection URI.");
		}
		if (null == className) {
			throw new IllegalArgumentException("No implementing class's name.");
		}
		loadImplementation(additionalProps);
		ResourceNotificationHub.getInstance().addResourceModificationListener(this);
	}

	/**
	 * Reuses the open collection. If isOpen fails or reports closed, the collection is looked up
	 * again by URI. Returns true only when that lookup raised no exception and found a
	 * collection.
	 */
	private synchronized boolean assertConnection() {
		boolean rc = false;
		boolean doConnect = false;
		if (null != theCollection) {
			try {
				rc = theCollection.isOpen();
				doConnect = !rc;
			}
			catch (XMLDBException e) {
				// Dropping the broken reference forces the fresh lookup below.
				theCollection = null;
				doConnect = true;
			}
		}
		else {
			doConnect = true;
		}
		if (doConnect) {
			try {
				theCollection = DatabaseManager.getCollection(getConnectionUri());
				if (null == theCollection) {
					Storage.fwCat.warn("Collection not found: " + getConnectionUri());
				}
				else {
					// Subscribes to events from the underlying collection when it can publish
					// them; a null mirror policy counts as not "never".
					if (!"never".equals(getMirrorPolicy()) && theCollection instanceof IResourceModificationProvider) {
						if (Storage.fwCat.isDebugEnabled()) Storage.fwCat.debug("Adding resource mod. listener to collection impl: " + toString());
						((IResourceModificationProvider) theCollection).addResourceModificationListener(this);
					}
				}
				// A lookup that finds nothing yields false without throwing, so callers see only a
				// false result.
				rc = null != theCollection;
			}
			catch (XMLDBException e) {
				// The failure is only logged; rc is still false here because a reconnect was
				// needed.
				Storage.fwCat.warn("Exception occurred when asserting connection to collection for " + toString(), e);
			}
		}
		return rc;
	}

	/**
	 * Reuses a registered Database whose class name equals className, or else instantiates and
	 * registers one by reflection. Every entry of additionalProps is set both on DatabaseManager
	 * and on the driver under the storage id plus a dot, e.g. key "user" under storage id "main"
	 * becomes "main.user".
	 */
	private void loadImplementation(Hashtable additionalProps) throws InitializeException {
		boolean alreadyRegistered = false;

		//check for existing registration
		Database[] dbs = DatabaseManager.getDatabases();
		Database db = null;
		// The loop does not stop at a match, so with several matching drivers the last one is
		// used.
		for (int i = 0; i < dbs.length; i++) {
			Database database = dbs[i];
			if (database.getClass().getName().equals(className)) {
				db = database;
				alreadyRegistered = true;
			}
		}
		Enumeration en = additionalProps.keys();
		while (en.hasMoreElements()) {
			String key = (String) en.nextElement();
			String val = (String) additionalProps.get(key);
			// Keys and values are cast to String outside the try block, so a non-String entry
			// throws ClassCastException instead of InitializeException.
			DatabaseManager.setProperty(getStorageId() + "." + key, val);
		}
		try {
			if (!alreadyRegistered) {
				Class clazz = Class.forName(className);
				if (null != clazz) {
					Object _o = clazz.newInstance();
					if (_o instanceof Database) {
						db = (Database) _o;
						DatabaseManager.registerDatabase(db);
					}
				}
			}
			Enumeration _en = additionalProps.keys();
			while (_en.hasMoreElements()) {
				String key = (String) _en.nextElement();
				String val = (String) additionalProps.get(key);
				db.setProperty(getStorageId() + "." + key, val);
			}
			db.setProperty(connectionUri.substring(connectionUri.indexOf("://") + 3), getStorageId());

		}
		catch (Exception e) {
			throw new InitializeException("Exception ocurred during PrioritizedCollection init.", e);
		}

	}

	/**
	 * @return Returns the priority.
	 */
	public int getPriority() {
		return priority;
	}

	/**
	 * @return Returns the storageId.
	 */
	public String getStorageId() {
		return storageId;
	}

	/**
	 * @return Returns the theCollection.
	 */
	public Collection getCollection() {
		// Returns null instead of throwing when no connection can be made.
		Collection rc = null;
		if (assertConnection()) {
			rc = theCollection;
		}
		return rc;
	}

	/**
	 * @param priority
	 *                  The priority to set.
	 */
	protected void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * @param storageId
	 *                  The storageId to set.
	 */
	protected void setStorageId(String storageId) {
		this.storageId = storageId;
	}

	/**
	 * @param collection
	 *                  The theCollection to set.
	 */
	protected void setCollection(Collection collection) {
		// Swaps the reference without closing the previous collection and without the listener
		// registration that assertConnection performs.
		if (Storage.writeCat.isDebugEnabled()) Storage.writeCat.debug("Setting collection object to " + collection + ", was " + theCollection);
		theCollection = collection;
	}

	/**
	 * Returns -1 when there is no connection or the backend does not implement
	 * ModificationProvider.
	 */
	public long getResourceModification(String storageId, String resource) throws XMLDBException {
		long rc = -1L;
		if (assertConnection()) {
			if (theCollection instanceof ModificationProvider) {
				ModificationProvider mp = (ModificationProvider) theCollection;
				rc = mp.getResourceModification(resource);
			}
		}
		return rc;
	}

	/**
	 * Does nothing when there is no connection or the backend cannot record modification times.
	 */
	public void setResourceModification(String storageId, String resource, long time) throws XMLDBException {
		if (assertConnection()) {
			if (theCollection instanceof ModificationProvider) {
				ModificationProvider mp = (ModificationProvider) theCollection;
				mp.setResourceModification(resource, time);
			}
		}
	}

	/**
	 * Examing for a resource in this collection, and return it's digest.
	 */
	public byte[] getResourceDigest(String storageId, String resource) {
		byte[] rc = null;
		if (assertConnection()) {
			if (theCollection instanceof DigestProvider) {
				DigestProvider digger = (DigestProvider) theCollection;
				rc = digger.getDigest(resource);
			}
			else { // shim
				try {
					Resource res = theCollection.getResource(resource);
					if (null != res) {
						rc = updateDigestCache(res);
					}
				}
				catch (XMLDBException e) {
					Storage.fwCat.warn("Exception occurred during digest retrieval.", e);
				}
			}
		}
		return rc;
	}

	/**
	 * Returns raw content bytes, not a digest: XML text in the platform default charset, and any
	 * other content cast to byte[]. Callers hash the result themselves.
	 */
	private byte[] digestResource(Resource res) throws XMLDBException {
		byte[] rc = null;
		if ("XMLResource".equals(res.getResourceType())) {
			String s = (String) res.getContent();
			rc = s.getBytes();
		}
		else {
			rc = (byte[]) res.getContent();
		}
		return rc;
	}

	/**
	 * @param b
	 *                  Whether caching is enabled.
	 */
	public void setCacheEnabled(boolean b) {
		cacheEnabled = b;
	}

	/**
	 * @return Returns the cacheEnabled.
	 */
	public boolean getCacheEnabled() {
		return cacheEnabled;
	}

	/**
	 * @param policy
	 *                  The writeBackPolicy to set.
	 */
	public void setWriteBackPolicy(String policy) {
		wbPolicy = policy;
	}

	/**
	 * @return Returns the writeBackPolicy.
	 */
	public String getWriteBackPolicy() {
		return wbPolicy;
	}

	public void setMirrorPolicy(String policy) {
		mirrorPolicy = policy;
	}

	public String getMirrorPolicy() {
		return mirrorPolicy;
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(getStorageId());
		sb.append(" (");
		sb.append(null == getAlias() ? "no alias" : getAlias());
		sb.append("): ");
		sb.append("priority: " + getPriority());
		sb.append(", enabled: " + getCacheEnabled());
		sb.append(", connection: " + connectionUri);
		return sb.toString();
	}

	public void setBinaryResource(String storageId, String path, byte[] item, boolean overwrite) throws XMLDBException {

		// The type name selects a binary resource in createResource if the path does not exist
		// yet.
		setResource(path, "BinaryResource", item, overwrite);
	}

	/**
	 * Loads the existing resource or creates it, and refuses an existing one with code 1 when
	 * overwrite is false. After storing, it refreshes the caches if enabled and then repeats the
	 * same write on the tail when the write-back policy matches the id. Each link applies its own
	 * policy, so the write can travel down several links.
	 */
	private void setResource(String path, String type, Object content, boolean overwrite) throws XMLDBException {
		Resource newres = null;
		if (assertConnection()) {
			newres = theCollection.getResource(path);
			if (null == newres) {
				if (Storage.writeCat.isDebugEnabled()) Storage.writeCat.debug("Creating resource " + path);
				newres = theCollection.createResource(path, type);
			}
			else if (!overwrite) { throw new XMLDBException(1, "Resource exist: " + path); }
			if (Storage.writeCat.isDebugEnabled()) Storage.writeCat.debug((overwrite ? "Overwriting" : "Writing") + " resource " + path);
			newres.setContent(content);
			theCollection.storeResource(newres);
			if (cacheEnabled) {
				// The digest is recomputed first, the cached resource replaced, and any cached
				// query results for this path dropped, so later reads and queries do not return
				// the old content.
				updateDigestCache(newres);
				resCache.removeResource(path);
				resCache.putResource(newres);
				removeFromQueryCache(path);
			}
			if (testWriteback(newres)) {
				PrioritizedCollection trailing = getTrailing();
				if (null != trailing) {
					trailing.setResource(path, type, content, overwrite);
				}
			}
		}
		else { throw new XMLDBException(1, ERROR_CONNECTION); }
	}

	public void setDocument(String storageId, String path, String xml, boolean overwrite) throws XMLDBException {

		setResource(path, "XMLResource", xml, overwrite);
	}

	/**
	 * The DOM is serialized to a string and stored as an XMLResource, just like the string
	 * overload.
	 */
	public void setDocument(String storageId, String path, Document dom, boolean overwrite) throws XMLDBException {
		String xml = XmlHelper.domToString(dom);
		setResource(path, "XMLResource", xml, overwrite);
	}

	public String getConnectionUri() {
		return connectionUri;
	}

	/**
	 * Closes the tail first, then the wrapped collection, then clears the query, digest and
	 * resource caches under the queryCache lock; theCollection keeps its reference.
	 */
	public void close() throws XMLDBException {
		PrioritizedCollection trail = getTrailing();
		if (null != trail) {
			Storage.fwCat.debug(getName() + " - Closing trailing collection");
			trail.close();
		}
		if (null != theCollection) {
			theCollection.close();
		}
		synchronized (queryCache) {
			queryCache.clear();
			digestCache.clear();
			resCache.clear();
		}
	}

	/**
	 * Only creates the resource; nothing is stored until storeResource is called. Returns null
	 * when there is no connection.
	 */
	public Resource createResource(String id, String resourceType) throws XMLDBException {
		Resource rc = null;
		if (assertConnection()) {
			rc = theCollection.createResource(id, resourceType);
		}
		return rc;
	}

	/**
	 * The name is cached after the first successful call and never refreshed.
	 */
	public String getName() throws XMLDBException {
		String rc = locallyCachedName;
		if (null == rc) {
			assertConnection();
			locallyCachedName = theCollection.getName();
			rc = locallyCachedName;
		}
		return rc;
	}

	/**
	 * <p>
	 * Retrieve a resource from the chain, but iterate from head to tail, ensuring
	 * you get the most recent version of the resource.
	 * </p>
	 * <p>
	 * Also note that resource that come from the tail end may be defined for
	 * mirroring, enabling future accesses to be found locally. However, even this
	 * policy is simplicity itself; too simple perhaps.
	 * </p>
	 * 
	 * @param res
	 * @return Nothing, or a resource
	 * @throws XMLDBException
	 */
	public Resource getResource(String res) throws XMLDBException {
		Resource rc = null;
		// A cache hit skips the backend lookup here, but its digest is checked against the backend
		// in the else branch below.
		rc = resCache.getResource(res);
		boolean dbg = Storage.accessCat.isDebugEnabled();
		if (null == rc) {
			if (dbg) Storage.accessCat.debug("Resource '" + res + "' not in cache.");

			boolean connectionTest = assertConnection();
			if (connectionTest) {
				if (null != theCollection) {
					rc = theCollection.getResource(res);
					if (dbg) {
						if (null != rc) Storage.accessCat.debug("Resource '" + res + "' retrieved from collection.");
						else Storage.accessCat.debug("Resource '" + res + "' not in collection.");
					}
					// A local copy whose digest disagrees with the tail's is discarded, so the
					// lookup below fetches the tail's version.
					if (null != rc && !hasMostCurrentVersion(rc)) {
						if (dbg) Storage.accessCat.debug("Resource '" + res + "' not most recent.");
						rc = null;
					}
				}
			}
			else if (dbg) Storage.accessCat.debug("Couldn't connect.");
			// The tail is asked when the resource is missing locally, stale, or no connection
			// could be made; its own getResource may continue further down the chain.
			if (null == rc && null != getTrailing()) {
				rc = getTrailing().getResource(res);
				if (null != rc) {
					if (dbg) Storage.accessCat.debug("Resource '" + res + "' retrieved from trailing.");
					// Mirroring stores the tail's copy only in this collection, with no write-back
					// cascade.
					if (testMirror(rc)) {
						storeResourceLocal(rc);
					}
				}
				else {
					if (dbg) Storage.accessCat.debug("Resource '" + res + "' not in trailing.");
				}
			}
			// Whichever copy was found, local or from the tail, is cached together with its
			// freshly computed digest.
			if (null != rc && cacheEnabled) {
				resCache.putResource(rc);
				updateDigestCache(rc);
			}
		}
		else {
			if (dbg) Storage.accessCat.debug("Resource '" + res + "' pulled from cache: " + resCache.getName());
			// Compares the cached digest with the backend's current one. Both null counts as
			// equal, so the cached copy is kept. A mismatch evicts the entry and recurses; the
			// recursive call misses the cache and takes the lookup path above, so it does not
			// loop.
			if (null != theCollection) {
				byte[] myDig = digestCache.getDigest(res);
				byte[] remoteDig = getResourceDigest(getStorageId(), res);
				if (null != rc && !Arrays.equals(remoteDig, myDig)) {
					if (dbg) Storage.accessCat.debug("Resource '" + res + "' not most recent.");
					rc = null;
					resCache.removeResource(res);
					digestCache.removeDigest(res);
					rc = getResource(res); // recurse now that we've cleaned up
				}
			}
		}
		return rc;
	}

	/**
	 * Hashes XML content as string bytes, byte[] content as is, and any other object through its
	 * toString bytes. The digest is stored under the resource id, and a null resource yields an
	 * empty array.
	 */
	private byte[] updateDigestCache(Resource res) throws XMLDBException {
		byte[] rc = new byte[0];
		if (null != res) {
			digestCache.removeDigest(res.getId());
			byte[] content = null;
			if ("XMLResource".equals(res.getResourceType())) {
				String s = (String) res.getContent();
				content = s.getBytes();
			}
			else {
				Object o = res.getContent();
				if (o instanceof byte[]) {
					content = (byte[]) o;
				}
				else {
					content = o.toString().getBytes();
				}
			}
			rc = XmlHelper.getDigest(content);
			digestCache.putDigest(res.getId(), rc);
		}
		return rc;
	}

	/**
	 * Returns true when no check applies: a null resource, a resource outside the mirror policy,
	 * or no tail. Otherwise it compares the tail's digest with the local one, and a tail that
	 * reports no digest counts as agreeing. Example: mirror policy "always", tail digest {1,2} and
	 * local {1,3} return false, so getResource falls back to the tail.
	 */
	private boolean hasMostCurrentVersion(Resource res) throws XMLDBException {
		// these are the conditions for not testing the version
		boolean rc = res == null;
		if (!rc) {
			rc = !testMirror(res);
		}
		if (!rc) {
			PrioritizedCollection pc = getTrailing();
			rc = null != pc;
			if (rc) {
				byte[] trailingDig = pc.getResourceDigest(getStorageId(), res.getId());
				byte[] myDig = digestCache.getDigest(res.getId());
				// With no cached digest, a digest of the content bytes from digestResource stands
				// in for the local value.
				if (null == myDig || myDig.length == 0) {
					myDig = XmlHelper.getDigest(digestResource(res));
				}
				rc = null == trailingDig || Arrays.equals(trailingDig, myDig);
			}
			else {
				rc = true;
			}
		}
		return rc;
	}

	/**
	 * Writes only to the wrapped collection, with no cascade and no resource or digest cache
	 * update. Cached query results for the id are dropped first.
	 */
	private void storeResourceLocal(Resource rc) throws XMLDBException {
		assertConnection();
		if (Storage.writeCat.isDebugEnabled()) Storage.writeCat.debug("Storing resource " + rc.getId() + " in collection: " + toString());
		// remove any queries this resource may be part of
		removeFromQueryCache(rc.getId());
		theCollection.storeResource(rc);
	}

	/**
	 * Empties the cached results for that resource but leaves its LRU instance in the map for
	 * reuse.
	 */
	private void removeFromQueryCache(String resName) {
		synchronized (queryCache) {
			ResourceSetCache c = (ResourceSetCache) queryCache.get(resName);
			if (null != c)	c.clear();
		}
	}

	/**
	 * "never" disables mirroring and "always" enables it for every resource; any other value is
	 * matched against the resource id.
	 */
	private boolean testMirror(Resource res) throws XMLDBException {
		boolean rc = false;
		String mirror = getMirrorPolicy();
		if (!"never".equals(mirror)) { // testMirror() == false impl. => don't do it
			if ("always".equals(mirror)) {
				rc = true;
			}
			else {
				String name = res.getId();
				rc = testMirrorByName(name, mirror);
			}
		}
		return rc;
	}

	/**
	 * Splits the policy on ";", trims each token and requires a whole-string match, stopping at
	 * the first hit. Example: policy "conf/.*; img/.*\.png" with name "img/a.png" fails the first
	 * pattern and matches the trimmed second one. An empty policy gives no tokens and returns
	 * false.
	 */
	private boolean testMirrorByName(String name, String mirrorPolicy) {
		boolean rc = false;
		Vector vExpr = new Vector();
		StringTokenizer st = new StringTokenizer(mirrorPolicy, POLICY_REGEX_SEPARATOR);
		while (st.hasMoreElements()) {
			vExpr.add(st.nextElement());
		}

		String[] expr = new String[vExpr.size()];
		vExpr.toArray(expr);
		for (int i = 0; i < expr.length && !rc; i++) {
			String _tmp = expr[i].trim();
			Pattern patt = Pattern.compile(_tmp);
			Matcher m = patt.matcher(name);
			rc = m.matches();
		}
		return rc;
	}

	private boolean testWriteback(Resource res) throws XMLDBException {
		return testWriteback(res.getId());
	}

	/**
	 * Tokens are split on commas and not trimmed, so in "a.xml, b.xml" the second pattern is "
	 * b.xml" and does not match "b.xml". A regex containing a comma, such as "{1,3}", is split
	 * apart too.
	 */
	private boolean testWriteback(String name) throws XMLDBException {
		boolean rc = false;
		String wb = getWriteBackPolicy();
		if (!"never".equals(wb)) { // testWriteback() == false impl. => don't do it
			if ("always".equals(wb)) {
				rc = true;
			}
			else {
				Vector vExpr = new Vector();
				StringTokenizer st = new StringTokenizer(wb, ",");
				while (st.hasMoreElements()) {
					vExpr.add(st.nextElement());
				}

				String[] expr = new String[vExpr.size()];
				vExpr.toArray(expr);
				for (int i = 0; i < expr.length && !rc; i++) {
					Pattern patt = Pattern.compile(expr[i]);
					Matcher m = patt.matcher(name);
					rc = m.matches();
				}
			}
		}
		return rc;
	}

	/**
	 * Counts resources in this collection only, not across the chain.
	 */
	public int getResourceCount() throws XMLDBException {
		int rc = -1;
		assertConnection();
		rc = theCollection.getResourceCount();
		return rc;
	}

	/**
	 * Reports the current state without reconnecting; an exception from the backend is reported as
	 * false.
	 */
	public boolean isOpen() throws XMLDBException {
		boolean rc = false;
		if (null != theCollection) {
			try {
				rc = theCollection.isOpen();
			}
			catch (XMLDBException e) {
			}
		}
		return rc;
	}

	/**
	 * A null resource is ignored; otherwise removal goes through the path-based method so the
	 * caches are evicted as well.
	 */
	public void removeResource(Resource resource) throws XMLDBException {
		if (null != resource) {
			String resName = resource.getId();

			removeResource(resName, resource);
		}
	}

	public void storeResource(Resource resource) throws XMLDBException {
		storeResource(resource, true);
	}

	/**
	 * Stores locally first. With cascade set, the resource is passed to the tail when the
	 * write-back policy matches; the tail receives cascade true, so each further link applies its
	 * own policy. The resource and digest caches are not updated here.
	 */
	public void storeResource(Resource resource, boolean cascade) throws XMLDBException {

		storeResourceLocal(resource);
		if (cascade) {
			PrioritizedCollection pc = getTrailing();
			if (null != pc) {
				if (testWriteback(resource)) {
					if (Storage.writeCat.isDebugEnabled()) {
						Storage.writeCat.debug("Pushing resource back into chain: " + resource.getId() + ",\n" + "next is: " + pc.toString());
					}
					pc.storeResource(resource);
				}
			}
		}
	}

	public PrioritizedCollection getTrailing() {
		return tail;
	}

	/**
	 * When mirroring is not "never", this link and its tail register as listeners of each other,
	 * so modification events can pass between them.
	 */
	public void setTrailing(PrioritizedCollection tail) {
		this.tail = tail;
		// enable chaining of mirror policies/
		if (null != tail && !"never".equals(getMirrorPolicy())) {
			tail.addResourceModificationListener(this);
			addResourceModificationListener(tail);
		}
	}

	/**
	 * @see no.dravivio.common.db.IXmlQuery#queryForResourceSet(java.lang.String,
	 *      java.lang.String)
	 */
	public ResourceSet queryForResourceSet(String storageId, String query) throws XMLDBException {
		ResourceSet rc = null;
		if (query.startsWith("xpath:")) {
			if (assertConnection()) {
				XPathQueryService svc = (XPathQueryService) theCollection.getService("XPathQueryService", "1.0");
				rc = svc.query(untag(query));
			}
		}
		else if (query.startsWith("sql:")) {
			if (assertConnection()) {
				SqlQueryService svc = (SqlQueryService) theCollection.getService("SqlQueryService", "1.0");
				if (null == svc) {
					throw new XMLDBException(100, "SqlQueryService:1.0");
				}
				rc = svc.query(untag(query));
			}
		}
		else {
			throw new XMLDBException(1, "Unknown prefix on query '" + query + "'");
		}
		return rc;
	}

	/**
	 * Merges results from every link: this collection's results first, then the tail's, which
	 * recursively include its own tail. Duplicates are not removed, and a null local result is
	 * replaced by an empty iterator.
	 */
	public AxxIterator query(String storageId, String query) throws XMLDBException {
		AxxIterator rc = new EmptyIterator();
		ResourceSet res = queryForResourceSet(storageId, query);
		if (null != res) {
			rc = new AxxResourceIterator(res);
		}
		PrioritizedCollection trail = getTrailing();
		if (null != trail) {
			AxxIterator trailIt = trail.query(storageId, query);
			if (null != trailIt) {
				// save a bit of code, use existing iterator
				ChainedAxxIterator chained = new ChainedAxxIterator();
				chained.add(rc); // this collection
				chained.add(trailIt);
				rc = chained;
			}
		}
		return rc;
	}

	/**
	 * {@inheritDoc}
	 */
	public ResourceSet queryXmlDb(String storageId, String query) throws XMLDBException {
		ResourceSet rc = null;
		rc = queryForResourceSet(storageId, query);
		if (null == rc || rc.getSize() == 0) {
			PrioritizedCollection trail = getTrailing();
			if (null != trail) {
				rc = trail.queryXmlDb(storageId, query);
			}
		}
		return rc;
	}

	/**
	 * {@inheritDoc}
	 */
	public String queryXmlDbAsString(String storageId, String query) throws XMLDBException {
		String rc = null;
		ResourceSet res = queryXmlDb(storageId, query);
		if (null != res) {
			rc = XmlHelper.resourceSetToString(res);
		}
		return rc;
	}

	/**
	 * Strips the first recognised prefix, e.g. "xpath:/a/b" becomes "/a/b"; other strings are
	 * returned unchanged.
	 */
	private String untag(String query) {
		String rc = query;
		if (query.startsWith("sql:")) {
			rc = query.substring("sql:".length());
		}
		else if (query.startsWith("xpath:")) {
			rc = query.substring("xpath:".length());
		}
		return rc;
	}

	/**
	 * Results are cached per resource and query. On a miss the query runs locally, and only a null
	 * local result brings in the tail, chained after an iterator over that null result. The cache
	 * stores the local result only, so a null result removes the entry instead of caching the
	 * tail's answer. Prefix errors are thrown only when a connection exists.
	 */
	public AxxIterator queryResource(String storageId, String resource, String query) throws XMLDBException {
		AxxIterator rc = null;
		ResourceSet res = null;
		res = lookupQueryCache(resource, query);
		if (null == res) {
			if (assertConnection()) {
				if (query.startsWith("xpath:")) {
					if (assertConnection()) {
						XPathQueryService svc = (XPathQueryService) theCollection.getService("XPathQueryService", "1.0");
						res = svc.queryResource(resource, untag(query));
					}
				}
				else if (query.startsWith("sql:")) {
					throw new XMLDBException(1, "Makes no sense to 'query resource' on a RDBMS backend.");
				}
				else {
					throw new XMLDBException(1, "Unknown prefix on query '" + query + "'");
				}
			}
			rc = new AxxResourceIterator(res);
			if (null == res) {
				PrioritizedCollection trail = getTrailing();
				if (null != trail) {
					AxxIterator trailIt = trail.queryResource(storageId, resource, query);
					if (null != trailIt) {
						// save a bit of code, use existing iterator
						ChainedAxxIterator chain = new ChainedAxxIterator();
						chain.add(rc); // this collection
						chain.add(trailIt);
						rc = chain;
					}
				}
			}
			updateQueryCache(resource, query, res);
		}
		else {
			rc = new AxxResourceIterator(res);
		}
		return rc;
	}

	/**
	 * Unlike queryResource, the tail's result replaces the null local one and is cached under this
	 * resource and query. Only null, not an empty set, sends the query to the tail.
	 */
	public ResourceSet queryXmlDbResource(String storageId, String resource, String query) throws XMLDBException {
		ResourceSet rc = null;
		rc = lookupQueryCache(resource, query);
		if (null == rc) {
			if (assertConnection()) {
				if (query.startsWith("xpath:")) {
					if (assertConnection()) {
						XPathQueryService svc = (XPathQueryService) theCollection.getService("XPathQueryService", "1.0");
						rc = svc.queryResource(resource, untag(query));
					}
				}
				else if (query.startsWith("sql:")) {
					throw new XMLDBException(1, "Makes no sense to 'query resource' on a RDBMS backend.");
				}
				else {
					throw new XMLDBException(1, "Unknown prefix on query '" + query + "'");
				}
			}
			if (null == rc) {
				PrioritizedCollection trail = getTrailing();
				if (null != trail) {
					rc = trail.queryXmlDbResource(storageId, resource, query);
				}
			}
			updateQueryCache(resource, query, rc);
		}
		return rc;
	}

	public String queryXmlDbResourceAsString(String storageId, String resource, String query) throws XMLDBException {
		String rc = null;
		ResourceSet res = queryXmlDbResource(storageId, resource, query);
		if (null != res) {
			rc = XmlHelper.resourceSetToString(res);
		}
		return rc;
	}

	/**
	 * Creates the per-resource LRU lazily, then replaces the entry for the query; a null result
	 * set leaves no entry, which acts as invalidation.
	 */
	private void updateQueryCache(String resource, String xpath, ResourceSet rs) {
		synchronized (queryCache) {
			ResourceSetLruMemoryCache queries = (ResourceSetLruMemoryCache) queryCache.get(resource);
			if (null == queries) {
				queries = new ResourceSetLruMemoryCache(resource);
				queryCache.put(resource, queries);
			}
			if (null != queries) {
				queries.removeResourceSet(xpath);
				if (null != rs) {
					queries.putResourceSet(xpath, rs);
				}
			}
		}
	}

	/**
	 * A ResourceSetImpl is returned as a clone, and other result types as stored. If cloning
	 * fails, the error is logged and the cached instance itself is returned.
	 */
	private ResourceSet lookupQueryCache(String resource, String xpath) {
		ResourceSet rc = null;
		synchronized (queryCache) {
			ResourceSetLruMemoryCache queries = (ResourceSetLruMemoryCache) queryCache.get(resource);
			if (null != queries) {
				rc = queries.getResourceSet(xpath);
				if (rc instanceof ResourceSetImpl) {
					try {
						rc = (ResourceSet) ((ResourceSetImpl) rc).clone();
					}
					catch (CloneNotSupportedException e) {
						Storage.fwCat.error("Exception occurred", e);
					}
				}

			}
		}
		return rc;
	}

	/**
	 * Goes through query, so the string covers results from every link in the chain.
	 */
	public String queryAsString(String storageId, String xpath) throws XMLDBException {
		String rc = null;
		AxxIterator ait = query(storageId, xpath);
		rc = XmlHelper.iteratorToString(ait);
		return rc;
	}

	public String queryResourceAsString(String storageId, String resource, String xpath) throws XMLDBException {
		String rc = null;
		AxxIterator ait = queryResource(storageId, resource, xpath);
		rc = XmlHelper.iteratorToString(ait);
		return rc;
	}

	/**
	 * Evicts all three caches before touching the backend. A missing resource is looked up by
	 * path, and error code 300 from that lookup is tolerated while any other code is rethrown. The
	 * removal then cascades to the tail under the write-back policy with the same path and
	 * resource, which may be null.
	 */
	public void removeResource(String path, Resource resource) throws XMLDBException {
		assertConnection();
		resCache.removeResource(path);
		digestCache.removeDigest(path);
		removeFromQueryCache(path);
		if (null == resource) {
			try {
				resource = theCollection.getResource(path);
			}
			catch (XMLDBException e) {
				// 300 is NOT a fatal error, but is only
				// caught here due to being derived from
				// XMLDBException.
				if (300 != e.errorCode) { throw e; }
			}
		}

		if (null != resource) {
			theCollection.removeResource(resource);
		}

		if (Storage.writeCat.isDebugEnabled()) Storage.writeCat.info("Resource " + path + " removed from collection: " + toString());
		// When nothing was found, the write-back policy is tested against the path instead of a
		// resource id.
		if (null == resource ? testWriteback(path) : testWriteback(resource)) {
			PrioritizedCollection pc = getTrailing();
			if (null != pc) {
				pc.removeResource(path, resource);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String[] listResources() throws XMLDBException {
		// Cascades by default, so names from the whole chain are listed.
		return listResources(true);
	}
	
	/**
	 * Lists this collection's children only and returns an empty array when there is no
	 * connection.
	 */
	public String[] listChildCollections() throws XMLDBException {
		String[] rc = new String[0];
		if (assertConnection()) {
			rc = theCollection.listChildCollections();
		}
		return rc;
	}

	/**
	 * {@inheritDoc}
	 */
	public String[] listResources(boolean cascade) throws XMLDBException {
		String[] rc = null;
		if (assertConnection()) {
			String[] myRes = theCollection.listResources();
			if (cascade) {
				PrioritizedCollection trail = getTrailing();
				if (null != trail) {
					FastArrayList set = new FastArrayList();
					for (int i = 0; i < myRes.length; i++) {
						set.add(myRes[i]);
					}
					String[] trailRes = trail.listResources();
					for (int i = 0; i < trailRes.length; i++) {
						String s = trailRes[i];
						if (!set.contains(s)) {
							set.add(s);
						}
					}
					rc = (String[]) set.toArray(new String[set.size()]);
				}
				else {
					rc = myRes;
				}
			}
			else {
				rc = myRes;
			}
			return rc;
		}
		throw new XMLDBException(200, "Collection was null!");
	}

	/**
	 * Works only on the RDBMS backend and throws code 201 otherwise. It builds a new binary
	 * resource for the path, removes the existing one first when overwrite is set, and stores the
	 * result without cache eviction or cascade.
	 */
	public void setObject(String path, Object object, boolean overwrite) throws XMLDBException {
		assertConnection();
		if (theCollection instanceof CollectionImpl) {
			CollectionImpl rdbmsColl = (CollectionImpl) theCollection;
			BinaryResourceImpl res = null;
			res = (BinaryResourceImpl) rdbmsColl.createResource(path, "BinaryResource");
			res.setContentAsObject(object);
			if (overwrite) {
				theCollection.removeResource(res);
			}
			rdbmsColl.storeResource(res);
		}
		else {
			throw new XMLDBException(201, "Must be a RDBMS backend");
		}
	}

	/**
	 * Resolves through getResource, so caches and the tail apply; zipped resources return
	 * getZippedData instead of getContent.
	 */
	public Object getResourceContent(String storageId, String resource) throws XMLDBException {
		Object rc = null;
		Resource res = getResource(resource);
		if (null != res) {
			if (res instanceof ZippedResource) {
				rc = ((ZippedResource) res).getZippedData();
			}
			else {
				rc = res.getContent();
			}
		}
		return rc;
	}

	public String getResourceType(String user, String resId) throws XMLDBException {
		String rc = null;
		// Resolution goes through getResource, so the type may come from a cached or trailing
		// copy.
		Resource res = getResource(resId);
		if (null != res) {
			rc = res.getResourceType();
		}
		return rc;
	}

	/**
	 * Created lazily on the first event that matches this storage id.
	 */
	private Logger updateLogger = null;
	private String alias;

	/**
	 * This implementation will only act upon the resource modification event if the
	 * event's full resource path starts with this collection's storage id.
	 * <p>
	 * {@link PrioritizedCollection} is both consumer and producer of events, however,
	 * this is only in as far as it propagates
	 * {@link PrioritizedCollection#resourceModified(ResourceModificationEvent)} events
	 * to its registered listeners, and mirrors changes from its trailing collection
	 * according to the mirror policy.
	 * </p>
	 * 
	 * @param event
	 */
	public void resourceModified(ResourceModificationEvent event) {
		if (null != this.storageId) {
			// A plain prefix match, so storage id "main" also accepts events whose path starts
			// with "mainBackup".
			if (event.getFullResourcePath().startsWith(this.storageId)) { // it's for us
				if (null == updateLogger) {
					updateLogger = Logger.getLogger("PriCol[" + this.storageId + "]");
				}
				if (updateLogger.isDebugEnabled()) {
					updateLogger.debug("Resource mod: " + event.getFullResourcePath() + ": " + event.toString());
				}
				if (Storage.fwCat.isDebugEnabled()) {
					Storage.fwCat.debug("EVENT: " + this.storageId + "| " + event);
				}

				// remove any old data we may hold
				if (null != digestCache) {
					digestCache.removeDigest(event.getResourceName());
				}
				if (null != queryCache) {
					synchronized (queryCache) {
						// Removes the whole per-resource query cache rather than just clearing it
						// as removeFromQueryCache does.
						queryCache.remove(event.getResourceName());
					}
				}
				if (null != resCache) {
					resCache.removeResource(event.getResourceName());
				}

				// check if we should propagate and mirror
				if (null != tail && !"never".equals(getMirrorPolicy())) {
					boolean mirror = "always".equals(getMirrorPolicy());
					if (!mirror) {
						mirror = testMirrorByName(event.getResourceName(), getMirrorPolicy());
					}
					if (mirror) {

						try {
							assertConnection();
							switch (event.getState()) {
							case ResourceModificationEvent.RESOURCE_CREATED:
							case ResourceModificationEvent.RESOURCE_MODIFIED:
								// A backend digest equal to the event's MD5 means the local copy
								// is current and nothing is fetched. Otherwise the tail's copy is
								// stored directly in the wrapped collection, bypassing write-back.
								byte[] localMd5 = null;
								if (theCollection instanceof DigestProvider) {
									localMd5 = ((DigestProvider) theCollection).getDigest(event.getResourceName());
								}
								if (null != localMd5) {
									mirror = !Arrays.equals(localMd5, event.getMD5());
									if (Storage.fwCat.isDebugEnabled())
										Storage.fwCat.debug("MIRROR: Local and remote resource has MD5 hash and they " + (!mirror ? "match" : "don't match"));
								}
								if (mirror) {

									Resource remoteRes = tail.getResource(event.getResourceName());
									if (null != remoteRes) {
										theCollection.storeResource(remoteRes);
									}
									else {
										Storage.fwCat.warn("MIRROR: Update event received, but no such resource in tail (" + tail.toString() + ")\n" + event);
									}
								}
								break;
							case ResourceModificationEvent.RESOURCE_DELETED:
								// The caches were just evicted, so this lookup reaches the backend
								// and possibly the tail; removeResource then evicts, deletes
								// locally and cascades under the write-back policy.
								Resource victim = getResource(event.getResourceName());
								if (null != victim) {
									Storage.fwCat.debug("Mirroring remove of resource: " + event.getResourceName());
									removeResource(victim);
								}
								break;
							default:
								break;
							}
						}
						catch (XMLDBException e) {
							// A failed mirror is only logged, and listeners are still notified
							// below.
							Storage.fwCat.warn("Failed to mirror update of resource: " + event, e);
						}
					}
				}
				// Any listener that throws is removed from the set while iterating, and the
				// remaining listeners are still called.
				synchronized (listeners) {
					Iterator iter = listeners.iterator();
					while (iter.hasNext()) {
						IResourceModificationListener l = (IResourceModificationListener) iter.next();
						try {
							l.resourceModified(event);
						}
						catch (Throwable t) {
							// bugger off any mistreating sub audient
							iter.remove();
						}
					}
				}
			}
		}
	}

	/**
	 * Duplicates are detected with compareTo rather than equals.
	 */
	public void addResourceModificationListener(IResourceModificationListener l) {
		synchronized (this.listeners) {
			if (!containsListener(l)) {
				this.listeners.add(l);
				if (Storage.fwCat.isDebugEnabled()) {
					try {
						// The exception is thrown and caught only so the debug log records the
						// stack of the registering caller.
						throw new Exception("add resourceModification Listener to " + getAlias() + ":" + getStorageId());
					}
					catch (Exception e) {
						Storage.fwCat.debug("ResourceModification listener added " + getAlias() + ":" + getStorageId(), e);
					}
				}
			}
		}
	}

	/**
	 * The caller holds the listeners lock. A match means compareTo returns 0, and any listener
	 * whose compareTo throws is dropped from the set.
	 */
	private boolean containsListener(IResourceModificationListener listener) {
		boolean res = false;
		Iterator iter = this.listeners.iterator();
		while (iter.hasNext()) {
			IResourceModificationListener l = (IResourceModificationListener) iter.next();
			try {
				if (l.compareTo(listener) == 0) {
					return (true);
				}
			}
			catch (Throwable t) {
				// bugger off any mistreating sub audient
				iter.remove();
			}
		}
		return res;
	}

	public void removeResourceModificationListener(IResourceModificationListener l) {
		synchronized (listeners) {
			// TreeSet removal locates the listener through compareTo ordering.
			listeners.remove(l);
		}
	}

	/**
	 * Orders by storage id, then by priority difference, so ("a",2) against ("a",5) gives -3. Any
	 * non-PrioritizedCollection gives -1.
	 */
	public int compareTo(Object o) {
		int rc = -1;
		if (o instanceof PrioritizedCollection) {
			rc = storageId.compareTo(((PrioritizedCollection) o).storageId);
			if (0 == rc) {
				rc = priority - ((PrioritizedCollection) o).priority;
			}
		}
		return rc;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getAlias() {
		return alias;
	}

	/**
	 * Evicts caches under the old name before delegating to the backend. The rename is not
	 * cascaded to the tail, and an unsupported backend throws RuntimeException.
	 */
	public void renameResource(String resource, String newName) throws XMLDBException {
		assertConnection();
		resCache.removeResource(resource);
		digestCache.removeDigest(resource);
		removeFromQueryCache(resource);
		if (theCollection instanceof ModificationProvider) {
			ModificationProvider mp = (ModificationProvider) theCollection;
			mp.renameResource(resource, newName);
		}
		else {
			throw new RuntimeException("Collection does not support rename");
		}
	}

	/**
	 * Every cached path may change, so the whole resource and digest caches are dropped, while the
	 * query cache loses only the entry keyed by the collection name.
	 */
	public void renameCollection(String collectionName, String newName) throws XMLDBException {
		assertConnection();
		//invalidate all caches
		removeFromQueryCache(collectionName);
		resCache.clear();
		digestCache.clear();
		
		if (theCollection instanceof ModificationProvider) {
			ModificationProvider mp = (ModificationProvider) theCollection;
			mp.renameCollection(collectionName, newName);
		}
		else {
			throw new RuntimeException("Collection does not support rename");
		}
	}

}
