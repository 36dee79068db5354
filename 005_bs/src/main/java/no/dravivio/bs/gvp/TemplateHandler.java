package no.dravivio.bs.gvp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * URL handler reading "template://&lt;path&gt;" URLs: the resource &lt;path&gt; of the "template" storage,
 * through the graphical cache when it runs in this process (see {@link GVProvider#getContent}).
 */
public class TemplateHandler extends URLStreamHandler {

    protected URLConnection openConnection(URL url) throws IOException {
        return new TemplateConnection(url);
    }

    /**
     * Read-only connection to one template.
     */
    private static class TemplateConnection extends URLConnection {

        TemplateConnection(URL url) {
            super(url);
        }

        public void connect() {
            connected = true;
        }

        /**
         * @throws IOException if there is no such template or it cannot be read
         */
        public InputStream getInputStream() throws IOException {
            String path = url.toExternalForm().substring("template://".length());
            Object content;
            try {
                content = GVProvider.getContent(GraphicalCacheService.DS_TEMPLATE, path);
            } catch (RuntimeException e) {
                throw new IOException("Could not load template " + url.toExternalForm() + ": " + e.getMessage(), e);
            }
            if (content instanceof byte[]) {
                return new ByteArrayInputStream((byte[]) content);
            } else if (content instanceof String) {
                return new ByteArrayInputStream(((String) content).getBytes("UTF-8"));
            }
            throw new IOException("No template " + url.toExternalForm());
        }

        public String getContentType() {
            return guessContentTypeFromName(url.getFile());
        }
    }
}
