package no.dravivio.common.db;

import java.io.Serializable;

import no.dravivio.common.as.ApplicationRunner;

import org.xmldb.api.base.Collection;
import org.xmldb.api.base.XMLDBException;

/**
 * Notification of a modification of a named resource in a collection, and the operation performed on it.
 * The md5 sum is only set when the collection is a DigestProvider.
 */
public class ResourceModificationEvent
implements Serializable {

	private static final long serialVersionUID = -2610961100988099863L;

	public static final int RESOURCE_CREATED = 0;
	public static final int RESOURCE_MODIFIED = 1;
	public static final int RESOURCE_DELETED = 2;

	public static final byte[] MD5_NOT_CALCULATED = null;

	private byte[] md5 = MD5_NOT_CALCULATED;

	private int state;           //One of: CREATED=0, MODIFIED=1, DELETED=2 RESOURCE_...
	private String resourceName; //Just the name
	private String fullResourcePath; //The whole thing
	/**
	 * Transient, so after deserialization getCollection gives null while collectionName is kept.
	 */
	private transient Collection collection;
	private String collectionName;
	private String src;

	/**
	 * @param col
	 * @param resName
	 * @param state
	 */
	public ResourceModificationEvent(Collection col, String resName, int state) {
		// src is "<profile name>@<host address>", with "???" in place of the address when the
		// lookup fails.
		this.src = ApplicationRunner.getCurrentProfile().getName() + "@"; //$NON-NLS-1$
		try {
			this.src += java.net.InetAddress.getLocalHost().getHostAddress();
		} catch (java.net.UnknownHostException e) {
			this.src += "???"; //$NON-NLS-1$
		}
		this.state = state;
		// resName must not be null.
		this.resourceName = new String(resName);
		this.fullResourcePath = expandPath(col, resName);
		setCollection(col);
	}

	/**
	 * @param col
	 * @param resName
	 * @return the resource name prefixed with the names of the collection and its parents
	 */
	private String expandPath(Collection col, String resName) {
		// Prefixes each ancestor's name, e.g. collection "b" under "a" with resName "x" gives
		// "a/b/x"; on XMLDBException the partial path is kept.
		String rc = resName;
		Collection c = col;
		try {

			while(null != c) {
				rc = c.getName() + "/" + rc;
				c = c.getParentCollection();
			}

		} catch (XMLDBException e) {
		}
		return rc;
	}

	/**
	 * @return Collection
	 */
	public Collection getCollection() {
		return this.collection;
	}

	/**
	 * @return String
	 */
	public String getFullResourcePath() {
		return this.fullResourcePath;
	}

	/**
	 * @return String
	 */
	public String getResourceName() {
		return this.resourceName;
	}

	/**
	 * @return int
	 */
	public int getState() {
		return this.state;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		String rc = "ResourceModification in "
			+ this.collectionName + ": "
			+ this.resourceName
			+ " ";
		switch(this.state) {
			case RESOURCE_CREATED:
				rc += " created";
				break;
			case RESOURCE_MODIFIED:
				rc += " modified";
				break;
			case RESOURCE_DELETED:
				rc += " deleted";
				break;
		}
		rc += "\nMD5: ";
		// MD5_NOT_CALCULATED is null, so this is a null check; digest bytes print as signed
		// decimals separated by spaces.
		if (MD5_NOT_CALCULATED == this.md5) {
			rc += " not calculated";
		} else {
			for (int i = 0; i < this.md5.length; i++) {
				rc += this.md5[i] + (i < this.md5.length - 1 ? " " : ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
		return rc;
	}

	/**
	 * Sets the collection once; a second call throws.
	 */
	public void setCollection(Collection collection) {
		// The constructor already calls this, so a later call throws unless the event was built
		// with a null collection.
		if (null == this.collection) {
			this.collection = collection;
			if (null != collection) {
				try {
					this.collectionName = collection.getName();
				} catch (XMLDBException e) {
				}
			}
			// The digest is taken once, here, from the resource name alone.
			if (collection instanceof no.dravivio.common.db.support.DigestProvider) {
				this.md5 = ((no.dravivio.common.db.support.DigestProvider)collection).getDigest(this.resourceName);
			}
		} else {
			throw new RuntimeException("Collection already set! Attempt to overwrite!");
		}
	}

	/**
	 * @return byte[]
	 */
	public byte[] getMD5() {
		return this.md5;
	}

}
