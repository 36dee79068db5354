/*
 * Checks a new row for the T0 or T4 synchronization source table before it is created over SNMP.
 * init picks the table and column names from the bean class being created and reads the table to
 * find the lowest free index. It rejects the row if that index exceeds 5 or if the slot/port pair
 * is already present. Otherwise it adds the chosen index to the attribute list under T0Index or
 * T4Index.
 */
package no.dravivio.im.AXXEDGE.device;

import java.util.Iterator;
import java.util.TreeSet;

import no.dravivio.common.val.AxxInteger;
import no.dravivio.il.snmp.OperationMappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.il.snmp.strategy.RowCreateAndGoStrategy;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.OperationException;

import org.apache.log4j.Category;

public class SychSourcesRowCreateStrategy extends RowCreateAndGoStrategy {

	protected String OID_T0_TABLE = "axxEdgeDeviceSyncT0Table";
	protected String OID_T0_INDEX = "axxEdgeDeviceSyncT0Index";
	protected String OID_T0_SLOT = "axxEdgeDeviceSyncT0SlotNumber";
	protected String OID_T0_PORT = "axxEdgeDeviceSyncT0PortNumber";
	
	protected String OID_T4_TABLE = "axxEdgeDeviceSyncT4Table";
	protected String OID_T4_INDEX = "axxEdgeDeviceSyncT4Index";
	protected String OID_T4_SLOT = "axxEdgeDeviceSyncT4SlotNumber";
	protected String OID_T4_PORT = "axxEdgeDeviceSyncT4PortNumber";
	
	private static Category cat = Category
			.getInstance("im.AXXEDGE.device.SychSourcesRowCreateStrategy");

	public SychSourcesRowCreateStrategy() {
		super();

	}

	@Override
	public void init(Object[] params, SnmpAdapter adapter, OperationMappingEntry opEntry) {
		String tableOid = null;
		String[] indexColumns = null;
		String[] slotPortColumns = null;
		String indexAttr = null;
		
		// Only the T0SynchSources and T4SynchSources bean classes are accepted; any other class
		// fails before the table is read.
		String sourceKey = opEntry.getBeanMapping().getBeanClassname();
		
		if (sourceKey.equals("no.dravivio.im.AXXEDGE.device.T0SynchSources")) {
			tableOid = OID_T0_TABLE;
			indexColumns = new String[]{ OID_T0_INDEX };
			slotPortColumns = new String[]{OID_T0_SLOT, OID_T0_PORT };
			indexAttr = "T0Index";
		} else if (sourceKey.equals("no.dravivio.im.AXXEDGE.device.T4SynchSources")) {
			tableOid = OID_T4_TABLE;
			indexColumns = new String[]{ OID_T4_INDEX };
			slotPortColumns = new String[]{OID_T4_SLOT, OID_T4_PORT };
			indexAttr = "T4Index";
		} else
			throw new OperationException("Unknown synch source class: " + sourceKey);
		int nextIndex = getNextIndex(tableOid,indexColumns,adapter);

		// Because the lowest free index is chosen, this rejects a sixth row: with indexes 1
		// through 5 in use the next index is 6.
		if (nextIndex > 5)
			throw new OperationException("This table can only contain 5 entries");

		// Expects the new row's attributes at params[1], with Slot and Port present as AxxInteger
		// values.
		AttributeList attributes = (AttributeList) params[1];

		AxxInteger slot = (AxxInteger) attributes.getAttribute("Slot").getValue();
		AxxInteger port = (AxxInteger) attributes.getAttribute("Port").getValue();

		if (!checkSlotPort(slot.value(), port.value(),tableOid,slotPortColumns, adapter))
			throw new OperationException("Slot/port combination " + slot + "/" + port + " already in use");

		// Everything is ok, add MOID index attribute
		attributes.add(new Attribute(indexAttr, new Integer(nextIndex)));
	}

	// Returns the lowest index, starting at 1, that is not used in the table
	private int getNextIndex(String tableOid, String[] columns, SnmpAdapter adapter) {
		TreeSet sorted = new TreeSet();
		try {
			SnmpTable indexTable = adapter.getTable(tableOid, columns, -1, null);

			for (int i = 0; i < indexTable.getRowCount(); i++) {
				int indexValue = resolveValue(indexTable.getValueAt(i, 0));
				sorted.add(new Integer(indexValue));
			}

			// Walks the sorted indexes until one differs from the counter. Example: {1,2,4} gives
			// 3, {1,2,3} gives 4, and an empty table gives 1.
			int freeIndex = 1;
			boolean found = false;
			Iterator iter = sorted.iterator();

			while (iter.hasNext() && !found) {
				Integer nextVal = (Integer) iter.next();

				if (nextVal.intValue() != freeIndex)
					found = true;
				else
					freeIndex++;
			}

			return freeIndex;
		} catch (Exception ex) {
			throw new OperationException("Unable to resolve next sychSource index!");
		}
	}

	// Returns false if the slot/port combination is already in the table
	private boolean checkSlotPort(int slot, int port, String tableOid, String[] columns, SnmpAdapter adapter) {
		boolean rc = true;
		SnmpTable slotPortTable = adapter.getTable(tableOid, columns, -1, null);

		// Reads both columns by name; any row that matches both slot and port makes the result
		// false.
		for (int i = 0; i < slotPortTable.getRowCount(); i++) {
			int rowSlot = resolveValue(slotPortTable.getValueAt(i, columns[0]));
			if (rowSlot == slot) {
				int rowPort = resolveValue(slotPortTable.getValueAt(i, columns[1]));
				if (rowPort == port)
					rc = false;
			}
		}

		return rc;
	}

    private int resolveValue( Object obj ) {

      // Values that are neither String nor Integer are logged and count as 1; a non-numeric String
      // throws NumberFormatException.
      int retval = 1;

      if (obj instanceof String) {
        retval = Integer.parseInt( (String)obj );
      }
      else if (obj instanceof Integer) {
        retval = ((Integer)obj).intValue();
      }
      else {
        cat.error( "IndexValue was :" + obj.getClass().getName() );
      }

      return retval;

    }

}
