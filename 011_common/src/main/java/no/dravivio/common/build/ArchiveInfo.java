/*
 * Command-line tool that prints the archive baseline from BuildIdWrapper, then the manifest
 * version of each .jar in lib/axx/. With the argument "verbose" it also prints every line of the
 * contents file and a count of them. Both paths are relative to the working directory.
 * getVersionIdentificator reports the jar this class was loaded from as "name: version", using
 * findVersionAttr to read the manifest's Version main attribute.
 */
package no.dravivio.common.build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import no.dravivio.common.Version;

public class ArchiveInfo {
	
	/**
	 * The trailing slash is needed because jar names are appended directly to this path.
	 */
	private static String AXX_JAR_DIR=
		"lib/axx/";
	private static String CONTENTS_FILE=
		"res/build/contents.txt";
	

	public static void main( String[] argv )
	{
		ArchiveInfo info = new ArchiveInfo();
		
		System.out.println("Archive description: "+BuildIdWrapper.getBuildDesc());
		System.out.println("DRAVIVIO Jar versions:");
		info.printJarVersions();
		// Only an exact first argument of "verbose" enables the contents listing.
		if ((argv.length > 0) && (argv[0].equals("verbose")))
		{
			System.out.println("\nContents:");
			info.printContents();
		}
	}

	public String getVersionIdentificator()
	{   //find the actual .jar file, and get its version attribute.
		// The location is where this class was loaded from. The null case means no location is
		// known, and "" is returned.
		URL jarFileUrl= getClass().getProtectionDomain().getCodeSource().getLocation();
		if(jarFileUrl == null)
		{
			System.out.println("Class not loaded from Jar, unable to get Jar version");
			return "";
		}
		try
		{
			JarInputStream jis = new JarInputStream(jarFileUrl.openStream() );
			String version = findVersionAttr(jis);
			String fileName = jarFileUrl.getFile();
			// Keeps only the last path segment, so ".../lib/axx/common.jar" becomes "common.jar".
			int startIndex = fileName.lastIndexOf("/");
			fileName = fileName.substring(startIndex+1);
			
			jis.close();
			return fileName + ": " + version;
		} catch (IOException e)
		{
			System.out.println( "Unable open Jarfile for reading: " +
							jarFileUrl.getFile() );
			return "";
		}
	}	
	private String findVersionAttr( JarInputStream jis )
	{
		Manifest mf = jis.getManifest();
		if (mf == null)
		{
			System.out.println("Unable to find Manifest");
			return "";
		}
		Attributes attr = mf.getMainAttributes();
		String version = attr.getValue("Version");
		if (version == null)
		{
			System.out.println("Unable to find Version attribute in Manifest");
			return "";
		}
		// One trailing dot is dropped, so "3.0.2." becomes "3.0.2".
		if (version.endsWith(".") == true)
			version = version.substring(0, version.length()-1);
		return version;
	}
	private void printJarVersions()
	{
		File directory = new File(AXX_JAR_DIR);
		
		//we make our own Filter to keep .jar-files only
		FilenameFilter filter = new JarFilter();
		String[] jarFiles = directory.list(filter);
		// list gives null when the directory is missing or unreadable. An empty directory gives an
		// empty array, and nothing is printed.
		if (jarFiles == null)
		{
			System.out.println("Unable to find any jar-files in "+AXX_JAR_DIR);
			return;
		}
		for (int i = 0; i < jarFiles.length; i++)
			printJarVersion(AXX_JAR_DIR+jarFiles[i]);
		
	}

	private void printJarVersion( final String jarFile )
	{
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(jarFile);
			JarInputStream jis = new JarInputStream( fis );
			Version ver = new Version();
			// Formatting of each line is delegated to Version, which gets both the stream and the
			// path.
			System.out.println( ver.getVersionIdentificator(jis, jarFile) );
			jis.close();
		}
		catch (Exception e)
		{
			// A failure on one jar is printed, and the loop in printJarVersions continues with the
			// next one.
			e.printStackTrace();
		}
		finally
		{
			// Closing here also covers the case where the JarInputStream constructor fails after
			// the file was opened.
			if (fis != null)
				try { fis.close(); } catch (IOException e) {}
		}
	}

	private void printContents()
	{
		BufferedReader reader = null;
		try
		{
			int i=0;
			String currentLine;
			reader = new BufferedReader(
				new FileReader(CONTENTS_FILE));
			for(currentLine = reader.readLine(); currentLine != null;
					currentLine = reader.readLine())
			{
				i++;
				System.out.println(currentLine);
			}
			// The count includes blank lines, because every line read is counted.
			System.out.println(""+i+" entries");
		} catch (IOException e)
		{
			System.out.println("IOException while reading "+CONTENTS_FILE);
		}
		finally
		{
			if (reader != null)
				try { reader.close(); } catch (IOException e) {}
		}

	}
	class JarFilter implements FilenameFilter
	{
		public boolean accept(File dir, String name)
		{
			// The match is case-sensitive, so names ending in ".JAR" are skipped.
			if (name.endsWith(".jar"))
				return true;
			return false;
		}
	}
}
