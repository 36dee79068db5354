package no.dravivio.common.db.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import no.dravivio.common.Globals;
import no.dravivio.common.ResourceRepository;

/**
 * URL handler reading "res://&lt;path&gt;" URLs: the run-time file &lt;path&gt; below the resource
 * root (../res/), from the file system or from a jar on the class path.
 */
public class ResourceHandler extends URLStreamHandler {

    protected URLConnection openConnection(URL url) throws IOException {
        return new URLConnection(url) {
            public void connect() {
                connected = true;
            }

            public InputStream getInputStream() throws IOException {
                String path = url.toExternalForm().substring("res://".length());
                InputStream in = ResourceRepository.getInstance().getResourceInputStream(Globals.resourceRoot + path);
                if (null == in) {
                    throw new IOException("No resource " + url.toExternalForm());
                }
                return in;
            }

            public String getContentType() {
                return guessContentTypeFromName(url.getFile());
            }
        };
    }
}
