/*
 * Resolves resources from the real filesystem first and otherwise from an in-memory list of Bag
 * entries collected once, at construction, from the class loader's classpath URLs. Jar URLs
 * contribute entries whose path starts with the res prefix. Folder URLs contribute non-class files
 * and directories found below a res folder. Lookups match a File's path string exactly against
 * each Bag's path with a linear scan, and only getResourceInputStream normalizes the path first.
 */
package no.dravivio.common;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarEntry;

/**
 *  A repository that is used to find the right file or resource, either on the
 *  filesystem itself or from inside a jar file.
 */
public class ResourceRepositoryJar extends ResourceRepository {

    /**
     * Bag entries in classpath order; filled only by the constructor and afterwards only read.
     */
    private ArrayList jarFiles = new ArrayList();

    // Path prefix of the jar entries that are kept as resources.
    private final String rootConfigFolder =
        ".." + File.separator + "res";

    static private ResourceRepository _instance;
    static private Logger log = Logger.getLogger();

	protected ResourceRepositoryJar() {
		cacheClassPathResources();
	}

    private void cacheClassPathResources() {
		ClassLoader classLoader = null;
		classLoader = this.getClass().getClassLoader();
		if (classLoader == null) {
			classLoader = Thread.currentThread().getContextClassLoader();
		}
        // Classpath URLs are read only from a URLClassLoader; with any other loader nothing is
        // collected and every query falls back to the filesystem alone.
        if (classLoader instanceof URLClassLoader) {
            URLClassLoader ucl = (URLClassLoader) classLoader;
            URL[] urls = ucl.getURLs();

            URL[] resolved = null;
            try {
                // When the resolver returns null or throws an IOException, the loader's own URLs
                // are scanned instead.
                resolved = ClasspathResolver.getClasspath(urls);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            if (resolved != null) {
                urls = resolved;
            }

            for (int i = 0; i < urls.length; i++) {
                URL url = urls[i];
                                
                if (url.getFile().endsWith(".jar")) {
                    try {
                        // Load all jar files for this classpath.
                        JarEntry jarFile;
                        // Wrapping the URL as jar:...!/ lets a JarURLConnection open the whole
                        // archive so its entries can be enumerated.
                        URL jarURL =    new URL("jar:" + url.toExternalForm()
                        + "!/");
                        JarURLConnection jarConnection = null;
                        // attempt to get a connection to the suspect jar file
                        jarConnection = (JarURLConnection) jarURL.openConnection();
                        
                        // Then add all files to the list of files delivered
                        // from jar
                        Enumeration entries =
                            jarConnection.getJarFile().entries();
                        while (entries.hasMoreElements()) {
                            jarFile = (JarEntry) entries.nextElement();
                            Bag bagFile = new JarBag(jarFile, jarURL);
                            
                            // Only entries whose Bag path starts with the platform form of ../res
                            // are kept; the rest of the jar is ignored.
                            if (bagFile.getPath().startsWith(rootConfigFolder)) {
                                jarFiles.add(bagFile);
                            }
                        }
                    } catch (IOException iOe) {
                        // An unreadable jar is logged and skipped, and the scan continues with the
                        // next URL.
                        log.error( "There was a problem reading JAR file "+url.getFile() + " " + iOe.toString());
                    }
                }
                else {
                    // Then add all files in this folder that lie below a res folder
                    File folder_;
                    try {
                        // If the URI conversion fails, the raw file part of the URL is used
                        // instead.
                        folder_ = new File(url.toURI());
                    } catch (Exception e) {
                        folder_ = new File(url.getFile());
                    }
                    List files = new ArrayList();
                    files = ResourceRepositoryJar.visitAllDirsAndFiles(folder_, (ArrayList)files);
                    for (Iterator iter = files.iterator(); iter.hasNext();) {
                    	File element = (File) iter.next();
                    	String path = element.getAbsolutePath();
                    	
                    	// configPath is separator, res, separator, so /x/res/a.xml matches, while
                    	// index > 0 rejects a match at the very start such as /res/a.xml.
                    	String configPath = System.getProperty("file.separator").charAt(0) + "res" + System.getProperty("file.separator").charAt(0);
                		int index = path.indexOf(configPath);
                		if (index > 0) {
                            Bag bagFile = new FileBag(element);
                            jarFiles.add(bagFile);
                		}
                    }
                }
                
            }

        }

    }

    /**
     * List dir structure as files.
     * Exclude class-files.
     * @param dir
     * @param files
     * @return
     */
    public static List visitAllDirsAndFiles(File dir, ArrayList files) {
        // Adds dir and everything below it in pre-order, except paths ending in .class; a
        // directory named that way is left out but still descended.
        if (!dir.getAbsolutePath().endsWith(".class")) {
            files.add(dir);
        }

        if (dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    // Each child gets a fresh list whose contents are appended here, so the
                    // caller's list ends up holding the whole tree.
                    files.addAll(visitAllDirsAndFiles(new File(dir,
                        children[i]), new ArrayList()));
                }
            }
        }
        return files;
    }

    /**
     * Returns the first Bag whose path equals file.getPath() character for character, so
     * equivalent paths with other separators or .. segments do not match.
     */
    private Bag getBagFile(File file) {
        Iterator iter = jarFiles.iterator();
        while (iter.hasNext()) {
            Bag element = (Bag) iter.next();
            if (element.getPath().equals(file.getPath())) {
                return element;
            }
        }

        return null;
    }
    
	public boolean isDirectory( File file ){
        // Disk existence wins; the Bag list is consulted only for paths with no real file.
        if (file.exists())
            return file.isDirectory();
        
        Bag jarFile = getBagFile(file);
            
        if (jarFile != null)
            return jarFile.isDirectory();
         
        return false;
	}

	public boolean isFile( File file ){
        
        if (file.exists())
            return file.isFile();
        
        Bag jarFile = getBagFile(file);
            
        if (jarFile != null)
            return jarFile.isFile();
        return false;
	}
    
    public long lastModified(File file) {
        if (file.exists()) {
            return file.lastModified();
        }

        Bag jarFile = getBagFile(file);
        if (jarFile == null) {
            return 0;
        }
        return jarFile.lastModified();
    }    
    
	public boolean exists( File file ){
        if (file.exists())
            return true;
        
        Bag jarFile = getBagFile(file);
            
        if (jarFile == null)
            return false;
            
        return true;
	}
    
	public File[] listFiles( File directory ){
		return listFiles( directory, null );
	}
    
    public File[] listFiles( File directory, FileFilter fileFilter ){
       return listFiles(directory, fileFilter, false);
    }

    /**
     * Results are not cached. Disk entries come first, plus their subtrees when includeSubdirs is
     * set. Bags are added only when their parent is exactly directory.getPath(), so deeper
     * classpath entries are never included.
     */
    public File[] listFiles( File directory, FileFilter fileFilter, boolean includeSubdirs) {
        // Add from directory.
        File entries[] = directory.listFiles(fileFilter);
        Collection<File> returnList = new ArrayList();
        if (entries != null) for (int i = 0; i < entries.length; i++) {
            returnList.add( entries[i] );
        }

        // Add from subdirectories
		returnList = checkAppendSubdirFiles(directory, fileFilter, returnList, includeSubdirs);

		// Add from jar files
		for (Iterator iter = jarFiles.iterator(); iter.hasNext();) {
            Bag element = (Bag) iter.next();;
            if (element.getParent().equals(directory.getPath())) {
                File file = null;
                boolean found = false;
                // Linear scan of the entries gathered so far; a Bag with the same path as a disk
                // entry is left out so the disk version wins.
                for (Iterator iterator = returnList.iterator(); iterator.hasNext();) {
                    file = (File) iterator.next();
                    if (file.getPath().equals(element.getPath())) {
                        found = true;
                        break;
                    }
                }
                
                if (!found) {
                    // Apply filter file to these files.
                	if (fileFilter == null || fileFilter.accept(new File(element.getPath())))
                	{
                        // The filter sees a File built from the Bag path, but the File added is
                        // whatever getFile returns.
                        returnList.add(element.getFile());
                	}
                }
            }
        }
        return returnList.toArray(new File[returnList.size()]);
    } 
    
    public InputStreamReader getResourceInputStreamReader(File file) {
        InputStream iPs = getResourceInputStream(file);
        if (iPs == null) {
            return null;
        }

        return new InputStreamReader(iPs);
    }

    public InputStream getResourceInputStream(String fileName) {
        return getResourceInputStream(new File(fileName));
    }
    
    public InputStream getResourceInputStream(File file) {
        String filePath = this.convertRelativePath(file.getPath());
        file = new File(filePath);

        // Check from File
        InputStream inputStream = null;
        try {
            // FileNotFoundException also covers a path that exists but cannot be opened, such as a
            // directory, which then falls through to the Bag search.
            inputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            // Not on the filesystem, look in the jar files below
        }

        // Check from jar files
        if (inputStream == null) {
            for (Iterator iter = jarFiles.iterator(); iter.hasNext();) {
                Bag element = (Bag) iter.next();
                // The first matching Bag supplies the stream; later matches from other classpath
                // entries are shadowed.
                if (element.getPath().equals(file.getPath())) {
                    return element.getInputStream();
                }

            }

        }

        return inputStream;
    }

    public URL getURL(File file) {
        URL url = null;
        // The path is used as given, and a failed URL conversion leaves null.
        if (file.exists()) {
            try {
                url = file.toURL();
            } catch (MalformedURLException e) {
            } catch (IOException e1) {
            }
        } else {

            Bag jarFile = getBagFile(file);
            if (jarFile != null) {
                url = jarFile.getURL();
            }
 
        }

        return url;
    }
 
}
