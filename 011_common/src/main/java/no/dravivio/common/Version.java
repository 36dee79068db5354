/*
 * Command-line tool that prints the file name, Version and Description of the jar holding this
 * class, read from the jar manifest's main attributes. main finds the jar through the class's code
 * source and opens it as a JarInputStream. getVersionIdentificator then formats the result as
 * "name: version (description) ".
 */
package no.dravivio.common;

import java.io.IOException;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;

public class Version {

    public Version() {
    }

    public static void main(String[] argv) {
        Version ver = new Version();        
        URL jarFileUrl = ver.getClass().getProtectionDomain().getCodeSource().getLocation();
        // A class loaded from a directory rather than a jar has a location that does not end in
        // .jar, so only a message is printed.
        if (jarFileUrl == null || !jarFileUrl.getFile().endsWith(".jar")) {
            System.out.println("Class not loaded from Jar-file, unable to get info");
        } else {
            try {
                JarInputStream jis = new JarInputStream(jarFileUrl.openStream());
                if (jis != null) {
                    System.out.println(ver.getVersionIdentificator(jis, jarFileUrl.getFile()));
                    jis.close();
                }
            } catch (IOException e) {
                System.out.println("IOException while reading from " + jarFileUrl.getFile());
            }
        }        
    }

    public String getVersionIdentificator(JarInputStream jis, String fileName) {        
        String version = findAttr(jis, "Version");
        String descr = findAttr(jis,"Description");

        // lastIndexOf gives -1 when there is no slash, so substring(0) keeps the whole name;
        // "/lib/app.jar" becomes "app.jar".
        int startIndex = fileName.lastIndexOf("/");       
        fileName = fileName.substring(startIndex+1);

        String ret ="";
        ret += fileName + ": " + version;

        // An empty description, whether missing or blank in the manifest, leaves just "name:
        // version".
        if (!descr.isEmpty()) {
            ret +=" (" + descr + ") ";
        }
        return ret;
    }

    private String findAttr(JarInputStream jis, String attrName) {
        // A jar without a manifest reads as an empty attribute set, so each attribute is reported
        // missing and comes back as an empty string.
        Attributes attr = jis.getManifest() == null ? new Attributes() : jis.getManifest().getMainAttributes();
        String version = attr.getValue(attrName);
        if (version==null) {
            System.out.println("Unable to find "+ attrName + " attribute in Manifest");
            return "";
        }
        // Remove trailing dot
        if (version.endsWith(".")) {
            version = version.substring(0,version.length()-1);
        }
        return version;
    }    
}
