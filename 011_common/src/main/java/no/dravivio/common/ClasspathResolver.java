/*
 * Expands a jar URL into every URL it pulls in through the Class-Path attribute of its manifest,
 * following those entries recursively. The private recursive getClasspath does the walk with a
 * shared visited set, and resolveURL turns each relative entry into an absolute file URL. The
 * public overloads start the walk from one URL, from several URLs, or from a File, which joins the
 * result into a path string.
 */
package no.dravivio.common;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class ClasspathResolver {

    /**
     * Put between "file:" and a canonical path. It is "/" on Windows, where the path starts with a
     * drive letter, and empty elsewhere, where the path already starts with "/".
     */
    static private String SEP = "";

    static {
        if(System.getProperty("os.name").indexOf("Windows") != -1) {
            SEP = "/";
        }
    }

    private static URL
    resolveURL(URL parent, String entry)
        throws IOException {

        File parentFile = new File(parent.getPath());
        // Class-Path entries are relative to the directory of the jar that names them, so
        // "lib/x.jar" named by /app/main.jar resolves to /app/lib/x.jar.
        File fullpath = new File(parentFile.getParentFile(), entry);
        return new URL("file:" + SEP + fullpath.getCanonicalPath());
    }

    private static Set
    getClasspath(URL url, Set visited)
        throws IOException {

        // The URL passed in is returned even when it is a directory or a non-file URL; those are
        // never opened.
        Set resolved = new HashSet();
        resolved.add(url);
        if(url.getProtocol().equals("file") && url.getFile().endsWith(".jar")) {
            // The jar is marked visited before its manifest is read, so a jar that names itself,
            // directly or through others, ends the recursion instead of looping.
            visited.add(url);
            URL           jarURL = new URL("jar:" + url.toExternalForm() + "!/");
            JarURLConnection jarConnection =
                (JarURLConnection)jarURL.openConnection();
            Manifest manifest = null;
            try {
                manifest = jarConnection.getManifest();
            }
            catch(Exception exc) {
                // A jar whose manifest can't be read is dropped from the result but stays in
                // visited.
                resolved.remove(url);
            }
            if(manifest != null) {
                Attributes attributes = manifest.getMainAttributes();
                if(attributes != null) {
                    String classpath = attributes.getValue("Class-Path");
                    if(classpath != null) {
                        // Manifest Class-Path entries are separated by whitespace.
                        StringTokenizer tokenizer =
                            new StringTokenizer(classpath);
                        while(tokenizer.hasMoreTokens()) {
                            URL nextUrl = resolveURL(url,
                                                     tokenizer.nextToken());
                            if(visited.contains(nextUrl)) continue;
                            resolved.addAll(getClasspath(nextUrl, visited));
                        }
                    }
                }
            }
        }
        return resolved;
    }

    public static URL[]
    getClasspath(URL url)
        throws IOException {

        // Order follows the HashSet, not the Class-Path order.
        Set result = getClasspath(url, new HashSet());
        return(URL[])result.toArray(new URL[result.size()]);
    }

    public static URL[]
    getClasspath(URL[] urls)
        throws IOException {

        // One visited set is shared across all roots, so a jar that several roots depend on is
        // read once.
        Set visited = new HashSet();
        Set result = new HashSet();
        for(int i = 0; i < urls.length; i++) {
            result.addAll(getClasspath(urls[i], visited));
        }
        return(URL[])result.toArray(new URL[result.size()]);
    }

    public static String 
    getClasspath(File jarFile) {
        StringBuffer retval = null;
        try {
            retval = new StringBuffer();
            URL url = new URL("file:" + SEP + jarFile.getCanonicalPath());
            URL[] urls = getClasspath(url);
            for (int i = 0; i < urls.length; i++) {
                String fileName = urls[i].getFile();
                retval = retval.append(fileName);
                if (i < (urls.length-1)) {
                    retval = retval.append(File.pathSeparatorChar);
                }
            }
        } catch (Exception e) {
            // On any failure the result is just the jar's own absolute path.
            retval = new StringBuffer(jarFile.getAbsolutePath()); 
        }
        return retval.toString();
    }

}
