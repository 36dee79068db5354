package no.dravivio.common.db.xmldb.local.modules;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import no.dravivio.common.db.support.ImageBinaryResource;
import no.dravivio.common.db.xmldb.local.PostFileOperation;

import org.xmldb.api.base.Collection;
import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.XMLDBException;

/**
 * An image resource of the local (file system) XML:DB driver. Its thumbnail is kept in a file
 * beside the image, named after it with {@link #THUMBNAIL_SUFFIX} appended. Storing the resource
 * writes the thumbnail set on it, or removes the old thumbnail file when none was set (it would
 * no longer fit the image); removing the resource removes the thumbnail file.
 */
public class ImageBinaryResourceImpl extends BinaryResourceImpl implements ImageBinaryResource, PostFileOperation {

    /** Ending of the name of a thumbnail file. */
    public static final String THUMBNAIL_SUFFIX = ".thumb";

    /** The image file, when read from disk. */
    private File target;
    private byte[] thumbnail;
    private String thumbnailFormat = "png";

    /**
     * Creates an empty image resource.
     *
     * @param parent the collection of the resource
     * @param id the resource id
     */
    public ImageBinaryResourceImpl(Collection parent, String id) {
        super(parent, id);
    }

    /**
     * An image resource read from disk.
     *
     * @param parent the collection of the resource
     * @param id the resource id
     * @param content the image bytes
     * @param target the image file
     */
    public ImageBinaryResourceImpl(Collection parent, String id, byte[] content, File target) {
        super(parent, id, content);
        this.target = target;
    }

    /**
     * @param target an image file
     * @return true if a thumbnail file is kept beside it
     */
    public static boolean thumbnailExists(File target) {
        return null != target && thumbnailFile(target).isFile();
    }

    private static File thumbnailFile(File target) {
        return new File(target.getPath() + THUMBNAIL_SUFFIX);
    }

    public String getResourceType() throws XMLDBException {
        return ImageBinaryResource.RESOURCE_TYPE;
    }

    public void setThumbnail(byte[] image) throws XMLDBException {
        thumbnail = image;
    }

    /**
     * @return the thumbnail set, else the one kept beside the image file, else null
     */
    public byte[] getThumbnail() throws XMLDBException {
        if (null == thumbnail && thumbnailExists(target)) {
            try {
                return Files.readAllBytes(thumbnailFile(target).toPath());
            } catch (IOException e) {
                throw new XMLDBException(ErrorCodes.VENDOR_ERROR, "Cannot read thumbnail of " + target, e);
            }
        }
        return thumbnail;
    }

    /**
     * @param format an image format name known to javax.imageio, e.g. "png"
     */
    public void setThumbnailFormat(String format) throws XMLDBException {
        if (!ImageIO.getImageWritersByFormatName(format).hasNext()) {
            throw new XMLDBException(ErrorCodes.VENDOR_ERROR, ERROR_NO_FORMAT, "Unknown image format: " + format);
        }
        thumbnailFormat = format;
    }

    public String getThumbnailFormat() {
        return thumbnailFormat;
    }

    /**
     * Writes the thumbnail set on this resource beside the image file; without one, an old
     * thumbnail file is deleted.
     */
    public void postWrite(File file) throws IOException {
        File thumb = thumbnailFile(file);
        if (null != thumbnail) {
            FileOutputStream out = new FileOutputStream(thumb);
            try {
                out.write(thumbnail);
            } finally {
                out.close();
            }
        } else if (thumb.exists()) {
            thumb.delete();
        }
        target = file;
    }
}
