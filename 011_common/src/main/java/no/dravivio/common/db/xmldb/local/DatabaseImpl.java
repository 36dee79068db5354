package no.dravivio.common.db.xmldb.local;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.xmldb.api.base.Collection;
import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.sdk.SimpleDatabase;

/**
 * The local XML:DB driver "axxlocal": a collection is a directory of the file system, its
 * resources the files in it and its child collections the sub directories. The collection of
 * "xmldb:axxlocal://&lt;directory&gt;" is the directory (relative to the working directory or
 * absolute); a missing directory is created.
 * <p>
 * Properties: "&lt;directory&gt;" names the storage id of the collection (set by the
 * persistence layer), "&lt;storageId&gt;.useZip" = "true" makes its resources give their content
 * compressed.
 * </p>
 */
public class DatabaseImpl extends SimpleDatabase {

    /** Name of this driver in XML:DB URIs. */
    public static final String INSTANCE_NAME = "axxlocal";

    /** Property suffix turning compression on for a storage. */
    public static final String PROPERTY_USE_ZIP = "useZip";

    private final Properties props = new Properties();
    /** Root collections by directory, so caches and watchers are shared by all users. */
    private final Map collections = new HashMap();

    public String getName() {
        return INSTANCE_NAME;
    }

    /**
     * @param uri "axxlocal://&lt;directory&gt;", with or without the "xmldb:" prefix
     * @param username not used
     * @param password not used
     * @return the collection of the directory
     */
    public synchronized Collection getCollection(String uri, String username, String password) throws XMLDBException {
        int sep = uri.indexOf("://");
        String path = sep < 0 ? "" : uri.substring(sep + 3);
        if (0 == path.length()) {
            throw new XMLDBException(ErrorCodes.INVALID_URI, "No directory in " + uri);
        }
        CollectionImpl rc = (CollectionImpl) collections.get(path);
        if (null == rc) {
            File dir = new File(path);
            if (!dir.exists() && !dir.mkdirs()) {
                throw new XMLDBException(ErrorCodes.NO_SUCH_COLLECTION, "Cannot create directory " + dir.getAbsolutePath());
            }
            try {
                rc = new CollectionImpl(this, null, path, dir);
            } catch (FileNotFoundException e) {
                throw new XMLDBException(ErrorCodes.NO_SUCH_COLLECTION, e.getMessage(), e);
            }
            String storageId = props.getProperty(path);
            rc.setDatasourceName(storageId);
            rc.setUseZip("true".equals(props.getProperty(storageId + "." + PROPERTY_USE_ZIP)));
            collections.put(path, rc);
        }
        return rc;
    }

    public String getProperty(String name) throws XMLDBException {
        return props.getProperty(name);
    }

    public void setProperty(String name, String value) throws XMLDBException {
        props.setProperty(name, value);
    }
}
