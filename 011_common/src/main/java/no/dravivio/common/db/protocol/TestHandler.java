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
 *
 * URL handler for "test://" urls that serves the content of resources
 * in the "image" storage.

 */
public class TestHandler
        extends URLStreamHandler {
    /*  ---------------------------------------------------------------------
      *   Constructors
      *  -------------------------------------------------------------------*/

    /**
     * No-arg constructor.
     */
    public TestHandler() {
    }

    /*  ---------------------------------------------------------------------
    *   URLStreamHandler API
    *  -------------------------------------------------------------------*/

    /**
     * Opens a connection for the indicated URL.
     *
     * @param url The URL pointing to the resource to read.
     */
    protected URLConnection openConnection(URL url)
            throws IOException {
        return new ImageConnection(url);
    }

    /*  ---------------------------------------------------------------------
    *   URLConnection API (used for reading "test://<path>" urls)
    *  -------------------------------------------------------------------*/

    /**
     * Read-only implementation of URLConnection.
     */
    private class ImageConnection
            extends URLConnection {
        /**
         * Creates a non-editable resource connection.
         *
         * @param url URL pointing to the resource to connect to.
         */
        public ImageConnection(URL url) {
            super(url);
        }

        /**
         * This method can be called multiple times, but will always yield
         * the same result without performing any actual work.
         *
         * @throws IOException if for some reason connection cannot be established.
         */
        public void connect()
                throws IOException {
            // No work happens here; the content is fetched only when getInputStream() is called.
            connected = true;
        }

        /**
         * Loads the resource pointed to by the URL from the
         * "image" storage and returns an InputStream for its contents.
         *
         * @throws IOException if anything goes wrong.
         */
        public InputStream getInputStream()
                throws IOException {
            InputStream is = null;
            try {
                URL url = getURL();
                String path = url.toExternalForm();
                path = path.replaceFirst("test://", "");
                Resource res = Storage.getInstance().getResource("image", path);
                // A missing resource or non-byte content fails here, and the catch below turns it
                // into an IOException. Each call reads the resource from storage again.
                byte[] content = (byte[]) (res.getContent());
                is = new ByteArrayInputStream(content);
                return is;
            } catch (Exception e) {
                // This url is the connection's inherited field, because the local one is scoped to
                // the try block. The message carries only the URL.
                throw new IOException("Could not load image: " + url.toExternalForm());
            }
        }


        /**
         * Guesses content type from file extension.
         */
        @Override
        public String getContentType() {
            // The type is guessed from getFile(), so only the extension counts. For example,
            // "/logo.png" gives an image type. An unknown extension gives null.
            return guessContentTypeFromName(url.getFile());
        }
    }
}
