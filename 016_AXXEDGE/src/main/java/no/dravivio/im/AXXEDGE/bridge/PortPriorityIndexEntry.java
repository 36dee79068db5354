/*
 * Extends an index entry with a second SNMP OID, which is stored beside the base entry's fields
 * and returned as is by its getter.
 */
package no.dravivio.im.AXXEDGE.bridge;

import no.dravivio.il.snmp.strategy.IndexEntry;
import no.dravivio.il.snmp.strategy.IndexStrategy;
import no.dravivio.il.snmp.strategy.idx.IndexMapper;

public class PortPriorityIndexEntry extends IndexEntry {

	/**
	 * Either constructor sets this field, and the second constructor builds the rest from an
	 * existing entry through the superclass.
	 */
	private String snmpOidPP = null;
	
	public PortPriorityIndexEntry(String attribute, String snmpOID, IndexMapper[] mappers,IndexStrategy strategy, String snmpOidPP)
	{
		super(attribute, snmpOID, mappers, strategy);
		this.snmpOidPP = snmpOidPP;
	}
	public PortPriorityIndexEntry(IndexEntry entry, String snmpOidPP)
	{
		super(entry);
		this.snmpOidPP = snmpOidPP;
	}
	
	public String getSnmpOidPP() { return snmpOidPP; }
}
