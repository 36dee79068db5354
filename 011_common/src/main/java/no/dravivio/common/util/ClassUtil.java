package no.dravivio.common.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import no.dravivio.common.ClasspathResolver;
import no.dravivio.common.Logger;

/**
 * Class path helpers.
 */
public class ClassUtil {

    private static final Logger log = Logger.getLogger();

    /**
     * Adds to the "java.class.path" property the jars that the jars on it name in their manifest
     * Class-Path, so tools that compile against the class path (the report compiler) see them.
     */
    public static synchronized void expandClasspath() {
        List urls = new ArrayList();
        Iterator it = classPathEntries().iterator();
        while (it.hasNext()) {
            try {
                urls.add(((File) it.next()).toURI().toURL());
            } catch (IOException e) {
                // not a usable path: left out
            }
        }
        try {
            URL[] resolved = ClasspathResolver.getClasspath((URL[]) urls.toArray(new URL[urls.size()]));
            Set paths = new LinkedHashSet(classPathEntries());
            for (int i = 0; i < resolved.length; i++) {
                if ("file".equals(resolved[i].getProtocol())) {
                    try {
                        paths.add(new File(resolved[i].toURI()));
                    } catch (Exception e) {
                        paths.add(new File(resolved[i].getPath()));
                    }
                }
            }
            StringBuffer sb = new StringBuffer();
            Iterator pit = paths.iterator();
            while (pit.hasNext()) {
                if (sb.length() > 0) {
                    sb.append(File.pathSeparator);
                }
                sb.append(((File) pit.next()).getPath());
            }
            System.setProperty("java.class.path", sb.toString());
        } catch (IOException e) {
            log.warn("Could not expand the class path", e);
        }
    }

    /**
     * Lists the classes in the jars of the class path whose path matches a pattern that
     * implement or extend a given type.
     *
     * @param jarPattern regular expression the jar path (with '/' separators) must match, e.g.
     *        ".*&#47;mediator.*.jar"
     * @param type the interface or class looked for
     * @return the names of the classes found, in class path order
     */
    public static List getImplementorsInClasspath(String jarPattern, Class type) {
        List rc = new ArrayList();
        Iterator it = classPathEntries().iterator();
        while (it.hasNext()) {
            File f = (File) it.next();
            String path = f.getAbsolutePath().replace(File.separatorChar, '/');
            if (!f.isFile() || !path.matches(jarPattern)) {
                continue;
            }
            try {
                JarFile jar = new JarFile(f);
                try {
                    Enumeration en = jar.entries();
                    while (en.hasMoreElements()) {
                        String name = ((JarEntry) en.nextElement()).getName();
                        if (name.endsWith(".class") && name.indexOf('$') < 0) {
                            String cls = name.substring(0, name.length() - 6).replace('/', '.');
                            try {
                                if (type.isAssignableFrom(Class.forName(cls, false, ClassUtil.class.getClassLoader()))) {
                                    rc.add(cls);
                                }
                            } catch (Throwable t) {
                                // a class that cannot be loaded is not an implementor
                            }
                        }
                    }
                } finally {
                    jar.close();
                }
            } catch (IOException e) {
                log.warn("Cannot read jar " + f, e);
            }
        }
        return rc;
    }

    private static List classPathEntries() {
        List rc = new ArrayList();
        StringTokenizer st = new StringTokenizer(System.getProperty("java.class.path", ""), File.pathSeparator);
        while (st.hasMoreTokens()) {
            rc.add(new File(st.nextToken()));
        }
        return rc;
    }
}
