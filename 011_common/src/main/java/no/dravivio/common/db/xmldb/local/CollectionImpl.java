/*
 * Presents one file-system directory as an XML:DB collection, merged with the entries found under
 * the same relative path in the ResourceRepository. Reads go through a per-collection resource
 * cache. On a miss they load the directory file or repository entry under a per-id file lock and
 * check its bytes to choose an XML or binary resource type. Writes, deletes and renames take the
 * same lock and then update the caches. A FileWatcher reports outside changes through fileChanged,
 * which evicts the id from both caches and forwards the event to the ResourceNotificationHub.
 * Child collections are built lazily and kept by name.
 */
package no.dravivio.common.db.xmldb.local;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessControlException;
import java.security.Permission;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import no.dravivio.common.Logger;
import no.dravivio.common.ResourceRepository;
import no.dravivio.common.as.SubjectUtil;
import no.dravivio.common.db.ResourceNotificationHub;
import no.dravivio.common.db.Storage;
import no.dravivio.common.db.support.DigestCache;
import no.dravivio.common.db.support.DigestLruMemoryCache;
import no.dravivio.common.db.support.DigestProvider;
import no.dravivio.common.db.support.ModificationProvider;
import no.dravivio.common.db.support.ResourceCache;
import no.dravivio.common.db.support.ResourceLruMemoryCache;
import no.dravivio.common.db.support.XmlHelper;
import no.dravivio.common.db.xmldb.local.modules.AccessControlServiceImpl;
import no.dravivio.common.db.xmldb.local.modules.BinaryResourceImpl;
import no.dravivio.common.db.xmldb.local.modules.CollectionManagementServiceImpl;
import no.dravivio.common.db.xmldb.local.modules.ImageBinaryResourceImpl;
import no.dravivio.common.db.xmldb.local.modules.XMLResourceImpl;
import no.dravivio.common.db.xmldb.local.modules.XPathQueryServiceImpl;
import no.dravivio.common.db.xmldb.local.modules.ZippedBinaryResourceImpl;
import no.dravivio.common.db.xmldb.local.modules.ZippedResource;
import no.dravivio.common.db.xmldb.local.modules.ZippedXMLResourceImpl;
import no.dravivio.common.db.xmldb.local.modules.access.LocalResourcePermission;
import no.dravivio.common.msg.ApplicationException;
import no.dravivio.common.security.BasicAxxAccessController;

import org.xmldb.api.base.Collection;
import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.sdk.SimpleCollection;

public class CollectionImpl extends SimpleCollection 
							implements DigestProvider, ModificationProvider, FileUpdateListener {

	/**
	 * Kept false, so each check*Permission helper below delegates to checkPerm.
	 */
	private static final boolean DISABLE_PERMISSIONS = false;
    /**
     * Child collections already built by getChildCollection, keyed by name. Every access
     * synchronizes on the map itself.
     */
    private HashMap              loadedChildren;

	private Logger wCat = Logger.getLogger("common.db.access.write.axxlocal");
	private Logger aCat = Logger.getLogger("common.db.access.axxlocal");
	
	private DigestCache						digestCache	= null;
	private ResourceCache					resCache	= null;
	private FileWatcher 					watcher 	= null;
	/**
	 * Per-id locks taken around file reads and writes in this collection.
	 */
	private FileLocker 						fileLocks;
	
	/**
	 * Cached resource count. A value of -1 means unknown: getResourceCount then recounts, and the
	 * inc/dec helpers leave the value alone.
	 */
	int 	cachedResourceCount = -1;
	private DatabaseImpl db;
	private Collection 	 parent  = null;
 
	protected File		directoryCollection  = null;
	private   String	datasourceName 		 = null;
	
	/**
	 * Read through isUseZip by getResource, to pick the zipped resource types, and by toString.
	 */
	private boolean		useZip               = false;
	
	/**
	 * Path of this collection inside the ResourceRepository, used as a second source next to the
	 * directory when listing and loading.
	 */
	private final File relativePath;
	
	private void checkExecutePermission(String id, CollectionImpl col) {
		if (!DISABLE_PERMISSIONS)				
			checkPerm(col, directoryCollection.getAbsolutePath(), id, "Execute");
	}
	private void checkReadPermission(String id, CollectionImpl col) {
		if (!DISABLE_PERMISSIONS)				
			checkPerm(col, directoryCollection.getAbsolutePath(), id, "Read");
	}
	
	private void checkWritePermission(String id, CollectionImpl col) {
		if (!DISABLE_PERMISSIONS)		
			checkPerm(col, directoryCollection.getAbsolutePath(), id, "Write");
	}


	/**
	 * Splits on both '/' and '\\' and rejects any segment that is exactly '..'. So 'a/../b' fails,
	 * while 'a..b' and a null name pass.
	 */
	private static void checkName(String name, int errorCode) throws XMLDBException {
		if (null == name) {
			return;
		}
		for (String part : name.split("[/\\\\]")) {
			if (part.equals("..")) {
				throw new XMLDBException(errorCode, "Invalid name: " + name);
			}
		}
	}

	/**
	 * The check only runs when a subject is present; without one, nothing is checked.
	 */
	static void checkPerm(CollectionImpl col, String absolutePath, String id, String op) {
		String full = id;
		// The collection path is prepended only when the id contains both a forward slash and a
		// backslash. Any other id is checked as given.
		if(full.indexOf('/') > -1 && full.indexOf('\\') > -1) {
			full = absolutePath + File.separator + id;
		}
		if (SubjectUtil.hasSubject()) {
			try {
				Permission perm = new LocalResourcePermission(col, full, op);
				BasicAxxAccessController.getBasicAccessController().checkPermission(perm);
			} catch (XMLDBException e) {
				AccessControlException ex = new AccessControlException("Permission denied: "+absolutePath+"/"+id+"/"+op);
				ex.initCause(e);
				throw ex;
			}
		}
	}

	/**
	 * The watcher and caches are built before the directory check, so a non-directory path still
	 * throws FileNotFoundException after they exist (the watcher stopped). Both caches share one
	 * configuration and name prefix.
	 */
	public CollectionImpl(DatabaseImpl db, Collection parent, String path, File relativePath) 
		throws FileNotFoundException, XMLDBException {

		this.db = db;
		this.parent = parent;
		
		this.relativePath = relativePath;
		
		loadedChildren      = new HashMap();
		
		watcher = new FileWatcher(path);
		// Registering this object means watcher events for the directory arrive in fileChanged.
		watcher.addUpdateListener(this);
		watcher.setDiscoverNew(true);
		
		Properties cacheConfig = new Properties();
		cacheConfig.put("roof", new Integer(15));
		cacheConfig.put("sizeLimit", new Integer(256000));

		digestCache = new DigestLruMemoryCache("dig-axxlocal-"+path);
		digestCache.configure(cacheConfig);
		resCache = new ResourceLruMemoryCache("dig-axxlocal-"+path);
		resCache.configure(cacheConfig);
		
		fileLocks = new FileLocker("Coll:" + path);
		
		directoryCollection = new File(path);
		if(!directoryCollection.isDirectory()) {
			watcher.stop();
			throw new FileNotFoundException("Not a directory: " + path);		
		}
		
		// Services are registered only after the path is confirmed to be a directory.
		registerService(new XPathQueryServiceImpl());
		registerService(new CollectionManagementServiceImpl(db, path));
		registerService(new AccessControlServiceImpl());

	}

	public String getName() throws XMLDBException {
		return directoryCollection.getName();
	}

	public Collection getParentCollection() throws XMLDBException {
		// Returns null when the directory path has no parent component, such as a bare relative
		// name. Otherwise it returns the parent given at construction, which may itself be null.
		if(directoryCollection.getParent() == null) {
			return null;
		}
		return parent;
	}

	public int getChildCollectionCount() throws XMLDBException {
		return listChildCollections().length;
	}

	public String[] listChildCollections() throws XMLDBException {
		Set<String> names = new HashSet<String>();
		// Names from the directory and from the repository go into one set. A child present in
		// both is listed once, and the order is not defined.
		names.addAll(Arrays.asList(directoryCollection.list(new DirectoryFilter())));

		ResourceRepository rr = ResourceRepository.getInstance();
		File[] rrFiles = rr.listFiles(relativePath);
		for (File file : rrFiles) {
			if (rr.isDirectory(file)) {
				names.add(file.getName());
			}
		}

		return names.toArray(new String[names.size()]);
	}

	public Collection getChildCollection(String name) throws XMLDBException {
		Collection rc = null;
		checkExecutePermission(name, this);
		checkName(name, ErrorCodes.INVALID_COLLECTION);

		// Lookup and creation happen under the map lock, so concurrent callers share one child
		// instance per name.
		synchronized(loadedChildren) {
			try {
				rc = (Collection) loadedChildren.get(name);
				if(null == rc) {
					rc =
						new CollectionImpl(
                                           db,
                                           this,
                                           directoryCollection.getPath() + File.separator + name,
                                            new File(relativePath, name));

					loadedChildren.put(name, rc);
				}
			} catch(FileNotFoundException e) {
			}
		} // synchronized

		return rc;
	}

	public int getResourceCount() throws XMLDBException {
		int rc = -1;
		// Recounts when the count is unknown or whenever a subject is present; otherwise the
		// cached value is reused. For example, -1 triggers a recount to 12, and the next call
		// without a subject returns 12.
		if (0 > cachedResourceCount || SubjectUtil.hasSubject()) {
			cachedResourceCount = listResources().length;
		}
		
		rc = cachedResourceCount;
		return rc;
	}

	public String[] listResources() throws XMLDBException {
		Set<String> names = new HashSet<String>();
		// The filter is given this collection. The repository entries added below do not pass
		// through it.
		FileFilter filter = new FileFilter(this, null);

		names.addAll(Arrays.asList(directoryCollection.list(filter)));

		ResourceRepository rr = ResourceRepository.getInstance();
		File[] rrFiles = rr.listFiles(relativePath);
		for (File file : rrFiles) {
			// Only plain files count as resources; repository directories belong to
			// listChildCollections.
			if (rr.isFile(file)) {
				names.add(file.getName());
			}
		}

		return names.toArray(new String[names.size()]);

	}

	public Resource createResource(String id, String type) throws XMLDBException {
		int     nType = 0;
		Resource rc   = null;

        checkWritePermission(id, this);

		// 1 = XML, 2 = binary, 3 = image
		if (type.equals("XMLResource")) {
			nType = 1;
		} else if (type.equals("BinaryResource")) {
			nType = 2;
		} else if(type.equals("ImageResource")) {
			nType = 3;
		} else {
			throw new XMLDBException(ErrorCodes.UNKNOWN_RESOURCE_TYPE);
		}

		// An empty or null id gets a generated one, and only then is the cached count bumped. A
		// caller-chosen id is counted only at the next recount.
		if (id == null || id.equals("")) {
			id = this.createId();
            incCachedResourceCount();
		}

		switch (nType) {
			case 1 :
				rc = new XMLResourceImpl(this, id, id);
				break;
			case 2 :
				rc = new BinaryResourceImpl(this, id);
				break;
			case 3 :
				rc = new ImageBinaryResourceImpl(this, id);
				break;
			default :
				throw new XMLDBException(ErrorCodes.UNKNOWN_RESOURCE_TYPE);
		} // switch

		return rc;
	}
	
	private void incCachedResourceCount() {
		if (-1 < cachedResourceCount) {
			cachedResourceCount++;
		}
	}
	
	private void decCachedResourceCount() {
		if (-1 < cachedResourceCount) {
			cachedResourceCount--;
		}
	}

	private static void closeQuietly(FileOutputStream file) {
		try {
			file.close();
		} catch (IOException e) {
			// the original failure is reported by the caller
		}
	}

	public void removeResource(Resource res) throws XMLDBException {

		// A null resource, a null id and an empty id are all rejected before any lock is taken.
		if ((null == res) || (res.getId() == null) || res.getId().equals("")) {
			throw new XMLDBException(ErrorCodes.INVALID_RESOURCE);
		}

		checkName(res.getId(), ErrorCodes.INVALID_RESOURCE);

		try {
            checkWritePermission(res.getId(), this);

			fileLocks.acquireFileLock(res.getId());
			File target = new File(directoryCollection, res.getId());
			
			if ((null == target) || target.isDirectory()) {
				throw new XMLDBException(ErrorCodes.NO_SUCH_RESOURCE);
			}
			
			// The file leaves the watcher and the post-write hook runs on it before deletion. A
			// hook failure is only logged, and the delete continues.
			watcher.removeFile(target.getAbsolutePath());
			if (res instanceof PostFileOperation) {
				PostFileOperation po = (PostFileOperation) res;
				try {
					po.postWrite(target);
				} catch (IOException ioe) {
					Storage.writeCat.error("Failed to complete post-delete operation on resource: " + res.toString(), ioe);
				}
			}

			resCache.removeResource(res.getId());
			target.delete();
            decCachedResourceCount();
		} finally {
			// Runs on every exit from the try block, including failed checks.
			fileLocks.releaseFileLock(res.getId());
		}

	}

	public void storeResource(Resource res) throws XMLDBException {
		try {
			String id = res.getId();
			
			checkWritePermission(id, this);
			
			// Validation and the name check happen before the lock is acquired.
			validateResource(res);			
			checkName(res.getId(), ErrorCodes.INVALID_RESOURCE);

			fileLocks.acquireFileLock(id);
			File      target = new File(directoryCollection, res.getId());
			File     dirTmp = target.getParentFile();
			
			// Make sure every directory level exists
			if(!dirTmp.exists()) {
			    dirTmp.mkdirs();
			}
			else if(!dirTmp.isDirectory()) {
                throw new XMLDBException(ErrorCodes.VENDOR_ERROR,
                                        "Not a directory: " + dirTmp.getAbsolutePath() + "\n" +
                                        "Caught when saving resource: " + res.getId());
			}
			
			FileOutputStream file = new FileOutputStream(target);
			try {
				String resType = res.getResourceType();
				// XML content is written as String bytes in the platform default charset. Binary
				// and image content must already be a byte array.
				if (resType.equals("XMLResource")) {
					file.write(((String) res.getContent()).getBytes());
				} else if (resType.equals("BinaryResource") || resType.equals("ImageResource")) {
					file.write((byte[]) res.getContent());
				} else {
					throw new XMLDBException(ErrorCodes.INVALID_RESOURCE);
				}
				file.flush();
			} catch (IOException e) {
				closeQuietly(file);
				throw e;
			} catch (XMLDBException e) {
				closeQuietly(file);
				fileLocks.releaseFileLock(res.getId());
				throw e;
			} catch (RuntimeException e) {
				closeQuietly(file);
				fileLocks.releaseFileLock(res.getId());
				throw e;
			}
			file.close();
			
			// The post-write hook runs after the stream is closed and before the lock is released.
			// If the hook throws an IOException, the outer handler releases the lock and reports a
			// vendor error.
			if (res instanceof PostFileOperation) {
				PostFileOperation po 			= (PostFileOperation) res;
				po.postWrite(target);
			}
			
			fileLocks.releaseFileLock(res.getId());
			// The stored resource replaces any cached copy, and its digest is recomputed at once,
			// so getDigest can serve it without reloading.
			resCache.putResource(res);
			digestCache.removeDigest(res.getId());
			digestCache.putDigest(res.getId(), digestResource(res));

		} catch (IOException e) {
			// I/O failures are logged with their stack trace and rethrown as VENDOR_ERROR,
			// carrying only the message.
			fileLocks.releaseFileLock(res.getId());
            wCat.warn("Couldn't store resource " + res.getId(), e);
			throw new XMLDBException(ErrorCodes.VENDOR_ERROR, e.getMessage());
		}

	}

	public Resource getResource(String id) throws XMLDBException {
		Resource rc = null;

		String full = id;
		checkReadPermission(full, this);
		checkName(id, ErrorCodes.NO_SUCH_RESOURCE);
		
		// A cache hit skips the lock and the file system entirely.
		rc = resCache.getResource(id);
		if(null == rc) {
			// The lock is keyed on the requested id even if extension expansion later changes id,
			// so the finally block releases the same key it acquired.
			String lockId = id;

			try {
				fileLocks.acquireFileLock(lockId);
				
				ResourceRepository rr = ResourceRepository.getInstance();
				
				File target = new File(directoryCollection, id);
				File altTarget = new File(relativePath, id);

				if (!target.isFile() && !rr.isFile(altTarget)) { //Directly resolved to only allow files
					// Takes the last four characters, or the whole id when it is shorter than
					// four. So 'doc' and 'report' try expansion, while 'a.XmL' does not.
					if (!id.substring(Math.max(4, id.length())-4).toUpperCase().equals(".XML")) {
						if (aCat.isDebugEnabled()) {
							aCat.debug("No resource '" + id + "' found in collection '" + directoryCollection + "' - will attempt to append extension.");
						}
						target = attemptExtensionEpansion(id);
						if (null != target) {
							// The id becomes the matched file's name, for example 'doc' becomes
							// 'doc.xml', so the returned and cached resource carries the expanded
							// id.
							id = target.getName();
							altTarget = new File(relativePath, id);
						}
					}
				}
				
				// When both exist, the directory file wins over the repository entry. When neither
				// exists, rc stays null and nothing is cached.
				if (null != target && (target.isFile() && target.exists() || rr.isFile(altTarget) && rr.exists(altTarget))) {
					InputStream file = null;
					byte[] contents = null;
					
					try {
						if (target.isFile() && target.exists()) {
							file = new FileInputStream(target);
						} else if (rr.isFile(altTarget) && rr.exists(altTarget)) {
							file = rr.getResourceInputStream(altTarget);
						}
						// The whole content is read into memory in 4 KB chunks before the type is
						// decided.
						ByteArrayOutputStream buffer = new ByteArrayOutputStream();
						byte[] chunk = new byte[4096];
						int count;
						while ((count = file.read(chunk)) != -1) {
							buffer.write(chunk, 0, count);
						}
						contents = buffer.toByteArray();
					} finally {
						if (file != null) {
							file.close();
						}
					}
				    
				    // The type comes from the bytes, not the name. Content that looks like XML
				    // gives an XML resource and anything else a binary one, with zipped variants
				    // when zip is on. An image resource is used only when a thumbnail exists for
				    // the directory file.
				    if (isXml(contents)) {
						if (isUseZip()) {
							// Bytes are decoded with the platform default charset, the same
							// charset storeResource uses to encode them.
							rc = new ZippedXMLResourceImpl(this, id, id, new String(contents));
						} else {
							rc = new XMLResourceImpl(this, id, id, new String(contents));
						}
				    } else {
						if (isUseZip()) {
				    		rc = new ZippedBinaryResourceImpl(this, id, contents);
				    	} else {
				    		if (ImageBinaryResourceImpl.thumbnailExists(target)) {
				    			rc = new ImageBinaryResourceImpl(this, id, contents, target);
				    		} else {
				    			rc = new BinaryResourceImpl(this, id, contents);
				    		}
				    	}
				    }
				    resCache.putResource(rc);
				}
				// The target path goes to the watcher whenever expansion did not end in null, even
				// if no file was loaded.
				if (null != target) {
					watcher.addFile(target.getAbsolutePath());
				}
			} catch (Exception e) {
				aCat.error("Unable to read resource '" + id + "'", e);
				throw new XMLDBException(ErrorCodes.NO_SUCH_RESOURCE, "IOException: " + e.getMessage());
			} finally {
				fileLocks.releaseFileLock(lockId);
			}
		}
		
		if (aCat.isDebugEnabled()) {
			if (null != rc) {
				aCat.debug("Found resource '" + id + "' (" + rc.getClass().getName() + ") in " + this.getName());
			} else {
				aCat.debug("Resouce not found: " + id + " in " + this.getName());
			}
		}
		
		return rc;
	}
	
	/**
	 * Epands the name of the resource id with different extensions for xml files.
	 * If there is a valid xml file, this can be retrieved by appending the 
	 * correct extension to the id
	 * 
	 * @param id the resource id without extension
	 * @return a valid file or null
	 */
	private File attemptExtensionEpansion(String id) {
		File rc = null;
		
		final String[] extensions = { ".xml", ".Xml", ".XML", ".xMl", ".xmL", ".xML", ".XmL"};

		// Extensions are tried in order, checking the directory before the repository for each
		// one, and the first existing match ends the loop. A directory match is returned as a real
		// file; a repository match is returned as a path relative to the repository.
		for (int i = 0; i < extensions.length && rc == null; i++) {
			String extension = extensions[i];
			
			File file = new File(directoryCollection, id + extension);
			if (file.exists()) {
				rc = file;
			} else {
				ResourceRepository rr = ResourceRepository.getInstance();
				File repositoryFile = new File(relativePath, id + extension);
				
				if (rr.exists(repositoryFile)) {
					rc = repositoryFile;
				}
			}
		}
		
		return rc;
	}
	
	/**
	 * Does very simple xml detecting by searching for a starting characher (from 
	 * the beginning of the content array), and interrupts on the first non-blank char 
	 * 
	 * @param contents the raw resource content
	 * @return true if the first non-blank char is '<'
	 */
	
	private boolean isXml(byte[] contents) {
		boolean rc = false;
		boolean ws = true;
		
		if (null != contents && 0 < contents.length) {
			// The loop stops at the first non-whitespace byte, and returns true only if that byte
			// is '<'. So '  <a/>' is XML, while '\n{}', empty content and null content are not.
			for (int i = 0; i < contents.length && !rc && ws; i++) {
				byte b = contents[i];
				
				// Each byte is widened to a char on its own, so content that opens with a
				// byte-order mark or any other non-ASCII byte counts as non-XML.
				char c = (char) b;
				if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)) {
					ws = false;
				}
				if (c == '<') {
					rc = true;
				}
			}
		}
		
		return rc;
	}

	public String createId() throws XMLDBException {
		// Concatenates the directory name, the current millis and a random long. For example,
		// 'docs' with time 1234 and random -42 gives 'docs1234-42'.
		return directoryCollection.getName()+System.currentTimeMillis() + (new Random()).nextLong();
	}

	public void close() throws XMLDBException {
		// The caches are cleared and the watcher stopped; loaded children are untouched.
		watcher.stop();
		resCache.clear();
		digestCache.clear();
	}

	protected void validateResource(Resource res) throws XMLDBException {

		// Content must be non-null; its type is checked later, when writing.
		if ((res.getId() == null)	|| res.getId().equals("")			|| (res.getContent() == null)) {
			throw new XMLDBException(ErrorCodes.INVALID_RESOURCE);
		}

	}
	
	/** Returns a digest based on the unlocked-cached digest on a resource.
		@see 	DigestCache#getDigest(String)
		@see	#digestResource(Resource)
		@see	DigestCache#putDigest(String, byte[])

	 	@param	resource The resource to digest
	 	@return	The digest of the resource
	*/
	public byte[]	getDigest(String resource) {
		byte[]	rc	= new byte[0];
		
		checkReadPermission(resource, this);
		// The empty array is replaced straight away. A cache miss yields null, and then the
		// resource is loaded through getResource and its digest is cached. A missing resource or a
		// load error leaves null as the result.
		rc	= digestCache.getDigest(resource);
		if(null == rc) {
			try {
				Resource	res	= getResource(resource);
				
				if(null != res) {
					rc	= digestResource(res);
					digestCache.putDigest(resource, rc);
				}
			} catch(XMLDBException e) {
				aCat.error("Exception occurred when retrieving digest.", e);
			}
		}
		
		return	rc;
	}
	
	/** Returns a digest of a resource.
	
		The content part of the resource (or its zipped data, for zipped
		resources) will be used to generate the digest.
		
		@see XMLResourceImpl#getContent()
		@see BinaryResourceImpl#getContent()
		
		@param	res	The resource
		@return	A byte array with the digest of the resource
	*/
	private byte[]	digestResource(Resource res) throws XMLDBException {
		byte[] rc	= null;
		Object content = null;

		// Zipped resources are digested over their compressed bytes rather than their content.
		if(res instanceof ZippedResource) {
			content = ((ZippedResource)res).getZippedData();
		}
		else {
			content	= res.getContent();
		}
		
		// String content is digested as text. Any other content must be a byte array or the cast
		// fails, and null content gives a null digest.
		if(content instanceof String) {
			String s = (String)content;
		
			if(null != s) {
				rc	= XmlHelper.getDigest(s);
			}
		} 
		else {
			rc	= (byte[])content;
			if(null != rc) {
				rc	= XmlHelper.getDigest(rc);
			}
		}
		
		return	rc;
	}
	
	/**	Returns the digest algorithm used by this collection.
	
		@return	The digest algorithm reported by XmlHelper
	*/
	public	String	getDigestAlgorithm() {
		return	XmlHelper.getDigestAlgorithm();
	}
	
	/** Returns the modification time of a resource as stored in the file system.
		
		The modification stamp is taken from the file system.
		
		@see java.io.File#lastModified()
		@param resId The resource to query
		@return The time the resource was last modified
	*/
	public	long	getResourceModification(String resId)
		throws XMLDBException {
		
		long	rc	= -1l;
		
		checkReadPermission(resId, this);
		checkName(resId, ErrorCodes.NO_SUCH_RESOURCE);
		// Reading the modification time evicts the cached resource, so the next getResource
		// reloads the file.
		resCache.removeResource(resId);
		
		String	lockId	= resId;
		fileLocks.acquireFileLock(lockId);
		File	target	= new File(directoryCollection, resId);
		
		// File.lastModified returns 0 when the file does not exist.
		rc	= target.lastModified();
		
		fileLocks.releaseFileLock(lockId);
		
		return	rc;
	}
	
	/**	Sets the modification time of a resource.
	
		@see	java.io.File#setLastModified(long)
		@param	resource The resource
		@param	modtime	The modification time
	*/
	public	void	setResourceModification(String resource, long modtime)
		throws XMLDBException {
		
		checkWritePermission(resource, this);
		checkName(resource, ErrorCodes.INVALID_RESOURCE);
		
		String	lockId	= resource;
		fileLocks.acquireFileLock(lockId);
		
		// Only the file timestamp changes; the caches are left as they are.
		File	target	= new File(directoryCollection, resource);
		
		target.setLastModified(modtime);
		
		fileLocks.releaseFileLock(lockId);
	}
	
	/**	Returns a descriptive string.
	
		@return	A string describing a collection
	*/
	public String toString() {
		StringBuffer	sb	= new StringBuffer();
		
		sb.append("axxlocal: using root: ");
		sb.append(directoryCollection.getAbsolutePath());
		sb.append(", zip enabled: ");
		sb.append(isUseZip());
		
		return	sb.toString();
	}

	public void fileChanged(String fileName, int state) {
		ResourceNotificationHub hub = ResourceNotificationHub.getInstance();
		// Strips the collection path plus one separator. With directory '/data/col', the file
		// '/data/col/sub/a.xml' gives 'sub/a.xml'.
		String resId = fileName.substring(directoryCollection.getAbsolutePath().length() + 1);
		//If windows, replace back slash w/forward to conform with XMLDB specs
		resId = resId.replace(File.separatorChar, '/');
		// Both caches drop the id before the event is fired, so a listener that calls getResource
		// loads fresh content. Unknown states only evict.
		resCache.removeResource(resId);
		digestCache.removeDigest(resId);
		switch (state) {
		case FileUpdateListener.FILE_CREATED:
			hub.fireResourceCreated(this, resId);
			break;
		case FileUpdateListener.FILE_MODIFIED:
			hub.fireResourceModified(this, resId);
			break;
		case FileUpdateListener.FILE_DELETED:
			hub.fireResourceDeleted(this, resId);
			break;	
		default:
			break;			
		}
	}
	/**
	 * Sets the datasourceName.
	 * @param datasourceName The datasourceName to set
	 */
	public void setDatasourceName(String datasourceName) {
		this.datasourceName = datasourceName;
	}

	/**
	 * @return Returns the datasourceName.
	 */
	public String getDatasourceName() {
		return datasourceName;
	}
	
	/**
	 * Set if the database should try to decompress resourcedata when reading it
	 * or zip it when saving it. 
	 * 
	 * @param flag true if zip and unzip should be used
	 */
	public void setUseZip(boolean flag) {
		useZip = flag;
	}
	
	/**
	 * Check if the database should try to decompress resourcedata when reading it
	 * or zip it when saving it.   
	 * 
	 * @return return true if zip and unzip should be used
	 */
	public boolean isUseZip() {
		return useZip;
	}
	
	public String getAbsoluteName() {
		return directoryCollection.getAbsolutePath();
	}

	public void renameResource(String resource, String newName) throws XMLDBException {
		String id = null;
		try {
			// getResource may expand the name, for example 'doc' to 'doc.xml'. The file found is
			// the one renamed, and its id, not the caller's name, is checked and locked.
			Resource res = getResource(resource);
			if (res == null) {
				throw new ApplicationException("Resource does not exists");
			}
			checkName(res.getId(), ErrorCodes.INVALID_RESOURCE);
			checkName(newName, ErrorCodes.INVALID_RESOURCE);
			id = res.getId();
			checkWritePermission(id, this);	
			fileLocks.acquireFileLock(id);
			File target = new File(directoryCollection, id);			
			if (target == null) {
				throw new ApplicationException("Directory does not exists");
			}
			resCache.removeResource(id);
			digestCache.removeDigest(id);
			File targetParent = target.getParentFile();
			File newFile =new File(targetParent, newName);
			// If newName already existed, two resources become one after the rename, so the cached
			// count drops by one. A plain rename leaves the count unchanged.
			boolean replaced = newFile.exists();
			if (!target.renameTo(newFile)) {
				throw new ApplicationException("Rename failed");
			}
			// Only the old path leaves the watcher; the new name is not added here.
			watcher.removeFile(target.getAbsolutePath());			
			if (replaced) {
				decCachedResourceCount();
			}
		} finally {
			// id is still null when getResource found nothing, so no release is attempted then.
			if (id != null) {
				fileLocks.releaseFileLock(id);
			}
		}
	}
	public void renameCollection(String collectionName, String newName) throws XMLDBException  {
		checkName(collectionName, ErrorCodes.INVALID_COLLECTION);
		checkName(newName, ErrorCodes.INVALID_COLLECTION);
		try {
			checkWritePermission(collectionName, this);
			fileLocks.acquireFileLock(collectionName);
			// Any existing entry at that path qualifies here, not only a directory.
			File target = new File(directoryCollection, collectionName);
			if (!target.exists()) {
				throw new ApplicationException("Selected directory does not exists");
			}
			File targetParent = target.getParentFile();
			File newFile =new File(targetParent, newName);
			if (!target.renameTo(newFile)) {
				throw new ApplicationException("Rename failed");
			}
			watcher.removeFile(target.getAbsolutePath());
			// The child cached under the old name is dropped, so getChildCollection builds a fresh
			// one. All cached resources and digests of this collection are discarded too.
			synchronized(loadedChildren) {
				loadedChildren.remove(collectionName);
			}
			digestCache.clear();
			resCache.clear();			
		} finally {
			if (collectionName != null) {
				fileLocks.releaseFileLock(collectionName);
			}
		}
	}


}
