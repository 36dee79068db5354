/*
 * Serves dictionary lookups from two in-memory maps filled by register, one keyed by OID string
 * and one by node name. Instances are serializable, so a prepared dictionary can be read back
 * whole.
 */
package no.dravivio.il.cyberons;

import java.io.Serializable;
import java.util.HashMap;

public class SimpleMIBDictionary implements MIBDictionary, Serializable
{

	private static final long serialVersionUID = -3140632670181605314L;

	private HashMap oid2nameMap = new HashMap();
	private HashMap nodeLookupMap = new HashMap();

	public SimpleMIBDictionary()
	{
	}

	public DictionaryEntry lookupNode(String textualName)
	{
		// Everything from the first dot on is dropped, so "sysName.0" finds the entry registered
		// as "sysName".
		String key = textualName.substring(0, (textualName.indexOf(".") >= 0 ? textualName.indexOf(".") : textualName.length()));
		return (DictionaryEntry) nodeLookupMap.get(key);
	}

	public DictionaryEntry lookupOID(String oid)
	{
		DictionaryEntry entry = (DictionaryEntry) oid2nameMap.get(oid);
		while (entry == null)
		{
			int end = oid.lastIndexOf(".");
			if (end == -1)
			{
				return null;
			}
			oid = oid.substring(0, end);
			entry = (DictionaryEntry) oid2nameMap.get(oid);
		}
		return entry;
	}

	public void register(String entryName, String entryOid, String baseSyntax, String[] childrenNames)
	{
		DictionaryEntry entry = new DictionaryEntry(entryName, entryOid, baseSyntax, childrenNames);
		// Registering the same OID or name again replaces the earlier entry in that map.
		oid2nameMap.remove(entryOid);
		oid2nameMap.put(entryOid, entry);
		nodeLookupMap.remove(entryName);
		nodeLookupMap.put(entryName, entry);
	}

	public void register(String entryName, String entryOid, int known_syntax, String[] childrenNames)
	{
		DictionaryEntry entry = new DictionaryEntry(entryName, entryOid, known_syntax, childrenNames);
		oid2nameMap.remove(entryOid);
		oid2nameMap.put(entryOid, entry);
		nodeLookupMap.remove(entryName);
		nodeLookupMap.put(entryName, entry);
	}
}
