package no.dravivio.common.db.xmldb.local;

import java.io.File;
import java.io.FilenameFilter;

import no.dravivio.common.db.xmldb.local.modules.ImageBinaryResourceImpl;

/**
 * Accepts the files of a collection directory that are resources: plain files, not hidden, not
 * the thumbnails kept beside image resources, and, when a suffix is given, only names ending in
 * it.
 */
public class FileFilter implements FilenameFilter {

    private final String suffix;

    /**
     * @param collection the collection whose directory is listed
     * @param suffix required name ending, or null for any name
     */
    public FileFilter(CollectionImpl collection, String suffix) {
        this.suffix = suffix;
    }

    public boolean accept(File dir, String name) {
        if (name.startsWith(".") || name.endsWith(ImageBinaryResourceImpl.THUMBNAIL_SUFFIX)) {
            return false;
        }
        if (null != suffix && !name.endsWith(suffix)) {
            return false;
        }
        return new File(dir, name).isFile();
    }
}
