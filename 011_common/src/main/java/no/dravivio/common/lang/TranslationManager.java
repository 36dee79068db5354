package no.dravivio.common.lang;

import java.io.File;
import java.io.FileReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.filechooser.FileSystemView;

import no.dravivio.common.Logger;
import no.dravivio.common.msg.EnvironmentException;

/**
 * <code>TranslationManager</code> is responsible for translating resource ID
 * to the current selected language.
 * <p>
 * The convention in the system is to use the namespace convention (.) when
 * creating resource ID's (this is not enforced it's only a convention). We also
 * try to avoid the use of the '$' in resource names. When constructing a
 * resource ID like this:
 * <pre>
 *
 *    AxxUTTSBusinessObjectView.requestFeedback.title
 *
 * </pre>
 * We know that the resource are for this java Class (not enforced),
 * that the resource are used in this case for a dialog, and we can guess
 * what the title in the dialog will be. This equals well constructed Java,
 * where using long names can make it easier to understand, rather than using
 * single characters.
 *
 */
public class TranslationManager
{
	/**
	 * Variable char in the string.
	 */
	private static final char VARIABLE = '$';
	/**
	 * The application commmon resources identifier.
	 *
	 */
	private static final String COMMON = "Common";
	/**
	 * Where to search for language files.
	 */
	private static final String ROOT = "res/lang/";
	/**
	 * Used to separate location of resource.
	 */
    private static final char SEPARATOR = '.';
	/**
	 * The singleton.
	 */
	private static TranslationManager instance;
	/**
	 * Cached resources.
	 */
	private Map<String, ResourceBundle> cache;
	/**
	 * The current locale.
	 */
    private Locale locale;
    /**
     * Formatter used when formatting method is used.
     */
    private MessageFormat formatter;
	
	/**
	 * <code>create</code> creates a new singleton <code>TranslationManager</code> (if needed)
	 * instance that must be used for the rest of the session.
	 *
	 * @param	loc -	The <code>Locale</code> that is used when translating.
	 */
	public static synchronized void create(Locale loc)
	{
		// Only the first call builds the instance and sets its locale. Later calls, even with
		// another locale, change nothing, so use setLocale to switch.
		if (instance == null)
		{
			instance = new TranslationManager();
			instance.setLocale(loc);
			Logger.getLogger().info("TranslationManager initialized");
		}
	}

	/**
	 * <code>getInstance</code> returns a <code>TranslationManager</code>
	 * that has perviously been created <code>create</code>.
	 *
	 * @return		The translation manager singleton instance, or <code>null</code>
	 * if the translation manager has not been created.
	 */
	public static synchronized TranslationManager getInstance() 
	{
	    // This is null until create has run, so code that may run earlier must check for it.
	    return instance;
	}

    /**
     * <code>flush</code> flushes the loaded resource bundle.  </p>
     */
	public void flush() 
	{
	    // Replacing the map drops bundles cached for the previous locale. Common is looked up by
	    // its bare name, not under res/lang/ as load does. If it is missing, the cache stays empty
	    // and Common is later loaded through load.
	    try 
	    {
			// A bit hacky, we just clear the non static cache and load the 
			// resources that we know are commonly used.
			cache = new HashMap<String, ResourceBundle>();
			// Just try loading a couple of known resource files.
			cache.put(COMMON, ResourceBundle.getBundle(COMMON, locale));
	    }
	    catch (Throwable t)
	    {
	    	// A missing common bundle is ignored.
	    }
	}
	
    /**
     * Set the current local of <code>TranslationManager</code>.
     * 
     * @param 	loc				The new locale that will be set.
     */
	public void setLocale(Locale loc) 
	{
	    // Every locale change goes through flush, so bundles loaded for the old locale are not
	    // served afterwards.
	    locale = loc;
	    flush();
	}
	
	/**
	 * <code>getLocale</code> returns the currently set locale.
	 *
	 * @return		The <code>Locale</code> that is used when resolving strings.
	 */
	public Locale getLocale() 
	{
	    return locale;
	}

    /**
     * <code>load</code> loads the resource bundle for the given file name and
     *  adds it to the cache and return the object.
     * 
     * @param 	file 		The name of the the properties file, excluding any "Resources*.properties"
     * 						and extensions.
     * 
     * @return 				The <code>ResourceBundle</code> containing all resources in the "file"'s file 
     * 						name, in the current locale.
     *                      Returns <code>null</code> if something went wrong.
     */
    private ResourceBundle load(String file)
   	{
		try
		{
			// Bundles are found under res/lang/ but cached under the bare file name. A failed
			// lookup caches nothing and returns null, so it is tried again on the next request.
			String baseName = ROOT+file;
			ResourceBundle lang = ResourceBundle.getBundle(baseName, locale);
			cache.put(file, lang);
			return lang;
		}
		catch (Throwable t)
		{
			return null;
		}
	}
    
    /**
     * Loads and retrieves information on all available languages residing in
     * in installation's res/lang directory.
     * 
     * @return 					All installed languages.
     */
    public ArrayList<AxxLocale> getInstalledLocales()
	{
		try
		{
			ArrayList<AxxLocale> localeList = new ArrayList<AxxLocale>();
			// The directory is resolved one level above the working directory, as ../res/lang/,
			// while the bundles themselves come from the class path.
			File[] files = FileSystemView.getFileSystemView().getFiles(new File("../" + ROOT).getCanonicalFile(), false);
			char[] cbuf = new char[256];
			for (int i = 0; i < files.length; i++)
			{
				// Only files whose names start with Language are read as locale descriptions.
				if (files[i].getName().startsWith("Language"))
				{
					// Read the file
					FileReader f = new FileReader(files[i]);
					StringBuffer sbuf = new StringBuffer();
					int read;
					while ((read = f.read(cbuf)) != -1)
					{
						sbuf.append(cbuf, 0, read);
					}
					f.close();
					String content = sbuf.toString();
					// Parse the content of the file.
					String[] valuePair = content.split("\n");
					// Each line is matched by key name anywhere in it, in the order tested, and
					// its value is the text between the first and second '='. Trim also removes a
					// trailing carriage return. Any line holding none of the four keys, such as a
					// blank line between entries, leaves index at -1 and is skipped.
					String[] value = new String[valuePair.length];
					for (int j = 0; j < valuePair.length; j++)
					{
						int index = -1;
						if (valuePair[j].indexOf("VISIBLE_NAME") != -1)
						{
							index = 0;
						}
						else if (valuePair[j].indexOf("LANGUAGE") != -1)
						{
							index = 1;
						}
						else if (valuePair[j].indexOf("COUNTRY") != -1)
						{
							index = 2;
						}
						else if (valuePair[j].indexOf("ICON") != -1)
						{
							index = 3;
						}
						if (index != -1)
						{
							value[index] = valuePair[j].split("=")[1].trim();
						}
					}
					// Instantiate a new LocaleBundle.
					AxxLocale loc = new AxxLocale(value);
					localeList.add(loc);
				}
			}
			return localeList;
		}
		catch (Throwable t)
		{
			// A failure reading or parsing any one file discards every locale found so far.
			return new ArrayList<AxxLocale>();
		}
	}

    /**
     * <code>parseId</code> splits the given id into two <code>String</code>s,
     * first one containing the resource bundle file location, and second one the
     * actual string identifier/key.
     * <p>
     * If the id has no location defined, both values of the <code>String</code>
     * array will be <code>null</code>.
     * </p>  
     * @param 	id 			The string containing both location and identifier.
     * @return 				A <code>String</code> array, first value containing the
     * 						resource file location, second value the id.
     */
	private String[] parseId(String id)
	{
		String[] ids = new String[2];
		int index = id.indexOf(SEPARATOR);
		if(index != -1)
		{
			// The first character is always dropped, so id must start with '$'. Example:
			// "$Common.ok.title" gives "Common" and "ok.title"; only the first '.' splits.
			ids[0] = id.substring(1, index);
			ids[1] = id.substring(index+1);
		}
		return ids;
	}
	
	/**
	 * <code>getString</code> reteurns translated resource referenced by <code>id</code>.
	 * The id should point to a specific resource file (in the root folder), for multiple
	 * or non specific ids, use getString(String).
	 *
	 * @param 	file 		The resource file to use, only the name, no extensions.
	 * @param 	id			The resource ID to be resolved.
	 *
	 * @return		The translated string, or the ID itself if the resource
	 * can not be found.
	 */
	public String getString(String file, String id)
	{
		try
		{
			ResourceBundle lang = cache.get(file);
			// Need to get the ResourceBundle
			if(lang == null)
			{
				lang = load(file);
			}
		    // A leading '$' is removed from the key. A missing bundle or key throws here, and the
		    // catch returns id unchanged, including its '$'.
		    String text = lang.getString(id.charAt(0) == VARIABLE ? id.substring(1) : id);
		    if(text == null)
		    {
		    	return id;
		    }
		    return text;
		}
		catch (Throwable t)
		{
			return id;
		}
	}
	
	/**
	 * <code>getString</code> returns translated resource referenced by <code>id</code>.
	 * Resource identifiers in the id follow the convention of <code>$file.id$</code>,
	 * which is also used to makeup the actual key.
	 * </p>
	 * Resource identifier is <code>String</code>s found in the id definitions.
	 * During translation these <code>String</code>s are replaced with the translated
	 * resource.
	 *
	 * @param 	id 			The translation key/id.
	 * 
	 * @return 				The translated string.
	 */
	public String getString(String id)
	{
		try
		{
			// Null, empty and '$'-free strings are returned untouched.
			if (id == null || id.length() <= 0 || id.indexOf(VARIABLE) == -1)
			{
				return id;
			}
			String finalString = new String();
			List<String> stringList = new ArrayList<String>();
			try
			{
				//The first $ or the second in the string is done.
				boolean firstDollarFound = false;
				// string ending.
				boolean stringEnd = false;
				// index of current letter.
				int i = 0;
				// This splits id into literal runs and '$' references. For example, "Press
				// $Common.ok$" becomes "Press " and "$Common.ok". Each reference keeps one leading
				// '$' and loses its closing one.
				while(!stringEnd)
				{
					// If string has only one char we know it's a $
					if(id.length() == 1)
					{
						stringList.add(id);
						stringEnd = true;
					}
					// Check if we have reached the end and it's not str$
					else if(i == (id.length()-1))
					{
						int endIndex = i+1;
						// See if last part of id is str$
						if(id.endsWith(VARIABLE+""))
						{
							--endIndex;
						}
						stringList.add(id.substring(0, endIndex));
						stringEnd = true;

					}
					else if (id.charAt(i) == VARIABLE)
					{
						if(firstDollarFound)
						{
							String str = id.substring(0, i);
							if(!str.startsWith(VARIABLE+""))
							{
								str = VARIABLE+str;
							}
							stringList.add(str);
							id = id.substring(i+1);
							// reset loop indexes
							i = 0;
							firstDollarFound = false;
						}
						else
						{
							firstDollarFound = true;
							if (i > 0)
							{
								stringList.add(id.substring(0, i));
								id = id.substring(i);
								i = 0;
							}
						}
					}
					// move index one place, time to check next char
					i++;
				}
			} catch (Throwable t) {
				// Parts split off before the failure are still translated and joined below; the
				// unparsed rest of id is dropped.
				String msg = "Failed translating the String " + id;
				Logger.getLogger().error(msg, new EnvironmentException(msg, t));
			}
			String[] stringPart = stringList.toArray(new String[0]);
			for(int i = 0; i < stringPart.length; i++)
			{
				if(stringPart[i].charAt(0) == VARIABLE)
				{
					String[] ids = parseId(stringPart[i]);
					if(ids[0] == null)
					{
						// A reference without '.' is looked up in Common, and the two-argument
						// getString strips its '$'. For example, "$ok" reads key "ok".
						finalString += getString(COMMON, stringPart[i]);
					}
					else
					{
						finalString += getString(ids[0], ids[1]);
					}
				}
				else
				{
					finalString += stringPart[i];
				}
			}
			// Trimming also strips leading or trailing spaces that came from literal text.
			return finalString.trim();
		}
		catch (Throwable t)
		{
			return id;
		}
	}


	/**
	 * <code>getFormattedString</code> reteurns translated resource reference by
	 * <code>id</code>. The id should be a specific resource file, for multiple
	 * or non specific ids, use getFormattedString(String).
	 * <p>
	 * The returned resource should be a formatter string.  Formatter is an instance
	 * of <code>java.text.MessageFormat</code>.
	 * </p>
	 * @param 	file		The resource file to use, only the name (no extension)
	 * @param 	id			The resource ID to be resolved.
	 * 
	 * @param 	params 	<code>Object</code> that should be used as the substitutes
	 * 						in the formatter string.
	 * 
	 * @return 				The translated string.
	 */
	public String getFormattedString(String file, String id, Object[] params)
	{
		
		try
		{
			// The formatter is created once and reused, with its locale set to the current one.
			// Each call replaces its pattern.
			if(formatter == null)
			{
				formatter = new MessageFormat("");
			}
			formatter.setLocale(locale);
			// An unknown id becomes the pattern itself. A pattern MessageFormat cannot parse, such
			// as one with an unmatched '{', ends in the catch and returns id.
			formatter.applyPattern(getString(file, id));
			return formatter.format(params);
		}
		catch (Throwable t)
		{
			return id;
		}
	}

	/**
	 * <code>getFormattedString</code> returns translated resource referenced by
	 * <code>id</code>. The parameter id should follow the convention of $file.id,
	 * which is also used to makeup the actual key.
	 * <p>
	 * The returned resource should be a formatter string.
	 * Formatter is an instance of <code>java.text.MessageFormat</code>.
	 *
	 * @param id - The translation key/id.
	 * 
	 * @param 	params - <code>Object</code> that should be used as the substitutes
	 * in the formatter string.
	 * 
	 * @return The translated string.
	 */
	public String getFormattedString(String id, Object[] params)
	{
		try
		{
			// A "$file.key" id uses that file. An id with no '.' is looked up whole in Common,
			// where a leading '$' is stripped.
			String[] ids = parseId(id);
			if(ids[0] != null)
			{
				return getFormattedString(ids[0], ids[1], params);
			}
			return getFormattedString(COMMON, id, params);
		}
		catch(Throwable t)
		{
			return id;
		}
	}


}
