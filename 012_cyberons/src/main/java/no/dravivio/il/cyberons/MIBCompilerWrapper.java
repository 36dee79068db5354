/*
 * Answers dictionary lookups by name or by OID from a compiled MIBCompiler, turning each found
 * node into a DictionaryEntry with its base syntax, child names and dotted OID. Results are
 * memoised in an inner cache. Entries from name lookups are stored under both the node's name and
 * its OID, while entries from OID lookups are stored under the OID string as given.
 */
package no.dravivio.il.cyberons;

import com.normevan.mibcompiler.MIBCompiler;
import com.normevan.mibcompiler.MIBNode;
import com.normevan.snmp.OID;

import java.util.HashMap;

public class MIBCompilerWrapper implements MIBDictionary
{

	private MIBCompiler mibCompiler = null;

	// cache of lookups
	private EntryCache entryCache = new EntryCache();

	public MIBCompilerWrapper(final MIBCompiler mc)
	{
		this.mibCompiler = mc;
	}

	public DictionaryEntry lookupNode(final String oid)
	{
		DictionaryEntry entry = entryCache.lookupNode(oid);
		if (entry == null)
		{
			// Only the text before the first dot goes to the compiler, so "ifIndex.3" searches for
			// "ifIndex". A null node yields null and nothing is cached.
			MIBNode node = mibCompiler.lookup((oid.indexOf(".") >= 0 ? oid.substring(0, oid.indexOf(".")) : oid));
			if (node == null)
			{
				return null;
			}
			String synt = mibCompiler.baseSyntax(node.getObjectType().getSyntax());
			MIBNode[] childNodes = node.getChildren();
			String[] children = new String[childNodes.length];
			for (int i = 0; i < childNodes.length; i++)
			{
				children[i] = childNodes[i].getName();
			}
			String oidStr = OID_toString(node.getOID().getValue());
			entry = new DictionaryEntry(node.getName(), oidStr, synt, children);
			entryCache.putEntry(node.getName(), oidStr, entry);
		}
		return entry;
	}

	public DictionaryEntry lookupOID(final String oid)
	{
		DictionaryEntry entry = entryCache.lookupOID(oid);
		if (entry == null)
		{
			OID oidObj = new OID(oid);
			MIBNode node = mibCompiler.lookupOID(oidObj);
			if (node == null)
			{
				return null;
			}
			String synt = mibCompiler.baseSyntax(node.getObjectType().getSyntax());
			MIBNode[] childNodes = node.getChildren();
			String[] children = new String[childNodes.length];
			for (int i = 0; i < childNodes.length; i++)
			{
				children[i] = childNodes[i].getName();
			}
			entry = new DictionaryEntry(node.getName(), OID_toString(node.getOID().getValue()), synt, children);
			// Stored without a name mapping, so a later lookupNode for this node's name still goes
			// to the compiler.
			entryCache.putEntry(oid, entry);
		}
		return entry;
	}

	private char dot = '.';

	private String OID_toString(int[] value)
	{
		StringBuffer oidToStringBuffer = new StringBuffer(30);

		for (int i = 0; i < value.length; i++)
		{
			// For example, -1 in the array prints as 4294967295, so {1, 3, -1} becomes
			// "1.3.4294967295".
			oidToStringBuffer.append(0xffffffffL & value[i]); // unsigned value
			if ((i + 1) != value.length)
			{
				oidToStringBuffer.append(dot);
			}
		}
		return oidToStringBuffer.toString();
	}

	private class EntryCache
	{
		/**
		 * Maps an OID string to its wrapped entry, and name2oidMap maps a node name to that OID
		 * key.
		 */
		private HashMap entryHashMap = new HashMap();
		private HashMap name2oidMap = new HashMap();

		public EntryCache()
		{
		}

		public DictionaryEntry lookupOID(String oid)
		{
			Cacheable cacheObj = (Cacheable) entryHashMap.get(oid);
			if (cacheObj == null)
			{
				return null;
			}
			return cacheObj.entry;
		}

		public DictionaryEntry lookupNode(String name)
		{
			// An unknown name gives a null key, which HashMap.get answers with null, so the lookup
			// returns null.
			String key = (String) name2oidMap.get(name);
			return lookupOID(key);
		}

		public void putEntry(String oid, DictionaryEntry entry)
		{
			// Any earlier entry for this OID is replaced by the new one.
			Cacheable cacheObj = (Cacheable) entryHashMap.get(oid);
			if (cacheObj != null)
			{
				entryHashMap.remove(oid);
			}
			cacheObj = new Cacheable(entry);
			entryHashMap.put(oid, cacheObj);
		}

		public void putEntry(String name, String oid, DictionaryEntry entry)
		{
			name2oidMap.put(name, oid);
			putEntry(oid, entry);
		}

		private class Cacheable
		{
			private DictionaryEntry entry;

			public Cacheable(DictionaryEntry entry)
			{
				this.entry = entry;
			}
		}
	}
}
