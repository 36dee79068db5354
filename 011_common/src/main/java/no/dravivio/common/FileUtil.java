package no.dravivio.common;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Static file helpers. Paths handed back as strings use forward slashes, so they can be compared
 * with getRootDir.
 */
@SuppressWarnings("unchecked")
public class FileUtil {
	
	/**
	 * Get the rootDir which amounts to the user.dir property.
	 * 
	 * @return The rootDir according to the property user.dir.
	 */
	public static String getRootDir() {
		// An empty path resolves against the working directory, which is the user.dir location.
		// Backslashes become slashes so getRelativePath can match prefixes on Windows too.
		File currentDir = new File("");
		String root = currentDir.getAbsolutePath();
		return root.replace('\\', '/');
	}
	
	/**
	 * Copies input to output.
	 * @param inputFile
	 * @param outputFile
	 */
	public static void copyFile(File inputFile, File outputFile) throws IOException {
		copyFile(inputFile, outputFile, true);
	}
	
	public static void copyFile(File inputFile, File outputFile, boolean overwriteFile) throws IOException {
		try {
			// Copies when overwriting is allowed or the target is absent. An existing target is
			// otherwise left untouched. Opening the output stream truncates it.
			if (outputFile.exists() && overwriteFile || !outputFile.exists()) {
				FileInputStream in = new FileInputStream(inputFile);
				try {
					FileOutputStream out = new FileOutputStream(outputFile);
					try {
						FileChannel srcChannel = in.getChannel();
						FileChannel dstChannel = out.getChannel();
						dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
						srcChannel.close();
						dstChannel.close();
					} finally {
						out.close();
					}
				} finally {
					in.close();
				}
			}
		} catch (IOException e) {
			throw e;
		}
	}
	
	public static void copyDirectory(File srcDir, File dstDir, boolean overwriteFile) throws IOException {
		if (srcDir.isDirectory()) {
			// mkdir creates one level only. The recursion creates each directory before its
			// children, so only dstDir's parent has to exist already.
			if (!dstDir.exists()) {
				dstDir.mkdir();
			}
			String[] children = srcDir.list();
			for (int i = 0; i < children.length; i++) {
				copyDirectory(new File(srcDir, children[i]), new File(dstDir, children[i]), overwriteFile);
			}
		} else if (srcDir.exists()) {
			copyFile(srcDir, dstDir, overwriteFile);
		}
	}

	public static void copyRelative(File srcDir, File targetDir, File file) throws IOException {
		File parent = file.getParentFile();
		// Collects the directory names between srcDir and the file, outermost first. Example:
		// srcDir /a and file /a/b/c/x.txt give [b, c], and the copy lands at targetDir/b/c/x.txt.
		// File.equals compares path text, so srcDir must be written the same way as the file's
		// ancestors. Otherwise every ancestor up to the root is recreated under targetDir.
		LinkedList dirList = new LinkedList();
		while (parent != null) {
			if (parent.equals(srcDir)) {
				parent = null;
			} else {
				String path = parent.getPath().toString();
				int idx = path.lastIndexOf(File.separator);
				String dirName = path.substring(idx + 1, path.length());
				dirList.addFirst(dirName.trim());
				parent = parent.getParentFile();
			}
		}
		if (!targetDir.exists()) {
			targetDir.mkdir();
		}
		File newDstDir = targetDir;
		for (Iterator iter = dirList.iterator(); iter.hasNext();) {
			String dirName = (String) iter.next();
			newDstDir = new File(newDstDir, dirName);
			if (!newDstDir.exists()) {
				newDstDir.mkdir();
			}
		}
		File newFile = new File(newDstDir, file.getName());
		// An existing copy is never overwritten; a file that does not exist is not copied.
		if (file.exists()) {
			copyFile(file, newFile, false);
		}
	}

	/** 
	 * Takes a file and searches for an available filename. If it exists the filename
	 * will be extended with parentheses surrounding a number. The algorithm will increase
	 * this number with one until a free filename is found.  
	 * 
	 * <p>
	 * Example:<br>
	 * fileToRename: /tmp/data/report.xml<br>
	 * Returns: /tmp/data/report(1).xml or /tmp/data/report(2).xml etc. 
	 * </p>
	 * @param file the file to rename
	 * @return the newly renamed file
	 */
	public static File renameToNextNumberedName(File file) {
		
		if (!file.exists()) {
			return file;
		}
		
		File renamedFile = file;
		
		int i = 1;
		boolean rename = true;
		
		while (rename) {
			
			// Each attempt starts again from the original name, so only the number changes:
			// report(1).xml, report(2).xml. A name without an extension gives README(1),
			// README(2).
			StringBuffer fileStr = new StringBuffer(file.getAbsolutePath());
			int idx = fileStr.lastIndexOf(".");
			// A dot in a parent directory name is not an extension
			if (idx < fileStr.lastIndexOf(File.separator)) {
				idx = -1;
			}
			String tmpFileStr = null;
			
			if (idx != -1) {
				tmpFileStr = fileStr.insert(idx, "(" + i + ")").toString();
			} else {
				tmpFileStr = fileStr.append("(" + i + ")").toString();
			}
			
			File tmpFile = new File(tmpFileStr);
			if (!tmpFile.exists()) {
				file.renameTo(tmpFile);
				renamedFile = tmpFile;
				rename = false;
			} else {
				i++;
			}
		}
		
		return renamedFile;
	}
	
	private static class ExtensionFilter implements FilenameFilter {
		private String extension;

		public ExtensionFilter(String ext) {
			// The extension is given without a dot: "xml" matches names ending in ".xml".
			this.extension = "." + ext;
		}

		public boolean accept(File dir, String name) {
			return name.endsWith(extension);
		}
	}
	
	/**
	 * Recursively removes all files and directories in a given root dir.
	 *
	 * @param directory the directory to be purged.
	 */
	public static void deleteRecursive(File directory) {
		if (directory.isDirectory()) {
			// getAllFiles lists every entry of a directory before the directory itself, so each
			// directory is already empty when delete reaches it. The root is deleted last.
			List l = getAllFiles(directory, null, true);
			for (Iterator iter = l.iterator(); iter.hasNext();) {
				File file = (File) iter.next();
				file.delete();
			}
			directory.delete();
		}
	}
	
	public static List getAllFiles(File rootDir, String extension, boolean includeDir) {
		
		ExtensionFilter extensionFilter = null;
		
		if (extension != null) {
			extensionFilter = new ExtensionFilter(extension);
		}

		List l = new ArrayList();

		traverseDir(l, rootDir, extensionFilter, includeDir);
		
		return l;
	}
	
	private static void traverseDir(List list, File pathName, FilenameFilter extensionFilter, boolean includeDir) {   
		List tmp = new ArrayList();
		// Order rule: a subdirectory's contents come first, then the subdirectory. This
		// directory's plain files are added only after all its subdirectories.
		String[] fileNames = pathName.list();
		for (int i = 0; i < fileNames.length; i++) {   
			File f = new File(pathName.getPath(), fileNames[i]);   
			if (f.isDirectory()) {   
				// So, traverse this directory.
				traverseDir(list, f, extensionFilter, includeDir);
				if (includeDir) {
					// Add directory to list.
					list.add(f);
				}
			} else {
				if (extensionFilter == null) {
					tmp.add(f);
				} else if (extensionFilter.accept(null, f.getPath())) {
					tmp.add(f);
				}
			}
		}
		
		list.addAll(tmp);
	}   

	public static StringBuffer readCharacterFile(File file) throws IOException {
		// FileReader uses the platform default charset. 6000 is only the initial capacity.
		StringBuffer sb = new StringBuffer(6000);
		BufferedReader in = new BufferedReader(new FileReader(file));
		try {
			int c;
			while ((c = in.read()) != -1) {
				sb.append((char) c);
			}
		} finally {
			in.close();
		}
		return sb;
	}

	
	public static void writeCharacterFile(File file, StringBuffer sb) throws IOException {
		
		// FileWriter replaces any existing content and writes in the platform default charset.
		BufferedWriter out = new BufferedWriter(new FileWriter(file));

		try {
			int length = sb.length();
			
			for (int i = 0; i < length; i++) {
				out.write(sb.charAt(i));
			}
		} finally {
			out.close();
		}
		
	}
	/**
	 * Given a file-path string and 'rootDir' (app working dir at runtime) does its best to
	 * return a reasonable relative path to the file from that rootDir. 
	 * 
	 * Examples (runtime rootDir == '/foo/bar/app'):
	 * f `/foo/bar/app/baz/plah.xml`   --> `baz/plah.xml`
	 * f `/foo/bar/tpl/config.txt`     --> `../tpl/config.txt`
	 * 
	 * @param file a String representing the path.
	 * @return the best effort short relative path
	 */
	public static String getRelativePath(String file) {
		String rootDir = getRootDir();
		file = file.replace('\\', '/');
		
		if (file.equals(rootDir)) {
			
			file = "";
			
		} else if (file.startsWith(rootDir + "/")) {
			
			// do nothing but remove rootDir
			file = file.substring(rootDir.length()+1, file.length());
			
		} else {
			
			// pRoot is the parent of rootDir. Only files under it get a "../" form; anything else
			// is returned unchanged apart from the slashes.
			int sep = rootDir.lastIndexOf('/');
			String pRoot = (sep!=-1) ? rootDir.substring(0, sep) : rootDir;
			
			if (file.startsWith(pRoot)) {
				
				// play happy and look for common stuff
				StringBuffer prefix = new StringBuffer();
				String [] root = rootDir.split("/");
				String [] path = file.split("/");
				// skip counts the characters of the leading segments shared with rootDir, each
				// plus its slash. Each differing segment adds "../". Example: rootDir /foo/bar/app
				// and /foo/bar/tpl/config.txt give skip 9 ("/foo/bar/") and one "../", which
				// yields "../tpl/config.txt".
				int skip = 0;
				
				try {
					// will get caught if either array runs out (OOB ex.)
					for(int i=0;;i++) {
						if (root[i].equals( path[i] ))
							skip += root[i].length()+1;
						else
							prefix.append("../");
					}
					
				} catch (Throwable t) {
					prefix.append( file.substring(skip) );
					file = prefix.toString();
				}
			} // else foo/file
				
			
		}
		
		// Collapses doubled slashes left by the concatenation.
		file = file.replaceAll("//", "/");
		return file;
	}

	public static void main(String[] args) {
		List l = FileUtil.getAllFiles(new File("../res/upgrade/datastore"), null, true);
		for (Iterator iter = l.iterator(); iter.hasNext();) {
			File element = (File) iter.next();
			System.out.println(element);
		}
		deleteRecursive(new File("../res/upgrade/datastore"));
	}
}
