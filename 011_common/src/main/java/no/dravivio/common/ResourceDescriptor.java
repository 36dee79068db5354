package no.dravivio.common;

import java.io.Serializable;
import java.net.URL;

/**
 * Names a resource or a directory of a storage by URL, e.g. "map://folder/file.xml". Made by
 * {@link ResourceDescriptorFactory}.
 */
public class ResourceDescriptor implements Serializable {

    private static final long serialVersionUID = 1L;

    private final URL url;
    private final boolean directory;

    ResourceDescriptor(URL url, boolean directory) {
        this.url = url;
        this.directory = directory;
    }

    public URL getURL() {
        return url;
    }

    public boolean isDirectory() {
        return directory;
    }

    /**
     * @return the path part of the URL
     */
    public String getPath() {
        return url.getPath();
    }

    /**
     * @return the last segment of the path
     */
    public String getName() {
        String path = getPath();
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof ResourceDescriptor)) {
            return false;
        }
        ResourceDescriptor other = (ResourceDescriptor) obj;
        return directory == other.directory && url.toExternalForm().equals(other.url.toExternalForm());
    }

    public int hashCode() {
        return url.toExternalForm().hashCode();
    }

    /**
     * @return the name (last path segment), as lists and trees show it; {@link #getURL()} gives
     *         the whole URL
     */
    public String toString() {
        return getName();
    }
}
