/*
 * Keeps one process-wide registry of MIB dictionaries, loaded per equipment id. setMibs resolves a
 * dictionary id for the equipment and builds the dictionary once per id, either from a serialized
 * file or by compiling MIB files. It then maps the equipment to that id, so several equipment ids
 * can share one dictionary. Lookups go from equipment id to dictionary id to dictionary and return
 * null when the equipment has no dictionary, so setMibs must run for an equipment before its
 * lookups find anything.
 */
package no.dravivio.il.cyberons;

import com.normevan.mibcompiler.MIBCompiler;
import com.normevan.mibcompiler.SyntaxError;
import com.normevan.snmp.OID;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;

import no.dravivio.common.Globals;
import no.dravivio.common.ResourceRepository;
import no.dravivio.common.config.ConfigManager;

import org.apache.log4j.Category;

public class MIBContainer
{

	/**
	 * Maps each equipment id to a dictionary id, and mibId_to_dict holds the dictionaries under
	 * that id.
	 */
	private HashMap eqId_to_mibId = new HashMap();
	private HashMap mibId_to_dict = new HashMap();
	private static MIBContainer INSTANCE = null;
	static Category cat = Category.getInstance("il.cyberons.CybAdapter");
	public static final String MIB_DIRECTORY = Globals.resourceRoot + "mibs/";
	public static final String MIB_FILE_EXTENSION = ".my";

	private ConfigManager confmgr = ConfigManager.Default.lookup();

	private MIBContainer()
	{
	}

	/**
	 * Created on the first call and returned unchanged afterwards.
	 */
	public static MIBContainer getInstance()
	{
		if (INSTANCE == null)
		{
			INSTANCE = new MIBContainer();
		}
		return INSTANCE;
	}

	public void setMibs(String eqId, List mibList)
	{
		String mibId = null;
		MIBDictionary md = getMIBDictionary(eqId);
		// An equipment that already has a dictionary is left untouched, even if mibList differs.
		if (md == null)
		{
			mibId = extractMibId(eqId, mibList);
			// If another equipment has already built this dictionary id, only the equipment
			// mapping below is added.
			if (mibId_to_dict.get(mibId) == null)
			{
				// A single entry is resolved under the MIB directory and the equipment id. An
				// ".axd" ending means a serialized SimpleMIBDictionary, and a ".gzip" ending means
				// a gzip-compressed serialized MIBCompiler.
				if (mibList.size() == 1)
				{
					// just one MIB file, if serialized dictionary then use that
					String dictionaryFile = MIB_DIRECTORY + eqId + "/" + (String) mibList.get(0);
					int lastDot = dictionaryFile.lastIndexOf(".");
					if (dictionaryFile.substring(lastDot).equals(".axd"))
					{
						InputStream raw = null;
						try
						{
							raw = getStreamFor(dictionaryFile);
							ObjectInputStream in = new ObjectInputStream(raw);
							md = (SimpleMIBDictionary) in.readObject();
							in.close();
						}
						catch (ClassNotFoundException ex)
						{
							// A failed read still installs an empty dictionary of the same kind.
							// The file is then not compiled as MIB source, and the dictionary id
							// counts as built.
							cat.error("setMibs caught ClassNotFoundException : " + dictionaryFile, ex);
							md = new SimpleMIBDictionary();
						}
						catch (IOException ex)
						{
							cat.error("setMibs caught IOException : " + ex.getMessage(), ex);
							md = new SimpleMIBDictionary();
						}
						finally
						{
							if (raw != null)
							{
								try
								{
									raw.close();
								}
								catch (IOException closeEx)
								{
								}
							}
						}
					}
					else if (dictionaryFile.substring(lastDot).equals(".gzip"))
					{
						InputStream raw = null;
						try
						{
							raw = getStreamFor(dictionaryFile);
							ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(raw));
							md = new MIBCompilerWrapper((MIBCompiler) in.readObject());
							in.close();
						}
						catch (ClassNotFoundException ex)
						{
							cat.error("setMibs caught ClassNotFoundException : " + dictionaryFile, ex);
							md = new MIBCompilerWrapper(new MIBCompiler());
						}
						catch (IOException ex)
						{
							cat.error("setMibs caught IOException : " + ex.getMessage(), ex);
							md = new MIBCompilerWrapper(new MIBCompiler());
						}
						finally
						{
							if (raw != null)
							{
								try
								{
									raw.close();
								}
								catch (IOException closeEx)
								{
								}
							}
						}
					}
				}
				// Reached for several files, or for one file with any other ending. Each entry
				// gets ".my" appended, so "CORE-MIB" compiles "CORE-MIB.my". Files that fail to
				// parse or read are logged and skipped, leaving the dictionary with whatever did
				// compile.
				if (md == null)
				{
					MIBCompiler mc = new MIBCompiler();
					for (int i = 0; i < mibList.size(); i++)
					{
						String mibFile = MIB_DIRECTORY + eqId + "/" + (String) mibList.get(i) + MIB_FILE_EXTENSION;
						try
						{
							mc.compileFromFile(mibFile);
						}
						catch (SyntaxError ex)
						{
							cat.error("setMibs got exception", ex);
						}
						catch (IOException ex)
						{
							cat.error("setMibs got exception", ex);
						}
					}
					md = new MIBCompilerWrapper(mc);
				}
				synchronized (mibId_to_dict)
				{
					mibId_to_dict.put(mibId, md);
				}
			}
			synchronized (eqId_to_mibId)
			{
				eqId_to_mibId.put(eqId, mibId);
			}
		}
	}

	/**
	 * A single entry such as "vendor/core.axd" yields "core". The equipment id is used instead for
	 * a null entry, an entry with no slash or no dot after the last slash, or a list of any other
	 * size.
	 */
	private String extractMibId(String eqId, List mibList)
	{
		if (mibList.size() == 1)
		{
			String fileRef = (String) mibList.get(0);
			if (fileRef != null)
			{
				int start = fileRef.lastIndexOf("/");
				int end = fileRef.lastIndexOf(".");
				if ((start != -1) && (end > start))
				{
					fileRef = fileRef.substring(start + 1, end);
					return fileRef;
				}
			}
		}
		return eqId;
	}

	/**
	 * First tries the classpath when the configuration loads through the class loader, dropping a
	 * leading "../" so "../mibs/x" becomes "mibs/x". Next it tries the resource repository. If
	 * both return nothing it throws FileNotFoundException, an IOException that setMibs catches.
	 */
	private InputStream getStreamFor(final String mibpath) throws IOException
	{
		InputStream result = null;
		if (confmgr != null && confmgr.getSourceFactory().isUsingClassloader())
		{
			String cpPath = mibpath;
			if (cpPath != null && cpPath.startsWith("../"))
			{
				cpPath = cpPath.substring(3);
			}
			result = getClass().getClassLoader().getResourceAsStream(cpPath);
		}
		if (result == null)
		{ //resource not found yet, try repository
			result = ResourceRepository.getInstance().getResourceInputStream(mibpath);
		}
		if (result == null)
		{
			throw new java.io.FileNotFoundException(mibpath);
		}
		return result;
	}

	public MIBDictionary getMIBDictionary(final String eqId)
	{
		String key = (String) eqId_to_mibId.get(eqId);
		if (key != null)
		{
			return (MIBDictionary) mibId_to_dict.get(key);
		}
		else
		{
			return null;
		}
	}

	public DictionaryEntry lookupOID(final String eqId, final String oid)
	{
		MIBDictionary mibDictionary = getMIBDictionary(eqId);
		if (mibDictionary == null)
		{
			return null;
		}
		else
		{
			return mibDictionary.lookupOID(oid);
		}
	}

	public DictionaryEntry lookupNode(final String eqId, final String oid)
	{
		// Null arguments are rejected here, while lookupOID has no such check.
		if (eqId == null || oid == null)
		{
			String msg = "Some argument was null! EqId:" + eqId + ",Oid:" + oid;
			throw new IllegalArgumentException(msg);
		}
		MIBDictionary mibDictionary = getMIBDictionary(eqId);
		if (mibDictionary == null)
		{
			return null;
		}
		else
		{
			// Passes only the name before the first dot; lookup handles the index part.
			return mibDictionary.lookupNode((oid.indexOf(".") >= 0 ? oid.substring(0, oid.indexOf(".")) : oid));
		}
	}

	protected OID lookup(final String eqId, final String oid)
	{
		DictionaryEntry node = lookupNode(eqId, oid);
		// For "ifDescr.2" the suffix is ".2", which is appended to the node's OID. A name with no
		// dot adds an empty suffix.
		String indexes = (oid.indexOf(".") >= 0 ? oid.substring(oid.indexOf(".")) : "");
		if (node != null)
		{
			OID snmpoid = new OID(node.getOID());
			snmpoid.append(indexes);
			return snmpoid;
		}
		else
		{
			cat.warn("lookup failed for " + oid + ", [" + eqId + "] @todo consider this message");
			return null;
		}
	}
}
