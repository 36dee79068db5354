package no.dravivio.il.cyberons;

/**
 * Name and OID lookups in the MIBs of one kind of equipment. Implemented by
 * MIBCompilerWrapper (compiled .my or .gzip files) and SimpleMIBDictionary (.axd files).
 */
public interface MIBDictionary
{
	/**
	 * @param name a MIB name; text after the first dot (an instance) is ignored
	 * @return the entry, or null when the MIBs do not define the name
	 */
	DictionaryEntry lookupNode(String name);

	/**
	 * @param oid a dotted OID, e.g. "1.3.6.1.2.1.2.2.1.2.3"
	 * @return the entry of the OID or of the object it is an instance of, or null
	 */
	DictionaryEntry lookupOID(String oid);
}
