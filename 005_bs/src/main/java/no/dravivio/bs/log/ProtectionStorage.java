/*
 * Persists ProtectionSwitchNotification objects in a relational table named by getName() and
 * rebuilds them from row maps. configure opens the connection and postConfigure prepares the
 * insert, delete, count and distinct-network-element statements on it, so configure comes first
 * and both must precede the data methods. Each prepared statement is locked on itself while it is
 * bound and executed. insertBinary and createObject mirror each other through the DBF names and
 * store the switch-to, switch-from and aggregation MOIDs as strings. A table monitor with its own
 * connection runs only when MaxLog is positive and is released in close.
 */
package no.dravivio.bs.log;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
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
import no.dravivio.mgt.notification.ProtectionSwitchNotification;

import org.xmldb.api.base.Resource;
import org.xmldb.api.base.XMLDBException;

/**
 * Class ProtectionStorage, made to store protection switch notifications
 *  
 */
public class ProtectionStorage extends AbstractEventStorage
{


	/**
	 * Stays null unless MaxLog is above zero, which is why close checks it.
	 */
	private RdbmsTableMonitor monitor = null; 

	/**
	 * Index 0 is empty so that column names line up with the JDBC parameter numbers in
	 * insertBinary; for example, DBF[19] "SwitchReason" is parameter 19. The label columns at
	 * indexes 4 and 13 are written only.
	 */
	public static final String[] DBF = { "", "Id", "AddTxt", // 2
			"EmsTime", "EmsTimeLabel", "Source_Class", // 5
			"Source_Oid", "Source_Rid", "NE_Class", // 8
			"NE_Oid", "NE_Rid", "NeSeq", // 11
			"NeTime", "NeTimeLabel", "SwitchId", // 14
			"SwitchType", "Description", "SwitchTo",  // 17
			"SwitchFrom",  "SwitchReason",  "DefAggr"  }; // 20

	private static Logger log = Logger.getLogger();

	private Connection con = null;

	private PreparedStatement insert;

	private PreparedStatement deleteById;

	private PreparedStatement countAll;

	private PreparedStatement queryDistNe;

	/**
	 * Asks the database for the network elements referred to by the
	 * stored notifications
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
		// Only this id gets content. It matches the id that ProtectionLog.getStoredNetworkElements
		// passes, which casts the content to MOIDList.
		if (id.equals("queryDistNe")) {
			br.setContentAsObject(getNetworkElements());
		}
		return br;
	}

	protected void configure(Properties config)
	{
		// postConfigure prepares its statements on this connection without checking it, while
		// assertSchema opens one only if it is still missing.
		con = getConnection();
	}

	public void postConfigure(Properties config)
	{
		try {
			PluginConfigContainer cc = getConfigContainer();
			insert = cc.getStatement(con, getName(), null, "insert");
			deleteById = cc.getStatement(con, getName(), null, "delete");
			countAll = cc.getStatement(con, getName(), null, "countAll");
			queryDistNe = cc.getStatement(con, getName(), null, "queryDistNe");
			// A non-numeric setting makes parseInt throw, and the catch below turns that into an
			// OperationException, as it does for a missing statement.
			int maxRows = Integer.parseInt(config.getProperty(
					"MaxRowsInResultset", "10000"));
			setMaxRowsInResultset(maxRows);
			int max = Integer.parseInt(config.getProperty("MaxLog", "0"));
			// With MaxLog at 0 or below, no monitor starts. Otherwise the monitor gets its own
			// connection from createConnection, plus the table name, the limit and the scan
			// interval.
			if (max > 0) {
				long scanInterval = Integer.parseInt(config.getProperty("TableScanInterval", "0"));
				monitor = new RdbmsTableMonitor(createConnection(), getName(), max, scanInterval);
				monitor.init();
			}
		} catch (Exception e) {
			log.error("Error in DEFAULT.database.xml. Could not retrieve SQL statements");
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
			// The id -1 query only probes that the table exists and can be read; any failure
			// yields false.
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
		ProtectionSwitchNotification notif = (ProtectionSwitchNotification) object;
		// Parameters 1 to 20 are bound and executed under the statement's lock, so concurrent
		// inserts cannot mix their values.
		synchronized (insert) {
			insert.setLong(1, notif.getSequenceNumber());
			insert.setString(2, notif.getAdditionalText());
			long emsTime = notif.getEmsTimeStamp();
			insert.setLong(3, emsTime);
			insert.setString(4, TIMEFORMAT.format(new Date(emsTime)));
			MOID source = (MOID) notif.getSource();
			insert.setString(5, source.getClassname());
			insert.setString(6, source.getObjectId().getId());
			insert.setString(7, source.getResourceId().getId());
			MOID me = notif.getMeMoid();
			// A missing managed element becomes three empty strings, which createObject reads back
			// as no element.
			insert.setString(8, me == null ? "" : me.getClassname());
			insert.setString(9, me == null ? "" : me.getObjectId().getId());
			insert.setString(10, me == null ? "" : me.getResourceId().getId());
			insert.setLong(11, notif.getNeSequenceNumber());
			long neTime = notif.getNeTimeStamp();
			insert.setLong(12, neTime);
			insert.setString(13, TIMEFORMAT.format(new Date(neTime)));
			insert.setString(14,notif.getSwitchId());
			insert.setString(15,notif.getSwitchType());
			insert.setString(16,notif.getDesciption());
			// MOIDs are stored through toString and parsed back with MOID.createMOID; a null MOID
			// is stored as "" and later skipped.
			MOID toMo = notif.getSwitchToMO();
			insert.setString(17,toMo == null ? "" : toMo.toString());
			MOID fromMo = notif.getSwitchFromMO();
			insert.setString(18,fromMo == null ? "" : fromMo.toString());
			String reason= notif.getSwitchReason();
			// A null reason is stored as "", and createObject sets that "" back rather than null.
			insert.setString(19,reason == null ? "" : reason);
			MOID defAggrMo = notif.getDefinedAggregation();
			insert.setString(20, defAggrMo == null ? "" : defAggrMo.toString());
			insert.execute();
		}
		return res;
	}

	protected boolean deleteBinary(String id, Object object)
			throws SQLException, IllegalArgumentException
	{
		// The id is the sequence number held in the Id column; a non-numeric id throws before the
		// database is touched.
		long seqNum = Long.parseLong(id);
		synchronized (deleteById) {
			deleteById.setLong(1, seqNum);
			deleteById.executeUpdate();
		}
		return true;
	}

	public Object createObject(Map rs) throws IllegalArgumentException
	{
		MOID source = new MOID(getString(rs, DBF[5]), getString(rs, DBF[6]), new RID(
								getString(rs, DBF[7])));
		ProtectionSwitchNotification notif 
		= new ProtectionSwitchNotification(source,getLong(rs, DBF[1]));
			notif.setAdditionalText(getString(rs, DBF[2]));
			notif.setEmsTimeStamp(getLong(rs, DBF[3]));
			String meClass = getString(rs, DBF[8]);
			if (meClass != null && !meClass.equals(""))
				notif.setMeMoid(new MOID(meClass, getString(rs, DBF[9]),
										new RID(getString(rs, DBF[10]))));
			notif.setNeSequenceNumber(getLong(rs, DBF[11]));
			notif.setNeTimeStamp(getLong(rs, DBF[12]));
			notif.setSwitchId(getString(rs, DBF[14]));
			notif.setSwitchType(getString(rs, DBF[15]));
			notif.setDescription(getString(rs, DBF[16]));			
			String moToStr=getString(rs, DBF[17]);
			// An empty column means the MOID was absent on insert, so the setter is skipped and
			// the field keeps its default.
			if (moToStr != null && !moToStr.equals(""))
				notif.setSwitchToMO(MOID.createMOID(moToStr));
			String moFromStr=getString(rs, DBF[18]);
			if (moFromStr != null && !moFromStr.equals(""))
				notif.setSwitchFromMO(MOID.createMOID(moFromStr));
			notif.setSwitchReason(getString(rs, DBF[19]));
			String defAggrMoStr=getString(rs, DBF[20]);
			if (defAggrMoStr != null && !defAggrMoStr.equals(""))
				notif.setDefinedAggregation(MOID.createMOID(defAggrMoStr));
		return notif;
	}

	public String[] getSupportedClasses()
	{
		String[] sc = { ProtectionSwitchNotification.class.getName() };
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
