/*
 * Abstract access to resources that may live on disk or only on the classpath, with one shared
 * instance chosen lazily by getInstance. The subclasses implement the lookups. This class supplies
 * path normalization and the recursive walk of real subdirectories that their listFiles methods
 * reuse.
 */
package no.dravivio.common;

import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * A repository that is used to find the right file or resource, either on the
 * filesystem itself or from inside a jar file.
 */
public abstract class ResourceRepository {

	static private ResourceRepository _instance;
	static private Logger log = Logger.getLogger();

	/**
	 * Synchronized so that concurrent first calls build only one instance. A
	 * ResourceRepositoryFile is kept when its resource.repository listing yielded at least one
	 * line; otherwise the jar-scanning implementation is used, and that choice stays fixed
	 * afterwards.
	 */
	synchronized static public ResourceRepository getInstance() {
		if (_instance == null) {
			ResourceRepositoryFile repFile = new ResourceRepositoryFile();
			if (repFile.getFiles() != null && repFile.getFiles().size() > 0) {
				_instance = repFile;
			}
			else {
				// No resource.repository listing found, fall back to the jar scan
				_instance = new ResourceRepositoryJar();
			}
		}
		return _instance;
	}

	public abstract File[] listFiles(File dir);
	public abstract File[] listFiles(File dir, FileFilter filter);
	public abstract File[] listFiles(File dir, FileFilter filter, boolean includeSubDirs);
	public abstract boolean exists(File dir);
	public abstract boolean isFile(File dir);
	public abstract boolean isDirectory(File dir);
	public abstract InputStream getResourceInputStream(File file);
	public abstract InputStream getResourceInputStream(String filename);
	public abstract InputStreamReader getResourceInputStreamReader(File file);
	public InputStreamReader getResourceInputStreamReader(String filename)
	{return getResourceInputStreamReader(new File(filename));}
	public abstract URL getURL(File file);
	public abstract long lastModified(File file);
	
	/**
	 * Collapses ".." segments after the first position. "a/b/../c" splits into [a, b, .., c], and
	 * the ".." drops b, giving "a/c". A leading ".." is kept, so "../res/a/../b" becomes
	 * "../res/b", and a path whose only ".." is at its start is returned unchanged.
	 */
	public String convertRelativePath(String path) {
		if (path.indexOf("..", 1) > 0) {
    		// File.separator is used as a regex, so a backslash separator is doubled to match
    		// literally.
    		String [] result = path.split(File.separator.replaceAll(
    				"\\\\", "\\\\\\\\"));
			ArrayList pathList = new ArrayList();
			for (int i = 0; i < result.length; i++) {
				String token = result[i];
				if (i>0 && token.equals("..")) {
					pathList.remove(pathList.size()-1);
				}
				else {
					pathList.add(token);
				}
			}
			StringBuffer sb = new StringBuffer();
			Iterator iter = pathList.iterator();
			while (iter.hasNext()) {
				String element = (String)iter.next();
				sb.append(element);
				if (iter.hasNext()) {
					sb.append(File.separator);
				}
			}
		
			return sb.toString();
		}
		return path;
		
	}

	private static class DirectoryFilter implements FileFilter {
		@Override
		public boolean accept(File file) { 
			return file.isDirectory();
		}
	}

	/**
	 * Adds the filtered entries of subdir, then descends into every subdirectory whatever the
	 * filter says, so a filter that rejects directories still reaches their contents.
	 */
	private Collection<File> appendSubdirFiles(File subdir, FileFilter fileFilter, Collection<File> holder) {
		File entries[] = subdir.listFiles(fileFilter);
		if (entries != null) {
			for (int i = 0; i < entries.length; i++) {
				File file = entries[i];
				holder.add(file);
			}
		}
		File[] subDirs = subdir.listFiles(new DirectoryFilter());
		if (subDirs != null) {
			for (int i = 0; i < subDirs.length; i++) {
				appendSubdirFiles(subDirs[i], fileFilter, holder);
			}
		}
		return holder;
	}
	
	/**
	 * Adds only the subtrees below directory, not directory's own entries, which callers collect
	 * themselves; with includeSubdirs false the holder comes back untouched.
	 */
	public Collection<File> checkAppendSubdirFiles(File directory, FileFilter fileFilter, Collection<File> holder, boolean includeSubdirs) {
		if (includeSubdirs) {
			File subDirs[] = directory.listFiles(new DirectoryFilter());
			if (subDirs != null) {
				for (int i = 0; i < subDirs.length; i++) {
					appendSubdirFiles(subDirs[i], fileFilter, holder);
				}
			}
		}
		return holder;
	}

}
