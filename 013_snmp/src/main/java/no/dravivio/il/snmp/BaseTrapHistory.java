package no.dravivio.il.snmp;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import no.dravivio.common.AbstractAxxIterator;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.config.ConfigTypeManager;
import no.dravivio.il.snmp.strategy.AbstractMappingStrategy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.Notification;

import org.apache.log4j.Category;

/**
 * Maps history table of alarms to traps and then onto Notification objects.
 */
public abstract class BaseTrapHistory extends AbstractMappingStrategy
{

	/**
	 * The log4j logging strand.
	 */
	private static Category cat = Category.getInstance("mgt.snmp.BaseTrapHistory");

	/**
	 * The object that is used to convert the traps formatted as mappingkey,valuearray
	 * to Notification Objects
	 */
	private TrapMapper trapMapper;




    /**
     * This strategy only reads the history table; OID lookup and set are unsupported.
     */
    public String getOID( MOID mbean, String attribute, MappingEntry entry, boolean supressError, SnmpAdapter adapter) {
      throw new UnsupportedOperationException( "Method getOID() not  implemented." );
    }
    public MappingEntry createEntry( String mbean, String attribute, Map fields) {
			// The mbean and fields are ignored; only the attribute is kept.
			return new MappingEntry( attribute, this );
    }

	public abstract String getTableOIDName();
	public abstract String[] getColumnOrder();
	public abstract String[] getTrapOids();
	public abstract String getAlarmTypeOID();
	public abstract String getEqId();
	/**
	 * Obtain the object associated with the given combination of attribute and data.
	 * @return  The object matching the masked arguments.
	 * @param	attribute	String
	 * @param	entry		MappingEntry
	 * @param	el			SnmpAdapter
	 */
	public Object get(MOID rid, String attribute, MappingEntry entry, boolean supressError, SnmpAdapter el)
	{
		// This starts with an empty table carrying the configured columns. Rows are fetched lazily
		// by the iterator, with no enterprise OID.
		SnmpTable currentAlarms = new SnmpTable();
		String[] cols = getColumnOrder();
		for(int i = 0; i < cols.length; i++)
		{
			currentAlarms.addColumn(cols[i]);
		}
		return new TrapIterator(el, currentAlarms, getAlarmTypeOID() , getTableOIDName(), null, getColumnOrder(), getTrapOids(), rid.getResourceId());
	}

	/**
	 * Set a value on (a part of) the masked attribute (not used with temp alarms!)
	 * @param	attribute	String
	 * @param	entry		MappingEntry
	 * @param	el			SnmpAdapter
	 * @param	value		Object
	 */
	public void set(MOID rid, String attribute, MappingEntry entry, SnmpAdapter el, Object value, boolean supressError)
	{
		throw new UnsupportedOperationException("Method set() not implemented.");
	}

	/**
	 * Walks rows already fetched. The last element of each row must be an Integer alarm type.
	 */
	protected class BulkTrapIterator extends AbstractAxxIterator {
		private RID rid;

		// snmp specifics
		private String ipAddress;
		private Iterator alarmTableIterator;
		private String enterpriseOid = null;
		private String[] trapOids = null;

		/**
		* BulkTrapIterator constructor method.
		* @param	ipAddress		String
		* @param	alarmTable		ArrayList
		* @param	alarmEnterprise	String
		* @param	trapOids		String[]
		* @param	rid				RID
		*/
		public BulkTrapIterator(BaseTrapHistory owner, String ipAddress, ArrayList alarmTable, String alarmEnterprise,
				String[] trapOids, RID rid)
		{
			// The owner is the enclosing history (subclasses pass it explicitly).
			this(ipAddress, alarmTable, alarmEnterprise, trapOids, rid);
		}

		public BulkTrapIterator(String ipAddress, ArrayList alarmTable, String alarmEnterprise, String[] trapOids, RID rid)
		{
			// A failure here is only logged; if the row iterator was never set, hasNext returns
			// false.
			try {

				ConfigManager confmgr = ConfigManager.Default.lookup();
				ConfigTypeManager typemgr = confmgr.getTypeManager("traps");
				// This assigns the enclosing strategy's field, so the newest iterator's mapper is
				// used by all of them.
				trapMapper = (TrapMapper)typemgr.getContainer(getEqId(), true);

				this.rid = rid;
				alarmTableIterator = alarmTable.iterator();
				this.ipAddress = ipAddress;

				if(this.ipAddress == null)
					cat.error("No ip address specified!");

				enterpriseOid = alarmEnterprise;
				this.trapOids = trapOids;
			}
			catch(Exception ex) {
				cat.error("TrapIterator problem", ex);
			}
		}

		public void close() {
			alarmTableIterator = null;
		}

		public boolean hasNext() {
			if(alarmTableIterator != null)
				return alarmTableIterator.hasNext();
			return false;
		}

		public Object[] next_n(int n) {
			ArrayList holder = new ArrayList();

			final int MAX = n;
			int pos = 0;

			while(pos < MAX && hasNext()) {
				Object row[] = (Object[])alarmTableIterator.next();
				Integer alarmType = (Integer)row[row.length-1];
				// Type 4 rows are skipped and not counted, so fewer than n results means the rows
				// ran out.
				if(!(alarmType.intValue() == 4)) {
					holder.add(createAlarm(alarmType.intValue(), row, rid));
					pos++;
				}
			}

			Object[] retval = new Object[holder.size()];
			holder.toArray(retval);

			return retval;
		}

		public int size() {
			// -1 means the total is not known in advance.
			return -1;
		}

		private Notification createAlarm(int alarmType, Object[] alarmValues, RID rid) {
			// skip device status traps
			if(alarmType == SnmpConstants.TRAP_DEVICE_STATUS) return null;

			// Rebuilds an enterprise trap with specific type = alarm type, the current time, port
			// 161 and a fixed unique id, with the device address as both agent and sender.
			Trap trap = new Trap(SnmpConstants.ENTERPRISESPECIFIC, alarmType, ipAddress, ipAddress, trapOids, alarmValues, Calendar.getInstance().getTime(), SnmpConstants.DEFAULT_PORT, "UNIQUEID!");
			if(enterpriseOid != null)
				trap.setEnterprise(enterpriseOid);
			Notification an = trapMapper.mapTrap(trap, rid);

			return an;
		}
	}

	/**
	 * Fetches rows in batches from the SNMP table, appends them to currentAlarms, and converts
	 * each one starting at cursor.
	 */
	protected class TrapIterator extends AbstractAxxIterator
	{
		// data holders
		private SnmpTable currentAlarms;

		// counters
		private int cursor = 0;
		private int rowCount = 0;

		private RID rid;
		private boolean snmpTableEmpty = false;

		// snmp specifics
		private String ipAddress;
		private SnmpTableIterator sti;
		private String alarmTypeOid = null;
		private String tableOidName = null;
		private String enterpriseOid = null;
		private String[] columnOrder = null;
		private String[] trapOids = null;

		/**
		* TrapIterator constructor method.
		* @param	adapter		SnmpAdapter
		* @param	table		SnmpTable
		* @param	alarmTypeOid	String
		* @param	trapTableOid	String
		* @param	alarmEnterprise	String
		* @param	columnOids		String[]
		* @param	trapOids		String[]
		* @param	rid				RID
		*/
		public TrapIterator(BaseTrapHistory owner, SnmpAdapter adapter, SnmpTable table,
			String alarmTypeOid, String trapTableOid, String alarmEnterprise,
			String[] columnOids, String[] trapOids, RID rid)
		{
			// The owner is the enclosing history (subclasses pass it explicitly).
			this(adapter, table, alarmTypeOid, trapTableOid, alarmEnterprise, columnOids, trapOids, rid);
		}

		public TrapIterator(SnmpAdapter adapter, SnmpTable table,
			String alarmTypeOid, String trapTableOid, String alarmEnterprise,
			String[] columnOids, String[] trapOids, RID rid)
		{
			try {
				ConfigManager confmgr = ConfigManager.Default.lookup();
				ConfigTypeManager typemgr = confmgr.getTypeManager("traps");
				trapMapper = (TrapMapper)typemgr.getContainer(getEqId(), true);

				this.rid = rid;
				currentAlarms = table;
				ipAddress = adapter.getIp();

				if(ipAddress == null) {
					cat.error("SNMPAdapter did not contain ip address!");
				}

				this.alarmTypeOid = alarmTypeOid;
				tableOidName = trapTableOid;
				enterpriseOid = alarmEnterprise;
				columnOrder = columnOids;
				this.trapOids = trapOids;
				rowCount = currentAlarms.getRowCount();

				if (cat.isDebugEnabled())
					cat.debug("number of history alarm received:" + rowCount);

				// get table row entries
				sti = adapter.getSnmpTableIterator(tableOidName, columnOrder, rowCount, null);
			}
			catch(Exception ex) {
				cat.error("TrapIterator problem", ex);
				snmpTableEmpty = true;
				close();
			}
		}

		public Object[] next_n(int n) {
			if(hasNext()) {

				// ask for n items
				SnmpTable newEntries = sti.next_n_table(n);
                                // A null batch marks the end of the table.
                                if (newEntries == null) {
                                    	snmpTableEmpty = true;
                                        return null;
                                }

				// check if we got fewer items
				if(newEntries.getRowCount() < n) {
					// A short batch also marks the end. n is cut so only fetched rows are
					// converted; for example, asking for 10 and getting 3 gives n = 3.
					n = newEntries.getRowCount();
					snmpTableEmpty = true;
					if(newEntries.getRowCount() == 0)
						return null;
				}

				// add rows to internal table
				int startRow = currentAlarms.getRowCount();
				currentAlarms.growTo(currentAlarms.getRowCount() + newEntries.getRowCount());
				for(int i = 0; i < newEntries.getRowCount(); i++)
				{
					for (int j=0;j < newEntries.getColumnCount();j++ )
					{
						Object value = newEntries.getValueAt(i, j);
                        if (cat.isDebugEnabled() && j == 7){
                        cat.debug("Setting "+ value.toString() + " at position " + (startRow + i) + " in the table!!!!");
                        }
						currentAlarms.setValueAt(startRow + i, j, value);
					}
				}

				// extract notifications from rows
				Vector v = new Vector(n);
				for(int i = 0; i < n; i++) {
					if (cat.isDebugEnabled())
						cat.debug("Creating alarm from row " + cursor);

					Object tableRow[] = currentAlarms.getRow(cursor).toArray();
					Object	o = null;
					// A bad row (null or non-Integer type) is logged and skipped. The cursor still
					// advances, so one bad row cannot stall the iteration.
					try {
						o = currentAlarms.getValueAt(cursor, alarmTypeOid);
						Integer alarmType = (Integer)o;
						Notification alarm = createAlarm(alarmType.intValue(), tableRow, rid);
						// Rows mapped to null are dropped, so the result can be shorter than n or
						// even empty.
						if(alarm != null)
						{
							v.add(alarm);
						}
					}
					catch (RuntimeException e)
					{
						cat.error("TrapIteraor exception for alarmType:" + o, e);
					}
					cursor++;
				}

				// Closing after the last batch drops the table, and later hasNext calls return
				// false.
				if(!hasNext()) close();

				Object[] retval = new Object[v.size()];
				for(int i = 0; i < v.size(); i++)
					retval[i] = v.get(i);

				return retval;
			}
			return null;
		}

		public boolean hasNext() {
			// Until the end is seen this stays true, so next_n may still return null.
			if(snmpTableEmpty)
				return (currentAlarms != null && cursor < rowCount);
			return true;
		}

		public int size() {
			return -1;
		}

		public void close() {
			currentAlarms = null;
			cursor = 0;
			rowCount = 0;
			if (sti != null)
				sti.close();
		}

		private Notification createAlarm(int alarmType, Object[] alarmValues, RID rid) {
			// skip device status traps
			if(alarmType == SnmpConstants.TRAP_DEVICE_STATUS) return null;

			Trap trap = new Trap(SnmpConstants.ENTERPRISESPECIFIC, alarmType, ipAddress, ipAddress, trapOids, alarmValues, Calendar.getInstance().getTime(), SnmpConstants.DEFAULT_PORT, "UNIQUEID!");
			if(enterpriseOid != null)
				trap.setEnterprise(enterpriseOid);
			Notification an = trapMapper.mapTrap(trap, rid);

			return an;
		}
	}



}
