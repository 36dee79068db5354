/*
 * Stores PMRecordNotification samples as rows of the pm_sample table and reads them back joined
 * with the pm_source table. postConfigure prepares the insert statement and an optional table-size
 * monitor. assertSchema checks which tables exist or need altering and records the answer in
 * flags, which getCreateStatements then uses to choose the DDL; until assertSchema runs, both
 * create flags are true. insertBinary is the write path and writes one row per notification.
 * doQuery builds the joined SELECT, and createObject turns each row map back into a notification.
 */
package no.dravivio.bs.pm.monitor;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.db.xmldb.local.modules.BinaryResourceImpl;
import no.dravivio.common.db.xmldb.rdbms.PluginConfigContainer;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.db.RdbmsTableMonitor;
import no.dravivio.mgt.notification.PMRecordNotification;

import org.xmldb.api.base.Resource;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;

public class PMSampleDBPlugin extends PMDBPlugin {
	/**
	 * Key under which this plugin is registered; PMSampleRepository uses it both to look the
	 * plugin up and to route writes and queries to it.
	 */
	public static final String STORAGE_ID = "pm_sample";

	private static final String PM_SAMPLE_TBL = "pm_sample";
	/**
	 * These three flags are written by assertSchema and read by getCreateStatements; the create
	 * flags start true, so without a schema check every create statement is produced.
	 */
	private boolean createSampleTbl = true;
	private boolean alterSampleTbl = false;
	private boolean createSourceTbl = true;
	/**
	 * Built only when MaxLog is above 0, and cleaned up in close.
	 */
	private RdbmsTableMonitor sampleTblMonitor = null;

	/**
	 * Prepared in postConfigure on its own connection; insertSample also synchronizes on it, so it
	 * must be non-null before any insert.
	 */
	private PreparedStatement insertSample = null;

	public String getTableName() {
		return null;
	}

	/**
	 * createObject reads row values by these names through getValue, which also tries the
	 * upper-case form of each name.
	 */
	public static final String[] DBF = { "", "Id", "Type", "EmsTime", "Value", "SampleInterval", "SampleTimeDate", "Source_Class", "Source_Oid", "Source_Rid", "Slot", "Port", "NE_Class" };

	/**
	 * Parameter order here must match the configured "insertSample" SQL: 1 sequence number, 2
	 * source key, 3 type, 4 time in milliseconds, 5 the same time as a Timestamp, 6 value, 7
	 * interval.
	 */
	private void insertSample(PMRecordNotification rec) throws SQLException {
		synchronized (insertSample) {
			try {
				long recId = rec.getSequenceNumber();
				MOID ne = rec.getMeMoid();
				MOID source = (MOID) rec.getSource();
				long sampleTime = rec.getSampleTime();
				int sampleType = rec.getSampleType();
				int sampleInterval = rec.getSampleInterval();
				float sampleValue = rec.getSampleValue();
				int slot = rec.getSlot();
				int port = rec.getPort();
				long sourceKey = getSourceKey(ne, source, slot, port);
				insertSample.setLong(1, recId);
				insertSample.setLong(2, sourceKey);
				insertSample.setInt(3, sampleType);
				insertSample.setLong(4, sampleTime);
				// The one sample time is bound twice, e.g. 1000 ms becomes both the number 1000
				// and a Timestamp one second after the epoch.
				insertSample.setTimestamp(5, new Timestamp(sampleTime));
				insertSample.setFloat(6, sampleValue);
				insertSample.setInt(7, sampleInterval);
				insertSample.executeUpdate();
			} catch (SQLException ex) {
				StringBuffer sb = getMessage(ex);
				sb.append("Could not insert PM sample data.");
				log.error(sb.toString(), ex);
				throw ex;
			}
		}
	}

	/**
	 * id and overwrite are not used; object must be a PMRecordNotification or the cast throws
	 * ClassCastException, and true is returned whenever the insert does not throw.
	 */
	protected synchronized boolean insertBinary(String id, Object object, boolean overwrite) throws SQLException, IllegalArgumentException {
		PMRecordNotification rec = (PMRecordNotification) object;
		insertSample(rec);
		return true;
	}

	public synchronized void postConfigure(Properties config) {
		super.postConfigure(config);
		String vendor = getVendor();
		ConfigManager cm = ConfigManager.Default.lookup();
		// Statement text comes from the "database"/"DEFAULT" config container, selected by plugin
		// name, vendor and key.
		PluginConfigContainer cc = (PluginConfigContainer) cm.getContainer("database", "DEFAULT", true);
		try {
			this.insertSample = cc.getStatement(createConnection(), getName(), vendor, "insertSample");
			// A non-numeric property value throws NumberFormatException, which is not caught here;
			// only SQLException is.
			int maxRows = Integer.parseInt(config.getProperty("MaxRowsInResultset", "10000"));
			setMaxRowsInResultset(maxRows);
			int max = Integer.parseInt(config.getProperty("MaxLog", "0"));
			// With the default MaxLog of 0, or any value below 1, no table monitor is created.
			if (max > 0) {
				long scanInterval = Integer.parseInt(config.getProperty("TableScanInterval", "0"));
				sampleTblMonitor = new RdbmsTableMonitor(createConnection(), PMSampleDBPlugin.PM_SAMPLE_TBL, max, scanInterval);
				sampleTblMonitor.init();
			}
		} catch (SQLException e) {
			// Only logged; if the statement could not be prepared, insertSample stays null.
			log.error("Could not set up PM sample plugin", e);
		}
	}

	/**
	 * Stops the monitor first, then closes the connection behind the insert statement, ignoring
	 * errors, and only then lets the superclass close.
	 */
	public void close(boolean waitForCompletion) {
		if (sampleTblMonitor != null) {
			sampleTblMonitor.cleanUp();
		}
		try {
			if (insertSample != null) {
				insertSample.getConnection().close();
			}
		} catch (SQLException e) {
			// ignore
		}
		super.close(waitForCompletion);
	}

	public synchronized boolean assertSchema() throws SQLException {
		// First test whether source table exists
		createSourceTbl = !(super.assertSchema());
		Statement stmt = null;
		// Then if the sample table exists
		try {
			stmt = getConnection().createStatement();
			// Existence probe: success means the table exists; any SQLException is taken as
			// absence and leaves createSampleTbl true.
			stmt.execute("SELECT COUNT(*) FROM " + PMSampleDBPlugin.PM_SAMPLE_TBL);
			createSampleTbl = false;
		} catch (SQLException e) {
			// Table does not exist
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}

		/*
		 * The expected structure of the Value column in the pm_sample table is:
		 * 
		 * Value FLOAT(8,3)
		 * 
		 * We now need to check if the schema that exist is the new or the
		 * earlier one. If the earlier one is found we will try to alter the
		 * table to the new one.
		 */
		if (getVendor().equals("mysql") && !createSampleTbl) {
			try {
				stmt = getConnection().createStatement();
				// Only this query's ResultSetMetaData is used; its rows are never read.
				ResultSet rs = stmt.executeQuery("SELECT Value FROM " + PMSampleDBPlugin.PM_SAMPLE_TBL + " where Id=-1");
				ResultSetMetaData rsmd = rs.getMetaData();
				int scale = rsmd.getScale(1);
				// Scale 7 marks the table for altering; any other scale, or any SQL error, leaves
				// alterSampleTbl false.
				if (scale == 7) {
					// We need to alter the table!
					alterSampleTbl = true;
					log.info("Incorrect datatype precision detected in table " + PMSampleDBPlugin.PM_SAMPLE_TBL
							+ ". Value(8,7) will be automatically changed to Value FLOAT(8,3). This is related to defect AXXDT00003615.");
				}
			} catch (SQLException e) {
			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}
		}

		// True only when nothing must be created or altered, e.g. both tables present and scale 3
		// gives true.
		return !createSourceTbl && !createSampleTbl && !alterSampleTbl;
	}

	/**
	 * Statements are collected in the order source DDL, sample create, sample alter; with every
	 * flag false the result is an empty array.
	 */
	protected synchronized String[] getCreateStatements() {
		List stmtList = new ArrayList();
		ConfigManager cm = ConfigManager.Default.lookup();
		String vendor = getVendor();
		PluginConfigContainer cc = (PluginConfigContainer) cm.getContainer("database", "DEFAULT", true);
		// Get DDL statements
		if (createSourceTbl) {
			String[] stmts = super.getCreateStatements();
			for (int i = 0; i < stmts.length; i++) {
				stmtList.add(stmts[i]);
			}
		}
		// Get SQL statements
		if (createSampleTbl) {
			String[] stmts = cc.getStatements(getName(), vendor, "create");
			for (int i = 0; i < stmts.length; i++) {
				stmtList.add(stmts[i]);
			}
		}
		if (alterSampleTbl) {
			String[] stmts = cc.getStatements(getName(), vendor, "alter");
			for (int i = 0; i < stmts.length; i++) {
				stmtList.add(stmts[i]);
			}
		}
		return (String[]) stmtList.toArray(new String[stmtList.size()]);
	}

	/**
	 * Deletion does nothing and still reports success.
	 */
	protected boolean deleteBinary(String id, Object data) throws SQLException, IllegalArgumentException {
		return true;
	}

	/**
	 * XML resources are not stored by this plugin, so XML delete and insert both report false.
	 */
	protected boolean deleteXml(XMLResource resource) throws SQLException, IllegalArgumentException {
		return false;
	}

	protected boolean insertXml(XMLResource resource, boolean overwrite) throws SQLException {
		return false;
	}

	public String[] getSupportedClasses() {
		String[] sc = { PMRecordNotification.class.getName() };
		return sc;
	}

	public String getVersionString() {
		return "1.0";
	}

	public int getResourceCount() throws SQLException {
		return 0;
	}

	public String[] getResourceList() throws SQLException {
		return null;
	}

	public String createUniqueId() throws SQLException {
		return null;
	}

	/**
	 * Wraps any id in a BinaryResourceImpl without checking that such a row exists.
	 */
	public org.xmldb.api.base.Resource getResource(String id) throws SQLException, IOException, XMLDBException {
		return new BinaryResourceImpl(getCollection(), id);
	}

	/**
	 * With an empty filter every joined row is returned, up to the row limit; otherwise
	 * PMQueryTransformer turns the filter into a condition that is ANDed onto the join.
	 */
	protected synchronized ResultSet doQuery(String sql) throws SQLException, IllegalArgumentException {
		// Must use a join here to map pm source IDs to values from pm_source
		StringBuffer query = new StringBuffer();
		query.append("SELECT ");
		query.append("d.Id");
		query.append(",d.Type");
		query.append(",d.EmsTime");
		query.append(",d.Value");
		query.append(",d.SampleInterval");
		query.append(",s.Source_Class");
		query.append(",s.Source_Oid");
		query.append(",s.Source_Rid");
		query.append(",s.Slot");
		query.append(",s.Port");
		query.append(",s.NE_Class");
		query.append(" FROM ");
		query.append(PM_SAMPLE_TBL);
		query.append(" d,");
		query.append("pm_source");
		query.append(" s");
		query.append(" WHERE ");
		query.append("d.source = s.id");

		ResultSet rs = null;
		Statement stmt = getConnection().createStatement();
		// The limit comes from MaxRowsInResultset, which defaults to 10000 in postConfigure.
		stmt.setMaxRows(getMaxRowsInResultset());
		if (sql.equals("")) {
			rs = stmt.executeQuery(query.toString());
		} else {
			PMQueryTransformer trans = new PMQueryTransformer(sql);
			String normCondition = trans.toString();
			query.append(" AND ");
			query.append(normCondition);
			if (log.isDebugEnabled()) {
				log.debug("PM RDBMS query:" + query.toString());
			}
			rs = stmt.executeQuery(query.toString());
		}
		return rs;
	}

	/**
	 * Any failure while reading the map, such as a missing key giving null or a value of the wrong
	 * type, is logged and turned into IllegalArgumentException.
	 */
	public Object createObject(Map rs) throws IllegalArgumentException {
		PMRecordNotification r = null;
		try {
			long id = ((Number) getValue(rs, DBF[1])).longValue();
			String srcClass = (String) getValue(rs, DBF[7]);
			String srcOid = (String) getValue(rs, DBF[8]);
			String rid = (String) getValue(rs, DBF[9]);
			MOID source = new MOID(srcClass, srcOid, new RID(rid));
			Integer type = new Integer(getInt(rs, DBF[2]));
			r = new PMRecordNotification(type, source, id);
			r.setSampleTime(((Number) getValue(rs, DBF[3])).longValue());
			int slot = ((Number) getValue(rs, DBF[10])).intValue();
			r.setSlot(slot);
			int port = ((Number) getValue(rs, DBF[11])).intValue();
			r.setPort(port);
			float value = ((Number) getValue(rs, DBF[4])).floatValue();
			r.setSampleValue(value);
			String neClass = (String) getValue(rs, DBF[12]);
			// The NE MOID takes its class from NE_Class, a fixed oid of "eqroot" and the same RID
			// as the source.
			r.setMeMoid(new MOID(neClass, "eqroot", new RID(rid)));
			int interval = ((Number) getValue(rs, DBF[5])).intValue();
			r.setSampleInterval(interval);
			return r;
		} catch (Exception e) {
			log.error("Could create PM sample record", e);
			throw new IllegalArgumentException("Could create PM sample record");
		}
	}

	/*
	 * Looks up the key as given and falls back to the upper case key, since
	 * some databases return column names in upper case.
	 */
	private Object getValue(Map rs, String key) {
		Object val = rs.get(key);
		val = (val == null) ? rs.get(key.toUpperCase()) : val;
		return val;
	}
}
