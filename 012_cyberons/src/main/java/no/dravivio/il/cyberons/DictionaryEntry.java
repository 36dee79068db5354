/*
 * Holds one MIB dictionary record, fixed at construction: a name, a dotted OID, a syntax name and
 * the names of its child nodes. One constructor maps the integer syntax codes below to their
 * names, and the other takes a syntax string directly. Both replace a null or empty child list
 * with one shared empty array. Entries are serializable because SimpleMIBDictionary, which stores
 * them, is read back from serialized dictionary files.
 */
package no.dravivio.il.cyberons;

import java.io.Serializable;

public class DictionaryEntry implements Serializable
{

	/**
	 * The fixed value keeps the serialized form stable, so stored dictionaries stay readable while
	 * the fields remain compatible.
	 */
	private static final long serialVersionUID = 7773979516885185032L;

	/**
	 * Shared by every entry without children, so getChildren never returns null.
	 */
	private static final String[] NO_CHILDREN = new String[]{};

	private static final String NO_SYNTAX = "NA";

	public final static int SID_INTEGER32 = 1;
	public final static int SID_INTEGER = 2;
	public final static int SID_UNSIGNED_INTEGER32 = 3;
	public final static int SID_OCTETSTRING = 4;
	public final static int SID_COUNTER32 = 5;
	public final static int SID_COUNTER64 = 6;
	public final static int SID_GAUGE = 7;
	public final static int SID_TIMETICKS = 8;
	public final static int SID_OPAQUE = 9;
	public final static int SID_OID = 10;

	/**
	 * Codes 100 and 101 map to the spaced names, while codes 4 and 10 map to the run-together
	 * ones, so the two forms stay distinct syntax strings.
	 */
	public final static int SID_OCTET_STRING = 100;
	public final static int SID_OBJECT_IDENTIFIER = 101;

	public final static String SYNTAX_INTEGER32 = "INTEGER32";
	public final static String SYNTAX_INTEGER = "INTEGER";
	public final static String SYNTAX_UNSIGNED_INTEGER32 = "UNSIGNEDINTEGER32";
	public final static String SYNTAX_OCTETSTRING = "OCTETSTRING";
	public final static String SYNTAX_COUNTER32 = "COUNTER32";
	public final static String SYNTAX_COUNTER64 = "COUNTER64";
	public final static String SYNTAX_GAUGE = "GAUGE";
	public final static String SYNTAX_TIMETICKS = "TIMETICKS";
	public final static String SYNTAX_OPAQUE = "OPAQUE";
	public final static String SYNTAX_OID = "OID";

	public final static String SYNTAX_OCTET_STRING = "OCTET STRING";
	public final static String SYNTAX_OBJECT_IDENTIFIER = "OBJECT IDENTIFIER";

	private String entryName = null;
	private String entryOid = null;
	private String syntax = null;
	private String[] childrenNames = null;

	public DictionaryEntry(String name, String oid, int known_syntax, String[] children)
	{
		entryName = name;
		entryOid = oid;
		// An unknown code leaves syntax null, unlike the string constructor, which substitutes
		// "NA". For example, code 8 yields "TIMETICKS" and code 11 yields null.
		switch (known_syntax)
		{
			case SID_INTEGER32:
				syntax = SYNTAX_INTEGER32;
				break;
			case SID_INTEGER:
				syntax = SYNTAX_INTEGER;
				break;
			case SID_UNSIGNED_INTEGER32:
				syntax = SYNTAX_UNSIGNED_INTEGER32;
				break;
			case SID_OCTETSTRING:
				syntax = SYNTAX_OCTETSTRING;
				break;
			case SID_COUNTER32:
				syntax = SYNTAX_COUNTER32;
				break;
			case SID_COUNTER64:
				syntax = SYNTAX_COUNTER64;
				break;
			case SID_GAUGE:
				syntax = SYNTAX_GAUGE;
				break;
			case SID_TIMETICKS:
				syntax = SYNTAX_TIMETICKS;
				break;
			case SID_OPAQUE:
				syntax = SYNTAX_OPAQUE;
				break;
			case SID_OID:
				syntax = SYNTAX_OID;
				break;
			case SID_OCTET_STRING:
				syntax = SYNTAX_OCTET_STRING;
				break;
			case SID_OBJECT_IDENTIFIER:
				syntax = SYNTAX_OBJECT_IDENTIFIER;
				break;
			default:
				syntax = null;
		}
		if (children == null || children.length == 0)
		{
			childrenNames = NO_CHILDREN;
		}
		else
		{
			// A non-empty array is kept by reference, so later changes the caller makes to it show
			// through getChildren.
			childrenNames = children;
		}
	}

	public DictionaryEntry(String name, String oid, String syntax, String[] children)
	{
		entryName = name;
		entryOid = oid;
		// An entry given no syntax reports "NA".
		this.syntax = syntax != null ? syntax : NO_SYNTAX;
		if (children == null || children.length == 0)
		{
			childrenNames = NO_CHILDREN;
		}
		else
		{
			childrenNames = children;
		}
	}

	public String getName()
	{
		return entryName;
	}

	public String getOID()
	{
		return entryOid;
	}

	public String getSyntax()
	{
		return syntax;
	}

	/**
	 * Returns the stored array itself, never null. It may be the shared empty array or the
	 * caller's original, so callers should not modify it.
	 */
	public String[] getChildren()
	{
		return childrenNames;
	}
}
