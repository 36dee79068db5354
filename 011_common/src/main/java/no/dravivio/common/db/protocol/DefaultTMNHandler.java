package no.dravivio.common.db.protocol;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import no.dravivio.common.db.Storage;

import org.xmldb.api.base.Resource;

/**
 * URL handler reading "&lt;storage&gt;://&lt;path&gt;" URLs from the persistence layer: the
 * protocol names the storage (e.g. "map"), the rest is the resource path in it.
 */
public class DefaultTMNHandler extends URLStreamHandler {

    protected URLConnection openConnection(URL url) throws IOException {
        return new StorageConnection(url);
    }

    /**
     * Read-only connection to one resource.
     */
    private static class StorageConnection extends URLConnection {

        StorageConnection(URL url) {
            super(url);
        }

        public void connect() {
            connected = true;
        }

        /**
         * @return the content of the resource: the bytes of a binary resource, the text of an
         *         XML resource
         * @throws IOException if there is no such resource
         */
        public InputStream getInputStream() throws IOException {
            String storage = url.getProtocol();
            String path = url.toExternalForm().substring(storage.length() + "://".length());
            Object content;
            try {
                Resource res = Storage.getInstance().getResource(storage, path);
                content = null == res ? null : res.getContent();
            } catch (Exception e) {
                throw new IOException("Could not load " + url.toExternalForm() + ": " + e.getMessage(), e);
            }
            if (content instanceof byte[]) {
                return new ByteArrayInputStream((byte[]) content);
            } else if (content instanceof String) {
                return new ByteArrayInputStream(((String) content).getBytes("UTF-8"));
            }
            throw new IOException("No resource " + url.toExternalForm());
        }

        public String getContentType() {
            return guessContentTypeFromName(url.getFile());
        }
    }
}
