package no.dravivio.common;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import no.dravivio.common.msg.ApplicationException;

/**
 * Makes {@link ResourceDescriptor}s. A storage protocol that has no handler registered yet (e.g.
 * "map:") still gives a descriptor; it only cannot be opened.
 */
public class ResourceDescriptorFactory {

    /** Handler for protocols with no registered handler; opening fails. */
    private static final URLStreamHandler NAME_ONLY = new URLStreamHandler() {
        protected URLConnection openConnection(URL u) throws IOException {
            throw new IOException("No handler for protocol " + u.getProtocol());
        }
    };

    private ResourceDescriptorFactory() {
    }

    /**
     * @param url URL of the resource
     * @param directory whether it is a directory
     * @return the descriptor
     */
    public static ResourceDescriptor create(URL url, boolean directory) {
        return new ResourceDescriptor(url, directory);
    }

    /**
     * @param url URL text of the resource, e.g. "map://"
     * @param directory whether it is a directory
     * @return the descriptor
     * @throws ApplicationException when the text is no URL
     */
    public static ResourceDescriptor create(String url, boolean directory) {
        return create(toURL(url), directory);
    }

    /**
     * @param base descriptor of a directory
     * @param path path appended to the base path as it is
     * @param directory whether the result is a directory
     * @return descriptor of the appended path
     */
    public static ResourceDescriptor append(ResourceDescriptor base, String path, boolean directory) {
        URL url = base.getURL();
        String file = url.getPath() + path;
        try {
            try {
                return create(new URL(url.getProtocol(), url.getHost(), url.getPort(), file), directory);
            } catch (MalformedURLException e) {
                return create(new URL(url.getProtocol(), url.getHost(), url.getPort(), file, NAME_ONLY), directory);
            }
        } catch (MalformedURLException e) {
            throw new ApplicationException("Resource path contains error: " + file, e);
        }
    }

    private static URL toURL(String spec) {
        try {
            return new URL(spec);
        } catch (MalformedURLException e) {
            try {
                return new URL(null, spec, NAME_ONLY);
            } catch (MalformedURLException e2) {
                throw new ApplicationException("Not a resource URL: " + spec, e2);
            }
        }
    }
}
