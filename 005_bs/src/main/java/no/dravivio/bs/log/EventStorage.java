/*
 * Persists EventNotification objects as rows of a relational table named by getName() and rebuilds
 * them from row maps. postConfigure fetches the insert, delete, count and distinct-network-element
 * statements from the plugin configuration, so it must run before insertBinary, deleteBinary, size
 * or getNetworkElements. Each prepared statement is locked on itself while it is bound and
 * executed. insertBinary and createObject mirror each other through the DBF column names, with
 * native values split over two columns. When MaxLog is positive, a table monitor gets its own
 * connection and is released in close.
 */
package no.dravivio.bs.log;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import no.dravivio.common.Logger;
import no.dravivio.common.db.xmldb.rdbms.PluginConfigContainer;
import no.dravivio.common.db.xmldb.rdbms.modules.BinaryResourceImpl;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.db.RdbmsTableMonitor;
import no.dravivio.mgt.notification.EventNotification;

import org.xmldb.api.base.Resource;
import org.xmldb.api.base.XMLDBException;

/**
 * Class Eventstorage, made to store eventNotifications
 *
 */
public class EventStorage extends AbstractEventStorage
{
	/**
	 * Stays null unless MaxLog is above zero, which is why close checks it before cleaning up.
	 */
	private RdbmsTableMonitor monitor = null; 
	/**
	 * Index 0 is empty so that each column name sits at the same index as its JDBC parameter in
	 * insertBinary; for example, DBF[11] "NeSeq" is parameter 11. The label columns at indexes 4
	 * and 13 are written but never read back by createObject.
	 */
	public static final String[] DBF = { "", "Id", "AddTxt", // 2
			"EmsTime", "EmsTimeLabel", "Source_Class", // 5
			"Source_Oid", "Source_Rid", "NE_Class", // 8
			"NE_Oid", "NE_Rid", "NeSeq", // 11
			"NeTime", "NeTimeLabel", "EventId", // 14
			"EventType", "Description", "NativeValues", // 17
			"NativeValuesExt" }; // 18

	private static Logger log = Logger.getLogger();

	private Connection con = null;

	private PreparedStatement insert;

	private PreparedStatement deleteById;

	private PreparedStatement countAll;

	private PreparedStatement queryDistNe;

	/**
	 * Character width of the NativeValues column part; longer values spill into NativeValuesExt.
	 */
	private final static int NESTED_DATA_LENGTH = 254;

	/**
	 * Cap on the total native value length kept, counting the trailing "+" marker.
	 */
	private final static int MAX_NESTED_DATA_LENGTH = 500;

	/**
	 * Asks the database for the network elements referred to by the
	 * stored events
	 * 
	 * @return an MOIDList object
	 * @throws SQLException 
	 */
	protected MOIDList getNetworkElements() throws SQLException
	{
		MOIDList networkElements;
		// Running the shared statement again would close a result set another thread is still
		// reading, so callers are serialized on it.
		synchronized (queryDistNe) {
			ResultSet rs = queryDistNe.executeQuery();
			networkElements = getNetworkElements(rs);
		}
		return networkElements;
	}

	@Override
	public Resource getResource(String id) throws SQLException, IOException,
			XMLDBException
	{
		BinaryResourceImpl br = new BinaryResourceImpl(null, id);
		// Only the "queryDistNe" id gets content, the list of network elements; any other id
		// returns a resource whose content is never set.
		if (id.equals("queryDistNe")) {
			br.setContentAsObject(getNetworkElements());
		}
		return br;
	}

	protected void configure(Properties config)
	{
	}

	public void postConfigure(Properties config)
	{
		try {
			// The connection may already be open from assertSchema, so it is only fetched when
			// missing.
			if (null == con) {
				con = getConnection();
			}
			PluginConfigContainer cc = getConfigContainer();
			insert = cc.getStatement(con, getName(), null, "insert");
			deleteById = cc.getStatement(con, getName(), null, "delete");
			countAll = cc.getStatement(con, getName(), null, "countAll");
			queryDistNe = cc.getStatement(con, getName(), null, "queryDistNe");
			// A non-numeric setting makes parseInt throw, and the catch below turns that into an
			// OperationException, just as it does for a missing statement.
			int maxRows = Integer.parseInt(config.getProperty(
					"MaxRowsInResultset", "10000"));
			setMaxRowsInResultset(maxRows);
			int max = Integer.parseInt(config.getProperty("MaxLog", "0"));
			// With MaxLog at its default of 0, or negative, no monitor starts. The monitor uses a
			// separate connection from createConnection rather than con, and it receives the table
			// name, the limit and the scan interval.
			if (max > 0) {
				long scanInterval = Integer.parseInt(config.getProperty("TableScanInterval", "0"));
				monitor = new RdbmsTableMonitor(createConnection(), getName(), max, scanInterval);
				monitor.init();
			}
		} catch (Exception e) {
			log
					.error("Error in DEFAULT.database.xml. Could not retrieve SQL statements");
			throw new OperationException(e.getMessage());
		}
	}

	@Override
	public void close(boolean waitForCompletion) {
		if (monitor != null) {
			monitor.cleanUp();
		}
		super.close(waitForCompletion);
	}

	public boolean assertSchema() throws SQLException
	{
		boolean res = true;
		Statement stmt = null;
		try {
			if (null == con) {
				con = getConnection();
			}
			stmt = con.createStatement();
			// The id -1 query only probes that the table exists and can be read; any failure,
			// including a missing connection, yields false instead of propagating.
			stmt.executeQuery("SELECT * FROM " + getName() + " WHERE id = -1");
		} catch (Exception e) {
			res = false;
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
		return res;
	}

	protected synchronized boolean insertBinary(String id, Object object,
			boolean overwrite) throws SQLException, IllegalArgumentException
	{
		boolean res = false;
		EventNotification event = (EventNotification) object;
		// Parameters 1 to 18 are bound in DBF order and executed under the statement's own lock,
		// so another thread cannot rebind them between binding and execute.
		synchronized (insert) {
			insert.setLong(1, event.getSequenceNumber());
			insert.setString(2, event.getAdditionalText());
			long emsTime = event.getEmsTimeStamp();
			insert.setLong(3, emsTime);
			insert.setString(4, TIMEFORMAT.format(new Date(emsTime)));
			// The source is cast to MOID, so a notification with any other source type fails here
			// with a ClassCastException.
			MOID source = (MOID) event.getSource();
			insert.setString(5, source.getClassname());
			insert.setString(6, source.getObjectId().getId());
			insert.setString(7, source.getResourceId().getId());
			MOID me = event.getMeMoid();
			// A missing managed element is stored as three empty strings, which createObject reads
			// back as no element.
			insert.setString(8, me == null ? "" : me.getClassname());
			insert.setString(9, me == null ? "" : me.getObjectId().getId());
			insert.setString(10, me == null ? "" : me.getResourceId().getId());
			insert.setLong(11, event.getNeSequenceNumber());
			long neTime = event.getNeTimeStamp();
			insert.setLong(12, neTime);
			insert.setString(13, TIMEFORMAT.format(new Date(neTime)));
			insert.setString(14, event.getEventId());
			insert.setString(15, event.getEventType());
			insert.setString(16, event.getDescription());
			Map natValMap = event.getNativeValues();
			if (natValMap != null) {
				String natVal = (String) natValMap.get("NativeValues");
				// Worked example: a 300-character value puts characters 0 to 253 in NativeValues
				// and 254 to 299 (46 characters) in NativeValuesExt. A 600-character value puts 0
				// to 253 in the first column, then 254 to 498 (245 characters) plus "+", which
				// keeps 500 characters and drops the rest.
				int natValLength = natVal.length();
				// split the value over NativeValues and NativeValuesExt,
				// truncating and marking with "+" when too long
				if (natValLength <= NESTED_DATA_LENGTH) {
					insert.setString(17, natVal);
					insert.setString(18, ""); // set an empty string for
												// column NativeValuesExt
				} else if (natValLength > NESTED_DATA_LENGTH
						&& natValLength <= MAX_NESTED_DATA_LENGTH) {
					insert.setString(17, natVal.substring(0,
							NESTED_DATA_LENGTH));
					insert
							.setString(18, natVal.substring(NESTED_DATA_LENGTH));
				} else if (natValLength > MAX_NESTED_DATA_LENGTH) {
					insert.setString(17, natVal.substring(0,
							NESTED_DATA_LENGTH));
					insert.setString(18, natVal.substring(NESTED_DATA_LENGTH,
							MAX_NESTED_DATA_LENGTH - 1)
							+ "+");
				}
			} else {
				// Absent native values become two empty strings, and createObject then leaves the
				// event's native values unset.
				insert.setString(17, "");
				insert.setString(18, "");
			}
			insert.execute();
		}
		return res;
	}

	protected boolean deleteBinary(String id, Object object)
			throws SQLException, IllegalArgumentException
	{
		// The id is the event sequence number held in the Id column; a non-numeric id throws
		// NumberFormatException before the database is touched.
		long seqNum = Long.parseLong(id);
		synchronized (deleteById) {
			deleteById.setLong(1, seqNum);
			deleteById.executeUpdate();
		}
		return true;
	}

	public Object createObject(Map rs) throws IllegalArgumentException
	{
		MOID source = new MOID(getString(rs, DBF[5]), getString(rs, DBF[6]),
				new RID(getString(rs, DBF[7])));
		EventNotification event = new EventNotification(source,
				getLong(rs, DBF[1]));
		event.setAdditionalText(getString(rs, DBF[2]));
		event.setEmsTimeStamp(getLong(rs, DBF[3]));
		String meClass = getString(rs, DBF[8]);
		if (meClass != null && !meClass.equals(""))
			event.setMeMoid(new MOID(meClass, getString(rs, DBF[9]), new RID(
					getString(rs, DBF[10]))));
		event.setNeSequenceNumber(getLong(rs, DBF[11]));
		event.setNeTimeStamp(getLong(rs, DBF[12]));
		event.setEventId(getString(rs, DBF[14]));
		event.setEventType(getString(rs, DBF[15]));
		event.setDescription(getString(rs, DBF[16]));
		String natValStr = getString(rs, DBF[17]);
		// Rejoins the two columns, so a value truncated on insert keeps its trailing "+". Only the
		// "NativeValues" key is restored.
		if (natValStr != null && !natValStr.equals("")) {
			natValStr = natValStr + getString(rs, DBF[18]);
			Map natValMap = new HashMap();
			natValMap.put("NativeValues", natValStr);
			event.setNativeValues(natValMap);
		}
		return event;
	}

	public String[] getSupportedClasses()
	{
		String[] sc = { EventNotification.class.getName() };
		return sc;
	}

	public int size() throws SQLException
	{
		// Stays -1 if the count query returns no row.
		int size = -1;
		synchronized (countAll) {
			ResultSet rs = countAll.executeQuery();
			if (rs.next())
				size = rs.getInt(1);
			rs.close();
		}
		return size;
	}

}
