/*
 * Stores G826 performance records from PMDataCollectorResult objects in two interval tables, pm_q
 * for 15-minute and pm_d for 24-hour data, and reads them back as G826RecordNotification objects.
 * insertBinary picks the interval from the result's INTERVAL attribute and passes a prepared
 * statement to insertPMData. insertPMData builds the rows first, then writes them in one
 * transaction on the shared insertCon, skipping an end time already committed for the same
 * resource. postConfigure must run before any insert because it creates insertCon and both
 * statements; assertSchema sets the flags that getCreateStatements reads. doQuery chooses the
 * table from a dataset condition and joins it with pm_source, and createObject turns each row map
 * back into a notification.
 */
package no.dravivio.bs.pm.monitor;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import no.dravivio.bs.pm.PMTask;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.db.xmldb.local.modules.BinaryResourceImpl;
import no.dravivio.common.db.xmldb.rdbms.PluginConfigContainer;
import no.dravivio.im.common.DCBKLM;
import no.dravivio.im.common.pm.PMDataCollectorResult;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.db.RdbmsTableMonitor;
import no.dravivio.mgt.notification.G826RecordNotification;
import no.dravivio.mgt.notification.SequenceNumberGenerator;

import org.xmldb.api.base.Resource;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;

public class G826DBPlugin extends PMDBPlugin {

    /**
     * Compared with the collector's INTERVAL attribute; containsSample and setLastSample treat
     * every value other than QUARTER as the day interval.
     */
    public static final String QUARTER = "15MIN";

    public static final String DAY = "24HOUR";

    public static final String STORAGE_ID = "G826";

    /**
     * doQuery looks for these exact strings, leading space included, to choose the table and then
     * removes them from the condition.
     */
    public static final String QUARTER_CONDITION = " AND dataset='15min'";

    public static final String DAY_CONDITION = " AND dataset='24hour'";

    private static final String PM_Q_TBL = "pm_q";

    private static final String PM_D_TBL = "pm_d";

    private static final String NA = "NA";

    public String getTableName() {
        return null;
    }

    // ==================================
    // Write Operations

    private boolean createSourceTbl = true;

    /**
     * These flags start true and are cleared by assertSchema when a count query on the table
     * succeeds; getCreateStatements reads them to decide which DDL to return.
     */
    private boolean createQuarterTbl = true;

    private boolean createDayTbl = true;

    /**
     * Supplies the recId of each row; a number is taken for every record built, even when the
     * batch is then skipped as a duplicate.
     */
    private SequenceNumberGenerator numGen = SequenceNumberGenerator.getInstance();

    // Register last sample pr interval and bs id
    private Map lastSample15MinMap;

    /**
     * Both maps go from the NE resource id (RID) to the Date of the last committed sample for that
     * interval; they are held only in memory.
     */
    private Map lastSample24HourMap;

    // Disk space/records protection
    private RdbmsTableMonitor quarterTblMonitor;

    /**
     * Stays null unless MaxLog24hour is above zero, which is why close checks for null.
     */
    private RdbmsTableMonitor dayTblMonitor = null;

    // Insert statements
    private PreparedStatement insertQuarter;

    /**
     * Both insert statements are prepared on insertCon, so every insert synchronizes on that
     * connection and shares its auto-commit state.
     */
    private PreparedStatement insertDay;

    // PM attribute names
    private static String[] atts = { "FE_VAL", "FE_BBE", "FE_ES", "FE_SES", "FE_UAS", "NE_VAL", "NE_BBE", "NE_ES",
            "NE_SES", "NE_UAS" };

    /**
     * Index 0 is an empty placeholder. doQuery selects indexes 1-12 and 14 from the data table and
     * 15-20 from pm_source, skipping 13, and createObject reads them back under the same names.
     */
    public static final String[] DBF = { "", "Id", "EndTime", "StatusFarEnd", "BBEFarEnd", "ESFarEnd", "SESFarEnd",
            "UASFarEnd", "StatusNearEnd", "BBENearEnd", "ESNearEnd", "SESNearEnd", "UASNearEnd", "EndTimeDate",
            "Cbklm", "Source_Class", "Source_Oid", "Source_Rid", "Slot", "Port", "NE_Class" };

    private Connection insertCon;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds.
     */
    public static final int INTERVAL_24_HOUR = 24 * 60 * 60 * 1000;

    public G826DBPlugin() {
        super();
        lastSample15MinMap = new HashMap();
        lastSample24HourMap = new HashMap();
    }

    /**
     * Returns true only when the stored date for rid equals endTime to the millisecond. For
     * example, a second quarter sample for the same NE at 10:15:00.000 matches, but 10:15:00.001
     * does not.
     */
    private boolean containsSample(String interval, Date endTime, RID rid) {
        boolean res = false;
        Date last;
        if (interval.equals(G826DBPlugin.QUARTER)) {
            last = (Date) lastSample15MinMap.get(rid);
            if (last != null) {
                res = last.equals(endTime);
            }
        } else {
            last = (Date) lastSample24HourMap.get(rid);
            if (last != null) {
                res = last.equals(endTime);
            }
        }

        return res;
    }

    /**
     * Replaces any earlier date for rid; insertPMData calls it only after a successful commit.
     */
    private void setLastSample(String interval, Date endTime, RID rid) {
        if (interval.equals(G826DBPlugin.QUARTER)) {
            lastSample15MinMap.put(rid, endTime);
        } else {
            lastSample24HourMap.put(rid, endTime);
        }
    }

    /**
     * One buffered table row; all fields are filled before the database lock is taken, so the lock
     * is held only for the parameter binding.
     */
    private static class G826Record {

        public long recId;

        public long sourceKey;

        public long endTime;

        public String feStatVal;

        public int feBbe;

        public int feEs;

        public int feSes;

        public int feUas;

        public String neStatVal;

        public int neBbe;

        public int neEs;

        public int neSes;

        public int neUas;

        public Timestamp endTimeStamp;

        public String dcbklm;

        public short slot;

        public short port;

    }

    /**
     * Inserts PM data in a synchronized transaction.
     * 
     * @param interval
     * @param pStmt
     * @param pmData
     * @throws SQLException
     */
    private void insertPMData(String interval, PreparedStatement pStmt, PMDataCollectorResult pmData)
            throws SQLException {
        MOID ne = pmData.getNeMoid();
        Date endTime = getEndTime(interval, pmData);
        long s = System.currentTimeMillis();
        // Built outside the lock, so sequence numbers and source-key lookups do not block other
        // inserts; this time is reported as diffTrans.
        G826Record[] records = getG826Records(interval, endTime, pmData);
        long diffTrans = System.currentTimeMillis() - s;
        // The lock makes the duplicate check, the transaction and setLastSample one step with
        // respect to other inserts through this plugin.
        synchronized (insertCon) {
            long start = System.currentTimeMillis();
            try {
                if (!containsSample(interval, endTime, ne.getResourceId())) {
                    // With auto-commit off, all records of one NE and end time are committed or
                    // rolled back together.
                    insertCon.setAutoCommit(false);
                    for (int i = 0; i < records.length; i++) {
                        G826Record rec = records[i];
                        // The parameter positions 1-15 must match the column order of the
                        // configured insertQuarter and insertDay statements.
                        pStmt.setLong(1, rec.recId);
                        pStmt.setLong(2, rec.sourceKey);
                        pStmt.setLong(3, rec.endTime);
                        pStmt.setString(4, rec.feStatVal);
                        pStmt.setInt(5, rec.feBbe);
                        pStmt.setInt(6, rec.feEs);
                        pStmt.setInt(7, rec.feSes);
                        pStmt.setInt(8, rec.feUas);
                        pStmt.setString(9, rec.neStatVal);
                        pStmt.setInt(10, rec.neBbe);
                        pStmt.setInt(11, rec.neEs);
                        pStmt.setInt(12, rec.neSes);
                        pStmt.setInt(13, rec.neUas);
                        pStmt.setTimestamp(14, rec.endTimeStamp);
                        pStmt.setString(15, rec.dcbklm);
                        pStmt.executeUpdate();
                    }

                    insertCon.commit();
                    // Recorded after the commit, so a failed batch leaves no mark and the same end
                    // time can be inserted again.
                    setLastSample(interval, endTime, ne.getResourceId());
                } else {
                    log.warn("PM data from " + ne.toString() + " with endtime " + PMTask.TIMEFORMAT.format(endTime)
                            + " already received");
                }
            } catch (SQLException ex) {
                // An SQLException is rethrown unchanged; any other Throwable is wrapped in a new
                // SQLException. In both cases the caller sees the failure after the rollback and
                // the dump.
                StringBuffer sb = getMessage(ex);
                sb.append("Could not insert G826 data. Executes rollback.");
                log.error(sb.toString(), ex);
                insertCon.rollback();
                // Writes the rolled-back rows to the info log so the lost data can still be seen.
                dumpToLog(ne, interval, endTime, records);
                throw ex; // Throw out to avoid processing of corrupt elements
            } catch (Throwable ex) {
                log.error("Could not insert G826 data. Executes rollback.", ex);
                insertCon.rollback();
                dumpToLog(ne, interval, endTime, records);
                throw new SQLException("Could not insert G826 data. Reason:" + ex.getMessage());
            } finally {
                // Runs on success, duplicate and failure alike, so the shared connection goes back
                // to auto-commit before the lock is released.
                insertCon.setAutoCommit(true);
            }
            // Measures only the time spent inside the lock, not the record building.
            long diff = System.currentTimeMillis() - start;
            if (log.isDebugEnabled()) {
                log.debug("Batch insert time for " + ne.getResourceId() + " : " + records.length + " records in "
                        + diff + " ms." + getThroughPutString(records.length, diff)+".Resultset prosessing and foreign key fetch "+diffTrans+" ms");
            }
        }
    }

    /**
     * For example, 500 records in 250 ms give 500 / 0.25 = 2000.0 records/second; a zero count or
     * zero time yields 0.0 instead of dividing by zero.
     */
    private String getThroughPutString(int records, long diffInMs) {
          double recPrSec = 0;
          if (records > 0 && diffInMs > 0) {
              recPrSec = records /(diffInMs / 1000.0D);
          }
        return " "+recPrSec+" records/second";
    }

    /**
     * Uses the collector's end time when it has one; otherwise it uses the current NMS time,
     * trimmed by trimEndTime.
     */
    private Date getEndTime(String interval, PMDataCollectorResult pmData) {
        Date endTime = pmData.getEndTime();
        if (endTime == null) {
            if (log.isDebugEnabled()) {
                MOID ne = pmData.getNeMoid();
                log.debug("No NE endtime returned for resource " + ne.toString() + ". Using NMS time");
            }
            endTime = new Date();
            endTime = trimEndTime(interval, endTime);
        }
        return endTime;
    }

    /**
     * Filled with empty objects so getG826Records can write into recs[i] directly.
     */
    private G826Record[] createRecordArray(int size) {
        G826Record[] recs = new G826Record[size];
        for (int i = 0; i < recs.length; i++) {
            recs[i] = new G826Record();
        }
        return recs;
    }

    
    /**
     * The array is sized by pmData.size() and filled in the order of the result map, one record
     * per (MOID, AttributeList) entry; each entry gets its own sequence number and source key, and
     * every record shares the same end time.
     */
    private G826Record[] getG826Records(String interval, Date endTime, PMDataCollectorResult pmData) throws SQLException {
        MOID ne = pmData.getNeMoid();
        String curNELabel = getLabel(ne);
        G826Record[] recs = createRecordArray(pmData.size());
        int i = 0;
        Iterator iter = pmData.getResult().entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            MOID moid = (MOID) entry.getKey();
            AttributeList attList = (AttributeList) entry.getValue();
            G826Record rec = recs[i];

            rec.recId = numGen.getSequnceNumber();
            rec.endTime = endTime.getTime();
            rec.endTimeStamp = new Timestamp(rec.endTime);
            rec.slot = getShortValue(pmData.getSlot(moid));
            rec.port = getShortValue(pmData.getPort(moid));
            // The inherited getSourceKey resolves the pm_source row for this NE label, MOID, slot
            // and port.
            rec.sourceKey = getSourceKey(ne, curNELabel, moid, rec.slot, rec.port);

            String dcbklm = pmData.getCBKLM(moid);
            // A null or "0" CBKLM is stored as "NA", which createObject later turns back into a
            // default DCBKLM.
            rec.dcbklm = (dcbklm == null || dcbklm.equals("0")) ? NA : dcbklm;

            Attribute feStatAtt = attList.getAttribute(atts[0]);
            // Stored as "V" only when the attribute's int value is 1; a missing attribute or any
            // other value gives "I".
            rec.feStatVal = "I";
            if (feStatAtt != null) {
                rec.feStatVal = (feStatAtt.getIntValue() == 1) ? "V" : "I";
            }
            Attribute feBbeAtt = attList.getAttribute(atts[1]);
            // A missing far-end counter is stored as 0.
            rec.feBbe = (feBbeAtt == null) ? 0 : ((Number) feBbeAtt.getValue()).intValue();

            Attribute feEsAtt = attList.getAttribute(atts[2]);
            rec.feEs = (feEsAtt == null) ? 0 : ((Number) feEsAtt.getValue()).intValue();

            Attribute feSesAtt = attList.getAttribute(atts[3]);
            rec.feSes = (feSesAtt == null) ? 0 : ((Number) feSesAtt.getValue()).intValue();

            Attribute feUasAtt = attList.getAttribute(atts[4]);
            rec.feUas = (feUasAtt == null) ? 0 : ((Number) feUasAtt.getValue()).intValue();

            Attribute neStatAtt = attList.getAttribute(atts[5]);
            rec.neStatVal = "I";
            if (neStatAtt != null) {
                rec.neStatVal = (neStatAtt.getIntValue() == 1) ? "V" : "I";
            }
            // Unlike the far-end counters, these four near-end values are read without a null
            // check, so each must be present in attList.
            rec.neBbe = ((Number) attList.getAttribute(atts[6]).getValue()).intValue();
            rec.neEs = ((Number) attList.getAttribute(atts[7]).getValue()).intValue();
            rec.neSes = ((Number) attList.getAttribute(atts[8]).getValue()).intValue();
            rec.neUas = ((Number) attList.getAttribute(atts[9]).getValue()).intValue();
            
            i++;
        }
        return recs;
    }


    /**
     * Logs one info line per record; recId is not included.
     */
    private void dumpToLog(MOID ne, String interval, Date endTime, G826Record[] recs) {
        for (int i = 0; i < recs.length; i++) {
            G826Record rec = recs[i];

            StringBuffer sb = new StringBuffer();
            sb.append("G826 " + interval + " errordump:");
            sb.append("sourceKey=" + rec.sourceKey);
            sb.append(",endTime=" + rec.endTime);
            sb.append(",feStat=" + rec.feStatVal);
            sb.append(",feStat=" + rec.feStatVal);
            sb.append(",feBbe=" + rec.feBbe);
            sb.append(",feEs=" + rec.feEs);
            sb.append(",feSes=" + rec.feSes);
            sb.append(",feUas=" + rec.feUas);
            sb.append(",neStat=" + rec.neStatVal);
            sb.append(",neBbe=" + rec.neBbe);
            sb.append(",neEs=" + rec.neEs);
            sb.append(",neSes=" + rec.neSes);
            sb.append(",neUas=" + rec.neUas);
            sb.append(",slot=" + rec.slot);
            sb.append(",port=" + rec.port);
            sb.append(",dcbklm=" + rec.dcbklm);
            log.info(sb.toString());
        }
    }

    /**
     * Seconds and milliseconds are always zeroed, and minutes too for DAY; the hour is kept. For
     * example, 14:37:52.123 becomes 14:37:00.000 for a quarter and 14:00:00.000 for a day.
     */
    private Date trimEndTime(String interval, Date endTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(endTime);
        if (interval.equals(G826DBPlugin.DAY)) {
            calendar.set(Calendar.MINUTE, 0);
        }
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * The INTERVAL attribute must be non-null because equals is called on it. An unknown interval
     * is only logged, and true is returned either way; id and overwrite are not used.
     */
    protected boolean insertBinary(String id, Object object, boolean overwrite) throws SQLException,
            IllegalArgumentException {
        PMDataCollectorResult pmData = (PMDataCollectorResult) object;
        String interval = (String) pmData.getInfoAttribute("INTERVAL");
        if (interval.equals(G826DBPlugin.QUARTER)) {
            insertPMData(interval, insertQuarter, pmData);
        } else if (interval.equals(G826DBPlugin.DAY)) {
            insertPMData(interval, insertDay, pmData);
        } else {
            log.warn("Interval:" + interval + " is not recognized");
        }
        return true;
    }

    /**
     * Returns -1 for null or unparsable text. For example, "7" gives 7, while "abc" and "40000"
     * (out of short range) give -1.
     */
    private short getShortValue(String shortStr) {
        short shortVal = -1;
        try {
            if (shortStr != null) {
                shortVal = Short.parseShort(shortStr);
            }
        } catch (Exception e) {
            // Use erroneous value if parsing fails
        }
        return shortVal;
    }

    /**
     * Deletion is not carried out; it only reports success.
     */
    protected boolean deleteBinary(String id, Object data) throws SQLException, IllegalArgumentException {
        return true;
    }

    /**
     * XML resources are not handled here; both XML operations report false.
     */
    protected boolean deleteXml(XMLResource resource) throws SQLException, IllegalArgumentException {
        return false;
    }

    protected boolean insertXml(XMLResource resource, boolean overwrite) throws SQLException {
        return false;
    }

    /**
     * super.postConfigure runs first, before the vendor and connections are used. Statements are
     * looked up by plugin name, vendor and key. An SQLException is only logged, which can leave
     * insertCon or the statements null.
     */
    public void postConfigure(Properties config) {

        super.postConfigure(config);
        String vendor = getVendor();

        ConfigManager cm = ConfigManager.Default.lookup();
        PluginConfigContainer cc = (PluginConfigContainer) cm
                .getContainer("database", "DEFAULT", true);
        try {
            insertCon = createConnection();
            insertQuarter = cc.getStatement(insertCon, getName(), vendor, "insertQuarter");
            insertDay = cc.getStatement(insertCon, getName(), vendor, "insertDay");

            // Each setting has a default. MaxLog15min and MaxLog24hour of 0 leave the matching
            // table monitor off.
            int maxRows = Integer.parseInt(config.getProperty("MaxRowsInResultset",
                    "10000"));
            setMaxRowsInResultset(maxRows);

            int max15 = Integer.parseInt(config.getProperty("MaxLog15min",
                    "0"));
            int max24 = Integer.parseInt(config.getProperty("MaxLog24hour",
                    "0"));
            long scanInterval = Integer.parseInt(config.getProperty("TableScanInterval",
                    "0"));

            if (max15 > 0) {
                // Each monitor gets its own new connection, separate from insertCon.
                quarterTblMonitor = new RdbmsTableMonitor(createConnection(), PM_Q_TBL, max15, scanInterval);
                quarterTblMonitor.init();
            }

            if (max24 > 0) {
                dayTblMonitor = new RdbmsTableMonitor(createConnection(), PM_D_TBL, max24, scanInterval);
                dayTblMonitor.init();
            }

        } catch (SQLException e) {
            log.error("Caught exeption", e);
        }
    }

    /**
     * Stops the monitors and closes insertCon before the superclass closes its own resources; a
     * close failure is ignored.
     */
    public void close(boolean waitForCompletion) {
        if (quarterTblMonitor != null) {
            quarterTblMonitor.cleanUp();
        }
        if (dayTblMonitor != null) {
            dayTblMonitor.cleanUp();
        }
        try {
            if (insertCon != null) {
                insertCon.close();
            }
        } catch (SQLException e) {
            // ignore
        }

        super.close(waitForCompletion);
    }

    /**
     * The source table's state comes from super.assertSchema. A table counts as present when
     * SELECT COUNT(*) on it succeeds; on failure its flag keeps its value. Returns true only when
     * all three tables exist.
     */
    public synchronized boolean assertSchema() throws SQLException {
        createSourceTbl = !super.assertSchema();
        Statement stmt = null;
        try {
            stmt = getConnection().createStatement();
            stmt.execute("SELECT COUNT(*) FROM " + PM_Q_TBL);
            createQuarterTbl = false;
        } catch (SQLException e) {
            // Create statement will be returned
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }

        try {
            stmt = getConnection().createStatement();
            stmt.execute("SELECT COUNT(*) FROM " + PM_D_TBL);
            createDayTbl = false;
        } catch (SQLException e) {
            // Create statement will be returned
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }

        return !createSourceTbl && !createQuarterTbl && !createDayTbl;
    }

    /**
     * Adds the superclass DDL when the source table is missing, and the full configured "create"
     * list when either PM table is missing, so the PM statements come as one set.
     */
    synchronized protected String[] getCreateStatements() {
        List stmtList = new ArrayList();
        if (createSourceTbl) {
            String[] stmts = super.getCreateStatements();
            for (int i = 0; i < stmts.length; i++) {
                stmtList.add(stmts[i]);
            }
        }
        if (createQuarterTbl || createDayTbl) {
            ConfigManager cm = ConfigManager.Default.lookup();
            String vendor = getVendor();
            PluginConfigContainer cc = (PluginConfigContainer) cm.getContainer(
                    "database", "DEFAULT", true);
            String[] stmts = cc.getStatements(getName(), vendor, "create");
            for (int i = 0; i < stmts.length; i++) {
                stmtList.add(stmts[i]);
            }
        }
        return (String[]) stmtList.toArray(new String[stmtList.size()]);
    }

    // ==================================
    // Read Operations

    public String[] getSupportedClasses() {
        // Only PMDataCollectorResult objects are accepted.
        String[] sc = { PMDataCollectorResult.class.getName() };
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
     * Wraps the id in a binary resource of this plugin's collection without querying the tables.
     */
    public Resource getResource(String id) throws SQLException, IOException, XMLDBException {
        return new BinaryResourceImpl(this.getCollection(), id);
    }

    /**
     * The day table is used when DAY_CONDITION appears, otherwise the quarter table. For example,
     * "x=1 AND dataset='24hour'" selects pm_d, and "x=1" is left for PMQueryTransformer.
     */
    protected ResultSet doQuery(String sql) throws SQLException, IllegalArgumentException {
        String pmDataTable = PM_Q_TBL;
        if (sql.indexOf(DAY_CONDITION) != -1) {
            pmDataTable = PM_D_TBL;
            sql = sql.replaceAll(DAY_CONDITION, "");
        } else {
            sql = sql.replaceAll(QUARTER_CONDITION, "");
        }

        StringBuffer query = new StringBuffer();
        query.append("SELECT ");
        query.append("d." + DBF[1]);
        query.append(",d." + DBF[2]);// EndTime
        query.append(",d." + DBF[3]);
        query.append(",d." + DBF[4]);
        query.append(",d." + DBF[5]);
        query.append(",d." + DBF[6]);
        query.append(",d." + DBF[7]);
        query.append(",d." + DBF[8]);// Status Near End
        query.append(",d." + DBF[9]);
        query.append(",d." + DBF[10]);
        query.append(",d." + DBF[11]);
        query.append(",d." + DBF[12]);
        query.append(",d." + DBF[14]);// CBKLM
        query.append(",s." + DBF[15]);// Source class
        query.append(",s." + DBF[16]);// Source oid
        query.append(",s." + DBF[17]);// Source rid
        query.append(",s." + DBF[18]);// SLOT
        query.append(",s." + DBF[19]);// PORT,
        query.append(",s." + DBF[20]);// NE_CLASS,
        query.append(" FROM ");
        query.append(pmDataTable);
        query.append(" d,");
        query.append("pm_source");
        // Each data row is joined to its source row through d.source = s.id.
        query.append(" s WHERE d.source = s.id");

        ResultSet rs = null;
        Statement stmt = getConnection().createStatement();
        // Caps the row count at the MaxRowsInResultset setting (default 10000).
        stmt.setMaxRows(getMaxRowsInResultset());
        // When only the dataset condition was given, the join is run without a further filter.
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
        // The statement is not closed here because the returned ResultSet depends on it.
        return rs;
    }

    /**
     * Turns one row map from doQuery into a notification; any failure while reading or converting
     * the values is logged and raised as an IllegalArgumentException.
     */
    public Object createObject(Map rs) throws IllegalArgumentException {
        G826RecordNotification r = null;
        try {
            long id = ((Number) getValue(rs, DBF[1])).longValue();
            String srcClass = (String) getValue(rs, DBF[15]); // Source class
            String srcOid = (String) getValue(rs, DBF[16]); // Source oid
            // The same RID text is used for both the source MOID and the NE MOID below.
            String rid = (String) getValue(rs, DBF[17]); // Use inc rdn to
                                                            // create embedded
                                                            // MOID
            MOID source = new MOID(srcClass, srcOid, new RID(rid));
            r = new G826RecordNotification(source, id);

            r.setEndTime(new Date(((Number) getValue(rs, DBF[2])).longValue()));

            int slot = ((Number) getValue(rs, DBF[18])).intValue();
            r.setSlot(slot);

            int port = ((Number) getValue(rs, DBF[19])).intValue();
            r.setPort(port);

            String dcbklmStr = (String) getValue(rs, DBF[14]);
            try {
                // The stored "NA" placeholder is replaced by the text of a default DCBKLM.
                if (dcbklmStr.equals(NA)) {
                    dcbklmStr = new DCBKLM().toString();
                }
            } catch (IllegalArgumentException e) {
                dcbklmStr = new DCBKLM().toString();
            }
            r.setDcbklm(dcbklmStr);

            String neClass = (String) getValue(rs, DBF[20]);
            // The NE MOID is made from NE_Class with the fixed id "eqroot" and the source's RID.
            r.setMeMoid(new MOID(neClass, "eqroot", new RID(rid)));

            String feStat = (String) getValue(rs, DBF[3]);
            // Only "V" maps to "Valid"; any other stored value becomes "Invalid".
            feStat = feStat.equals("V") ? "Valid" : "Invalid";
            r.setStatusFarEnd(feStat);

            r.setBbeFarEnd(((Number) getValue(rs, DBF[4])).intValue());
            r.setEsFarEnd(((Number) getValue(rs, DBF[5])).intValue());
            r.setSesFarEnd(((Number) getValue(rs, DBF[6])).intValue());
            r.setUasFarEnd(((Number) getValue(rs, DBF[7])).intValue());

            String neStat = (String) getValue(rs, DBF[8]);
            neStat = neStat.equals("V") ? "Valid" : "Invalid";
            r.setStatusNearEnd(neStat);

            r.setBbeNearEnd(((Number) getValue(rs, DBF[9])).intValue());
            r.setEsNearEnd(((Number) getValue(rs, DBF[10])).intValue());
            r.setSesNearEnd(((Number) getValue(rs, DBF[11])).intValue());
            r.setUasNearEnd(((Number) getValue(rs, DBF[12])).intValue());

            return r;
        } catch (Exception e) {
            log.error("Could create G826 record", e);
            throw new IllegalArgumentException("Could create G826 record");
        }
    }

    /**
     * Tries the exact column name first, then its upper-case form, to cover drivers that return
     * upper-case column labels.
     */
    private Object getValue(Map rs, String key) {
        Object val = rs.get(key);
        val = (val == null) ? rs.get(key.toUpperCase()) : val;
        return val;
    }
}
