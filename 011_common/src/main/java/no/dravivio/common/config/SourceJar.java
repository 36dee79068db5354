package no.dravivio.common.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.collections.Closure;

/**
 * Config sources held in a jar: an entry whose file name is a source name.
 */
public class SourceJar extends SourceContainer {

    private final File jar;

    /**
     * @param jar the jar file
     * @param factory the factory the sources belong to
     */
    public SourceJar(File jar, ConfigSourceFactory factory) {
        super(factory);
        this.jar = jar;
    }

    protected File getFile() {
        return jar;
    }

    protected ConfigSource createSource(SourceId sid, int requestType) {
        if ((requestType & 1) == 0) {
            return null;
        }
        String name = sid.getFullName();
        try (JarFile jf = new JarFile(jar)) {
            for (Enumeration e = jf.entries(); e.hasMoreElements();) {
                JarEntry entry = (JarEntry) e.nextElement();
                String entryName = entry.getName();
                if (!entry.isDirectory() && (entryName.equals(name) || entryName.endsWith("/" + name))) {
                    return new EntrySource(sid, entryName);
                }
            }
        } catch (IOException e) {
            cat.warn("Cannot read jar " + jar, e);
        }
        return null;
    }

    void forAllDo(Closure closure) {
        try (JarFile jf = new JarFile(jar)) {
            for (Enumeration e = jf.entries(); e.hasMoreElements();) {
                JarEntry entry = (JarEntry) e.nextElement();
                if (!entry.isDirectory()) {
                    String entryName = entry.getName();
                    closure.execute(new SourceId(entryName.substring(entryName.lastIndexOf('/') + 1)));
                }
            }
        } catch (IOException e) {
            cat.warn("Cannot read jar " + jar, e);
        }
    }

    public String toString() {
        return jar.getPath();
    }

    /** A source read from one jar entry. */
    private class EntrySource implements ConfigSource {
        private final SourceId sid;
        private final String entryName;

        EntrySource(SourceId sid, String entryName) {
            this.sid = sid;
            this.entryName = entryName;
        }

        public SourceId getId() {
            return sid;
        }

        public boolean exists() {
            return true;
        }

        public InputStream getInputStream() throws IOException {
            final JarFile jf = new JarFile(jar);
            try {
                return new java.io.FilterInputStream(jf.getInputStream(jf.getEntry(entryName))) {
                    public void close() throws IOException {
                        super.close();
                        jf.close();
                    }
                };
            } catch (IOException | RuntimeException e) {
                try {
                    jf.close();
                } catch (IOException ce) {
                    e.addSuppressed(ce);
                }
                throw e;
            }
        }

        public ConfigSource getSource(String ref) {
            return getFactory().getSource(new SourceId(ref));
        }

        public void addConfigSourceListener(ConfigSourceListener listener) {
        }

        public void removeConfigSourceListener(ConfigSourceListener listener) {
        }

        public boolean equals(Object o) {
            return o instanceof EntrySource && toString().equals(o.toString());
        }

        public int hashCode() {
            return toString().hashCode();
        }

        public String toString() {
            return jar.getPath() + "!" + entryName;
        }
    }
}
