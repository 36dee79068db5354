/*
 * Presents one XML:DB storage as a directory tree addressed by resource descriptors. The
 * constructor picks the storage's root collection and a root descriptor; every other operation
 * turns a descriptor into a collection by walking child collections down from that root
 * (getCollection), acts on it, and builds result descriptors by appending names to the
 * descriptor's URL. Creating and deleting directories go through the collection's
 * CollectionManagementService, and renaming needs a collection that implements
 * ModificationProvider. cleanUp clears both fields, so the descriptor-resolving methods can only
 * run before it.
 */
package no.dravivio.common.db.support;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import no.dravivio.common.DirectoryView;
import no.dravivio.common.ResourceDescriptor;
import no.dravivio.common.ResourceDescriptorFactory;
import no.dravivio.common.db.Datasource;
import no.dravivio.common.db.IXmlPersistency;
import no.dravivio.common.db.PrioritizedCollection;
import no.dravivio.common.db.Storage;
import no.dravivio.common.msg.ApplicationException;
import no.dravivio.common.msg.CommunicationException;

import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.CollectionManagementService;

/**
 *
 * Implementation of a view over a collection hierarchy. The XML:DB
 * CollectionManagementService must be supported in order to be able to
 * create and delete sub collections. Renaming (of resources and collections)
 * is supported if the XML:DB collection implements the ModificationProvider
 * interface.
 */
public class DirectoryViewImpl implements DirectoryView {
	// xml:db collection work reference.
	private Collection root = null;
	// This view only works with URLs relative to its root collection.
	private ResourceDescriptor descrRoot = null;

	public DirectoryViewImpl(String storageId) throws CommunicationException, ApplicationException {
		try {
			IXmlPersistency st = Storage.getInstance();
			Datasource ds = st.getDatasource(storageId);
			List l = ds.getCollectionsForStorage(storageId);
			// Only the first collection listed for the storage becomes the root. An empty list
			// throws here, and the catch-all below turns that into a CommunicationException.
			PrioritizedCollection pc = (PrioritizedCollection) (l.get(0));
			root = pc.getCollection();
			descrRoot = ResourceDescriptorFactory.create(storageId + "://", true);
		} catch (Exception e) {
			throw new CommunicationException("Could not initialize a directory view for storage : " + storageId, e);
		}
	}

	/**
	 * A directory is removed by name through its parent's management service. A plain resource is
	 * looked up by name in its containing collection and removed from there.
	 */
	public void deleteResource(ResourceDescriptor resDescr) throws CommunicationException, ApplicationException {
		try {
			if (resDescr.isDirectory()) {
				Collection curCol = getCollection(resDescr);
				String curName = curCol.getName();
				Collection parCol = curCol.getParentCollection();
				CollectionManagementService cms = (CollectionManagementService) parCol.getService(
						"CollectionManagementService", "1.0");
				cms.removeCollection(curName);
			} else {
				ResourceDescriptor dirDescr = getDirectoryDescriptor(resDescr);
				Collection collection = getCollection(dirDescr);
				String name = resDescr.getName();
				Resource res = collection.getResource(name);
				collection.removeResource(res);
			}
		} catch (XMLDBException e) {
			throw new CommunicationException("Could not delete resource " + resDescr.getPath(), e);
		}
	}

	public ResourceDescriptor storeResource(ResourceDescriptor dir, File file) throws CommunicationException,
			ApplicationException {
		ResourceDescriptor result = null;
		try {
			Collection curCol = getCollection(dir);
			String path = file.getName();
			Resource res = curCol.createResource(path, "BinaryResource");
			FileInputStream fis = new FileInputStream(file);
			BufferedInputStream bFis = new BufferedInputStream(fis);
			// The whole file is read into one array sized by the file length cast to int, then
			// stored as a "BinaryResource".
			byte[] data = new byte[(int) file.length()];
			try {
				bFis.read(data, 0, (int) file.length());
			} finally {
				bFis.close();
			}
			res.setContent(data);
			curCol.storeResource(res);
			String resPath = res.getId();
			// The returned descriptor is the root descriptor with the stored resource's id
			// appended, so it points at the repository copy rather than the local file.
			result = ResourceDescriptorFactory.append(descrRoot, resPath, false);
		} catch (XMLDBException e) {
			throw new CommunicationException("Could not store resource due to errors in remote repository"
					+ file.toString(), e);
		} catch (FileNotFoundException e) {
			throw new CommunicationException("Could find file : " + file.toString(), e);
		} catch (IOException e) {
			throw new CommunicationException("Errors while reading file : " + file.toString(), e);
		}
		return result;
	}

	private ResourceDescriptor getDirectoryDescriptor(ResourceDescriptor resDescr) {
		String path = resDescr.getPath();
		String name = resDescr.getName();
		// Drops the name and the slash before it. For path "/a/b/img.png" (length 12) and name
		// "img.png" (length 7), substring(0, 12 - 8) gives "/a/b".
		String dir = path.substring(0, path.length() - (name.length() + 1));
		return ResourceDescriptorFactory.append(descrRoot, dir, true);
	}

	public ResourceDescriptor renameResource(ResourceDescriptor resDescr, String newName)
			throws CommunicationException, ApplicationException {
		ResourceDescriptor result = null;
		try {
			ResourceDescriptor dirDescr = null;
			if (resDescr.isDirectory()) {
				dirDescr = resDescr;
				Collection collection = getCollection(dirDescr);
				if (!(collection instanceof ModificationProvider)) {
					throw new ApplicationException("Collection does not support renaming");
				}
				ModificationProvider modCol = (ModificationProvider) collection;
				String path = resDescr.getPath();
				modCol.renameCollection(path, newName);
				// The new URL keeps protocol, host and port and swaps only the last path segment,
				// so "/a/old" renamed to "new" becomes "/a/new". If the path has no slash, the
				// rename still runs but the method returns null.
				int idx = path.lastIndexOf('/');
				if (idx != -1) {
					String rootPath = path.substring(0, idx);
					URL curUrl = resDescr.getURL();
					URL url = new URL(curUrl.getProtocol(), curUrl.getHost(), curUrl.getPort(), rootPath + "/" + newName);
					String urlStr = url.toExternalForm();
					ResourceDescriptor rd = ResourceDescriptorFactory.create(urlStr, true);
					result = rd;
				}
			} else {
				dirDescr = getDirectoryDescriptor(resDescr);
				Collection collection = getCollection(dirDescr);
				if (!(collection instanceof ModificationProvider)) {
					throw new ApplicationException("Collection does not support renaming");
				}
				ModificationProvider modCol = (ModificationProvider) collection;
				String path = resDescr.getPath();
				modCol.renameResource(path, newName);
				// After the rename, the resource is fetched again under its new name in the same
				// collection so the descriptor uses its current id.
				Resource res = collection.getResource(newName);
				String p = res.getId();
				ResourceDescriptor rd = ResourceDescriptorFactory.append(descrRoot, p, false);
				result = rd;
			}
		} catch (XMLDBException e) {
			throw new CommunicationException(e.getMessage(), e);
		} catch (MalformedURLException e) {
			throw new ApplicationException(e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Concatenates the raw strings, so the caller must supply any "/" separator. A malformed
	 * result is raised as an ApplicationException.
	 */
	private URL append(URL url, String path) {
		URL newUrl = null;
		try {
			newUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), url.getPath() + path);
		} catch (MalformedURLException e) {
			throw new ApplicationException("Resource path contains error", e);
		}
		return newUrl;
	}

	private URL append(ResourceDescriptor descr, String path) {
		return append(descr.getURL(), path);
	}

	public ResourceDescriptor getRoot() throws CommunicationException, ApplicationException {
		return descrRoot;
	}

	public ResourceDescriptor[] getResources(ResourceDescriptor dir) throws CommunicationException, ApplicationException {
		List fileList = new ArrayList();
		try {
			Collection current = getCollection(dir);
			if (current != null) {
				String[] files = current.listResources();
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						String fileName = files[i];
						// Names under the root descriptor are appended directly, while names under
						// any other directory get a "/" first. Resources are added first as
						// non-directories, then child collections as directories.
						URL url = (dir.equals(descrRoot)) ? append(dir, fileName) : append(dir, "/" + fileName);
						ResourceDescriptor rd = ResourceDescriptorFactory.create(url, false);
						fileList.add(rd);
					}
				}
				String[] dirs = current.listChildCollections();
				if (dirs != null) {
					if (dir.equals(descrRoot)) {
						for (int i = 0; i < dirs.length; i++) {
							URL url = append(dir, dirs[i]);
							ResourceDescriptor rd = ResourceDescriptorFactory.create(url, true);
							fileList.add(rd);
						}
					} else {
						for (int i = 0; i < dirs.length; i++) {
							URL url = append(dir, "/" + dirs[i]);
							ResourceDescriptor rd = ResourceDescriptorFactory.create(url, true);
							fileList.add(rd);
						}
					}
				}
			}
		} catch (XMLDBException e) {
			throw new CommunicationException("Could not list files", e);
		}
		return (ResourceDescriptor[]) fileList.toArray(new ResourceDescriptor[fileList.size()]);
	}

	private Collection getCollection(ResourceDescriptor dir) throws XMLDBException {
		if (dir.equals(descrRoot)) {
			return root;
		}
		String path = dir.getPath();
		// Strips the root's path prefix and walks the remaining segments from the root, so "/a/b"
		// resolves root, then a, then b. A missing segment ends the walk with null, and
		// getResources then returns an empty array.
		path = path.substring(descrRoot.getPath().length(), path.length());
		Collection c = root;
		StringTokenizer st = new StringTokenizer(path, "/");
		while (st.hasMoreTokens()) {
			String dirName = st.nextToken();
			c = c.getChildCollection(dirName);
			if (c == null) {
				break;
			}
		}
		return c;
	}

	public ResourceDescriptor getParentDirectory(ResourceDescriptor dir) throws CommunicationException,
			ApplicationException {
		ResourceDescriptor res = null;
		if (dir.equals(descrRoot)) {
			return res;
		}
		String path = dir.getPath();
		int endIdx = path.lastIndexOf('/');
		// Searching back from endIdx + 1 finds the same slash, so startIdx equals endIdx. The root
		// is returned when that slash is at index 0 or follows another slash; otherwise the
		// leading character and the last segment are cut. For example, "/a/b" gives "a", which is
		// appended to the root.
		int startIdx = path.lastIndexOf('/', endIdx + 1);
		if (startIdx == 0 || path.charAt(startIdx - 1) == '/') {
			res = descrRoot;
		} else {
			path = path.substring(1, endIdx);
			URL url = append(descrRoot, path);
			res = ResourceDescriptorFactory.create(url, true);
		}
		return res;
	}

	/**
	 * Deletes in array order. The first failure stops the loop, and the deletions already done
	 * stay in place.
	 */
	public void deleteResources(ResourceDescriptor[] resDecrs) throws CommunicationException, ApplicationException {
		for (int i = 0; i < resDecrs.length; i++) {
			ResourceDescriptor descriptor = resDecrs[i];
			deleteResource(descriptor);
		}
	}

	public ResourceDescriptor createDirectory(ResourceDescriptor parent, String dirName) throws CommunicationException,
			ApplicationException {
		ResourceDescriptor result = null;
		try {
			Collection parCol = getCollection(parent);
			CollectionManagementService cms = (CollectionManagementService) parCol.getService(
					"CollectionManagementService", "1.0");
			Collection newCol = cms.createCollection(dirName);
			URL url = null;
			// The URL is built from the name the created collection reports, not from the
			// requested dirName.
			url = parent.equals(descrRoot) ? append(parent, newCol.getName()) : append(parent, "/" + newCol.getName());
			result = ResourceDescriptorFactory.create(url, true);
		} catch (XMLDBException e) {
			throw new CommunicationException("Could not create directory " + dirName + " due to errors in remote repository",
					e);
		}
		return result;
	}

	/**
	 * After this call, getRoot returns null and any method that resolves a descriptor through
	 * descrRoot throws a NullPointerException.
	 */
	public void cleanUp() {
		root = null;
		descrRoot = null;
	}
}
