package no.dravivio.common.db.xmldb.local.modules;

import java.io.File;

import no.dravivio.common.db.xmldb.local.DatabaseImpl;

import org.xmldb.api.base.Collection;
import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.CollectionManagementService;
import org.xmldb.api.sdk.SimpleConfigurable;

/**
 * Creates and removes the child collections (sub directories) of a local collection.
 */
public class CollectionManagementServiceImpl extends SimpleConfigurable implements CollectionManagementService {

    private final File directory;
    private Collection collection;

    /**
     * @param db the database of the collection
     * @param path the directory of the collection
     */
    public CollectionManagementServiceImpl(DatabaseImpl db, String path) {
        this.directory = new File(path);
    }

    public String getName() throws XMLDBException {
        return "CollectionManagementService";
    }

    public String getVersion() throws XMLDBException {
        return "1.0";
    }

    public void setCollection(Collection col) throws XMLDBException {
        collection = col;
    }

    /**
     * Creates the directory of a child collection (and any missing directory above it).
     *
     * @param name the child name, relative to this collection
     * @return the child collection
     */
    public Collection createCollection(String name) throws XMLDBException {
        checkName(name);
        File dir = new File(directory, name);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new XMLDBException(ErrorCodes.INVALID_COLLECTION, "Cannot create directory " + dir);
        }
        return collection.getChildCollection(name);
    }

    /**
     * Deletes the directory of a child collection with all it holds.
     *
     * @param name the child name
     */
    public void removeCollection(String name) throws XMLDBException {
        checkName(name);
        File dir = new File(directory, name);
        if (!dir.isDirectory()) {
            throw new XMLDBException(ErrorCodes.NO_SUCH_COLLECTION, "No such collection: " + name);
        }
        if (!delete(dir)) {
            throw new XMLDBException(ErrorCodes.VENDOR_ERROR, "Cannot delete directory " + dir);
        }
    }

    private static void checkName(String name) throws XMLDBException {
        if (null == name || 0 == name.length()) {
            throw new XMLDBException(ErrorCodes.INVALID_COLLECTION, "No collection name");
        }
        String[] parts = name.split("[/\\\\]");
        for (int i = 0; i < parts.length; i++) {
            if ("..".equals(parts[i])) {
                throw new XMLDBException(ErrorCodes.INVALID_COLLECTION, "Invalid name: " + name);
            }
        }
    }

    private static boolean delete(File f) {
        File[] children = f.listFiles();
        if (null != children) {
            for (int i = 0; i < children.length; i++) {
                delete(children[i]);
            }
        }
        return f.delete();
    }
}
