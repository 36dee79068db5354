package no.dravivio.common;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.jar.JarEntry;

/**
 * A class implementing the <code>Bag</code> interface for 
 * resources from an archive.
 *
 */
class JarBag 
	implements Bag{
	
	private JarEntry jarEntry;
	private URL jarURL;
	/**
	 * Paths use the platform separator, so on Windows they contain backslashes.
	 */
	private char separator =  System.getProperty("file.separator").charAt(0);
	
	/** 
	 * Constructs a new bag for an archive entry.
	 * @param jarEntry
	 * @param jarURL
	 */
	public JarBag(JarEntry jarEntry, URL jarURL){
		this.jarEntry = jarEntry;
		this.jarURL   = jarURL;
	}
        
    public URL getURL() {
        URL url = null;
        // Plain concatenation: jarURL must end just before the entry name, for example with "!/".
        // A malformed result gives null.
        try { url = new URL(jarURL + jarEntry.getName()); } catch (MalformedURLException e) {}
        return url;
    }

   /**
     * Returns this relative name of this bag.
     * 
     * @return the relative name of this bag.
     */
    public String getName(){
        String path = getPath();
        // "../res/img/a.png" gives "a.png".
        return path.substring(path.lastIndexOf(separator) + 1,path.length());
    }

    /**
     * Returns the full path to this bag.
     *  
     * @return The full path to this bag.
     */
    public String getPath(){
    	// Entry names always use '/'. Directory entries end with one, which the next line strips:
    	// "res/img/" becomes "../res/img".
    	String path = ("../" + jarEntry.getName()).replace('/',separator);
        if (jarEntry.isDirectory()) 
            path = path.substring(0, path.lastIndexOf(separator));
    	return path;
    }

    /**
     * Returns the path of the parent of this bag.
     * 
     * @return The path of the parent of this bag.
     */
    public String getParent(){
        String path = getPath();
        return path.substring(0,path.lastIndexOf(separator));
    }

    /**
     * Returns if this bag is a directory entry.
     * 
     * @return true If this bag is a directory entry, false otherwise.
     */
    public boolean isDirectory(){
        return jarEntry.isDirectory();
    }

    /**
     * Returns if this bag is a file or not.
     * 
     * @return true If this bag is a file, false otherwise.
     */
    public boolean isFile(){
        return !jarEntry.isDirectory();
    }

    /**
     * Returns if this bag exists; always true for archive entries.
     * 
     * @return true
     */
    public boolean exsists(){
        return true;
    }

    /**
     * Returns the last modification time; always 1 for archive entries.
     * 
     * @return The last modification time as a long value.  
     */
    public long lastModified(){
        return 1l;
    }

    /**
     * Returns the <code>File</code> representation of this bag.
     * @return The <code>File</code> representation of this bag.
     */
    public File getFile(){
    	return new File(getPath());
    }

	/* 
	 * @see Bag#getInputStream()
	 */
	public InputStream getInputStream() {
		// JarEntry comes from the bootstrap loader, for which getClassLoader returns null, so this
		// class's loader is used. The entry is read by name from the class path, not from jarURL.
		ClassLoader clazzLoader = jarEntry.getClass().getClassLoader();
		if(clazzLoader == null) {
			clazzLoader = this.getClass().getClassLoader();
		}
		return clazzLoader.getResourceAsStream(jarEntry.getName());
	}
}
