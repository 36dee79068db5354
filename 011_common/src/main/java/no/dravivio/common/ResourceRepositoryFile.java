/*
 * Resolves resources first on the real filesystem and then against a listing of classpath paths
 * read at construction from every resource.repository resource. Each query normalizes its path
 * with convertRelativePath and tries the disk. Otherwise it maps the path to listing form with
 * convertFileName and checks the files set, where directories are looked up with a trailing slash,
 * and reads classpath content through the class loader. Directory listings merge both sources and
 * are cached per directory, filter and depth.
 */
package no.dravivio.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;

public class ResourceRepositoryFile extends ResourceRepository {

	static private Logger log = Logger.getLogger();
	
	private final static String RES_DIR = "../res";
	
	private Set files = new HashSet();   
	/**
	 * Keyed by directory, filter and subdirectory flag; entries are never removed, so a repeated
	 * listFiles call returns the first result even if the disk has changed since.
	 */
	private Map mapDirCache = new HashMap();
	
	public ResourceRepositoryFile() {
		load();
	}
	
	public Set getFiles() {
		return files;
	}

	public boolean exists(File file) {
		File localFile = new File(convertRelativePath(file.getPath()));
		if (localFile.exists()) {
			return true;
		}
		else {
			// Not on disk: true when the listing holds the path either as a file or as a directory
			// with a trailing slash.
			return inRepository(localFile);
		}
	}
	
	public InputStream getResourceInputStream(File file) {
		File localFile = new File(convertRelativePath(file.getPath()));
		InputStream is = null;
		
		if (localFile.exists()) {
    		try {
				is = new FileInputStream(localFile);
			} catch (FileNotFoundException e) {
				log.warn("Could not open file: " + localFile, e);
			}
		}
		// Reached when the file is absent from disk or could not be opened; the class loader is
		// asked only for listed paths, so an unlisted resource yields null.
		if (is == null) {
	    	String fileName = convertFileName(localFile);
	    	if (files.contains(fileName)) {
	    		ClassLoader cl = getClassLoader();
	    		is = cl.getResourceAsStream(fileName);
	    	}
		}
		
		return is;
	}

	public InputStream getResourceInputStream(String fileName) {
		return getResourceInputStream(new File(fileName));
	}

	public InputStreamReader getResourceInputStreamReader(File file) {
		InputStream is = getResourceInputStream(file);
		if (is != null) {
			return new InputStreamReader(is);
		}
		return null;
	}

	public URL getURL(File file) {
		File localFile = new File(convertRelativePath(file.getPath()));
  		URL url = null;
    	try {
    		if (localFile.exists()) {
    			url = localFile.toURL();
    		}
    		else {
    			if (inRepository(localFile)) {
    		    	String fileName = convertFileName(localFile);
    		    	ClassLoader cl = getClassLoader();
    		    	url = cl.getResource(fileName);
    			}
    		}
    	} catch (MalformedURLException e) {
    	}
		return url;
	}

	public boolean isDirectory(File file) {
		File localFile = new File(convertRelativePath(file.getPath()));
		if (localFile.exists()) {
			return localFile.isDirectory();
		}
		String name = convertFileName(localFile);
		if (!name.endsWith("/")) {
			name += "/";
		}
		return files.contains(name);
	}

	public boolean isFile(File file) {
		File localFile = new File(convertRelativePath(file.getPath()));
		if (localFile.exists()) {
			return localFile.isFile();
		}
		String name = convertFileName(localFile);
		if (name.endsWith("/")) {
			return false;
		}
		return files.contains(name);
	}

	public long lastModified(File file) {
		File localFile = new File(convertRelativePath(file.getPath()));
		if (localFile.exists()) {
			return localFile.lastModified();
		}
		else {
			// Classpath-only and missing resources both report 0.
			return 0;
		}
	}

	public File[] listFiles(File directory) {
		return listFiles(directory, null);
	}

	public File[] listFiles(File dir, FileFilter fileFilter) {
		return listFiles(dir, fileFilter, false);
	}

	public File[] listFiles(File dir, FileFilter fileFilter, boolean includeSubdirs) {
		org.apache.commons.collections.keyvalue.MultiKey multiKey = 
			new org.apache.commons.collections.keyvalue.MultiKey(dir, fileFilter, includeSubdirs);
		File[] cacheList = (File[]) mapDirCache.get(multiKey); 
		if (cacheList != null) {
			return cacheList;
		}

		File directory = new File(convertRelativePath(dir.getPath()));
		File from_filesystem[] = directory.listFiles(fileFilter);
		Collection<File> from_classpath = new HashSet();
		String name = convertFileName(directory);
		if (!name.endsWith("/")) {
			name += "/";
		}
		// Classpath entries are used only when the directory itself is listed as name plus a
		// slash.
		if (files.contains(name)) {
			Iterator iter = files.iterator();
			while (iter.hasNext()) {
				String found = (String) iter.next();
				// Every listed entry under the prefix is taken, including the directory's own
				// entry, since startsWith also matches name itself.
				if (includeSubdirs) {
					String short_name = found.substring(found.lastIndexOf("/")+1, found.length());
					File foundFile = new File(found);
					if (found.startsWith(name)) {
						if (fileFilter == null || fileFilter.accept(foundFile)) {
							from_classpath.add( foundFile );
						}
					}
				} else {
					if (found.startsWith(name) && !found.equals(name)) {
						// With name res/conf/, the entry res/conf/a.xml leaves a.xml (no slash,
						// kept). res/conf/sub/ leaves sub/ (slash last, kept). res/conf/sub/b.xml
						// leaves sub/b.xml (slash at 3 of 9, skipped).
						String matched = found.substring(name.length());
						int index = matched.indexOf("/");
						// Only direct children: plain files or immediate subdirectories
						if (index == -1 || index == matched.length()-1) {
							File foundFile = new File(found);
							if (fileFilter == null) {
								from_classpath.add( foundFile );
							}
							else 
							if (fileFilter.accept(foundFile)) {
								from_classpath.add( foundFile );
							}
						}
					}
				}
			}
		}
		
		// A path present both on the classpath and on the filesystem appears once, as the
		// filesystem entry, and the returned order is unspecified.
		Collection<File> retval = from_classpath;
		if (from_filesystem != null) {
			for (int i=0; i < from_filesystem.length; i++) {
				// A disk entry such as ../res/conf/a.xml converts to res/conf/a.xml, which removes
				// the equal classpath File before the disk File is added.
				retval.remove( new File(convertFileName(from_filesystem[i])) );
				retval.add( from_filesystem[i] );
			}
		}

		retval = checkAppendSubdirFiles(directory, fileFilter, retval, includeSubdirs);
		
		File[] returnList = retval.toArray(new File[retval.size()]);
		mapDirCache.put(multiKey, returnList);
		return returnList;
	}

	private void load() {
		ClassLoader classLoader = getClassLoader();
		try {
			// Every resource.repository visible to the class loader is read, so listings from
			// several jars or folders combine into one set; any exception ends the scan with a
			// warning, keeping what was loaded.
			Enumeration iter = classLoader.getResources("resource.repository");
			Level level = log.getLog4jLogger().getLevel();
			while (iter.hasMoreElements()) {
	    		Object o = iter.nextElement();
	    		if (o instanceof URL) {
	    			if (level != null  && log.isDebugEnabled()) {
	    				log.debug("Load resource file:"+o);
	    			}
	    			loadUrl( (URL)o );
	    		}
	    		else {
	    			log.warn("Object return from classloader was not an URL! but was"+
	    					  o.getClass().getName());
	    		}
    		}
		}
		catch (Exception e) {
			log.warn("Could not find: class.repository", e);
		}
	}
	
	private void loadUrl(URL url) {
		BufferedReader br = null;
	   	try {
			InputStreamReader is = new InputStreamReader(url.openStream() );
	    	br = new BufferedReader(is);
	    	String line = null;
	       	while ((line = br.readLine()) != null) {
	       		// Each line, blank ones included, is stored untrimmed; the set drops duplicates
	       		// across listings.
	       		files.add(line);
	       	}
		} catch (IOException e) {
			log.error("Was not able to read from url", e); 
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Backslashes become slashes, then the leading "../" is cut only when the path starts with
	 * ../res, so ..\res\conf\a.xml becomes res/conf/a.xml while other relative paths keep their
	 * prefix.
	 */
	private String convertFileName(File file) {
    	String retval = file.getPath().replace('\\', '/');
    	if (retval.startsWith(RES_DIR)) {
    		retval = retval.substring(3);
    	}
		return retval;
	}

	private boolean inRepository(File file) {
    	String name = convertFileName(file);
    	if (files.contains(name)) {
    		return true;
    	}
    	else
    	if (files.contains(name + "/")) {
    		return true;
    	}
    	return false;
	}

	private ClassLoader getClassLoader() {
		ClassLoader classLoader = null;
		classLoader = this.getClass().getClassLoader();
		if (classLoader == null) {
			classLoader = Thread.currentThread().getContextClassLoader();
		}
		return classLoader;
	}

}
