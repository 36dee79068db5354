package no.dravivio.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

/**
 * ClassRepository reads every line of the "class.repository" resources and puts them in a set.
 * 
 * More than one "class.repository" file can be located anywhere in the jars or folders
 * in the classpath. They will all be loaded by the class repository.
 * 
 */
public class ClassRepository
{
	private static Logger log = Logger.getLogger();

	private static ClassRepository repository = null;

	private Set files;
	
	private ClassRepository()
	{
		files = new HashSet();
		load();
	}

	/**
	 * Synchronized so the resources are loaded only once, on first request.
	 */
	public synchronized static ClassRepository getInstance()
	{
		if (repository == null)
		{
			repository = new ClassRepository();
		}
		return repository;
	}

	private void load() {
		ClassLoader classLoader = null;
		classLoader = this.getClass().getClassLoader();
		// getClassLoader() returns null for classes from the bootstrap loader, so the context
		// loader is used instead.
		if (classLoader == null)
		{
			classLoader = Thread.currentThread().getContextClassLoader();
		}
		try
		{
			// Every resource with this name on the classpath is read, and its lines are merged
			// into one set, which drops duplicates.
			Enumeration iter = classLoader.getResources("class.repository");
			while (iter.hasMoreElements())
			{
				Object o = iter.nextElement();
				if (o instanceof URL)
				{
					log.debug("Load class file:"+o);					
					loadUrl((URL) o);
				}
				else
				{
					log.warn("Object return from classloader was not an URL! but was"+o.getClass().getName());
				}
			}
		}
		catch (Exception e)
		{
			log.warn("Could not find: class.repository", e);
		}
	}
	
	private void loadUrl(URL url)
	{				
		try
		{
			// Decoded with the platform default charset. A failure is logged, and resources
			// already read stay loaded.
			InputStreamReader is = new InputStreamReader(url.openStream());						
			BufferedReader br = new BufferedReader(is);
			try
			{
			
			String line = null;
			while ((line = br.readLine())!= null)
			{
				// Lines are stored exactly as read, including blank ones.
				files.add(line);				
			}			
			}
			finally
			{
				br.close();
			}
		}
		catch (IOException e)
		{
			log.error("Was not able to read from url", e);
		}
	}
	
	public Set getFiles()
	{
		return files;
	}
}
