package no.dravivio.bs.log;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import no.dravivio.bs.fm.SeverityInfo;
import no.dravivio.common.Logger;
import no.dravivio.common.db.xmldb.rdbms.PluginConfigContainer;
import no.dravivio.common.db.xmldb.rdbms.modules.BinaryResourceImpl;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.db.RdbmsTableMonitor;
import no.dravivio.mgt.notification.AlarmLocation;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.AlarmNotificationFactory;
import no.dravivio.mgt.notification.LayerRate;
import no.dravivio.mgt.notification.Severity;
import no.dravivio.mgt.notification.filter.NotExprFilter;

import org.xmldb.api.base.Resource;
import org.xmldb.api.base.XMLDBException;

/**
 * Storage plugin of alarm notifications, one row per alarm (Id = sequence number). It keeps the
 * alarm log ("alarmlog") and the active alarms of the working memory ("activealarmlog"); the
 * plugin name is the table name, its statements are those of that table in DEFAULT.database.xml.
 */
public class AlarmStorage extends AbstractEventStorage {

    public static final String[] DBF = { "", "Id", "AddTxt", // 2
            "EmsTime", "EmsTimeLabel", "Source_Class", // 5
            "Source_Oid", "Source_Rid", "NE_Class", // 8
            "NE_Oid", "NE_Rid", "NeSeq", // 11
            "NeTime", "NeTimeLabel", "AlarmId", // 14
            "Severity", "AlarmType", "ProbableCause", // 17
            "ProbCauseQual", "Clearable", "Location", // 20
            "LayerRate", "DefAggr", "Link", // 23
            "AdjacentNe", "Description", "PrevSeq", // 26
            "AlarmLogInfo", "NativeValues", "NativeValuesExt" }; // 29

    private final static int NESTED_DATA_LENGTH = 254;

    private static Logger log = Logger.getLogger();

    private RdbmsTableMonitor monitor = null;

    private Connection con = null;

    private PreparedStatement insert;
    private PreparedStatement deleteById;
    private PreparedStatement deleteAll;
    private PreparedStatement deleteAlarmPoint;
    private PreparedStatement countAll;
    private PreparedStatement countSeverity;
    private PreparedStatement queryById;
    private PreparedStatement queryAlarmPoint;
    private PreparedStatement querySource;
    private PreparedStatement queryNe;
    private PreparedStatement severityInfo;
    private PreparedStatement queryDistNe;

    protected void configure(Properties config) {
    }

    public void postConfigure(Properties config) {
        try {
            if (null == con) {
                con = getConnection();
            }
            PluginConfigContainer cc = getConfigContainer();
            insert = cc.getStatement(con, getName(), null, "insert");
            deleteById = cc.getStatement(con, getName(), null, "delete");
            deleteAll = cc.getStatement(con, getName(), null, "deleteAll");
            deleteAlarmPoint = cc.getStatement(con, getName(), null, "deleteAlarmPoint");
            countAll = cc.getStatement(con, getName(), null, "countAll");
            countSeverity = cc.getStatement(con, getName(), null, "countSeverity");
            queryById = cc.getStatement(con, getName(), null, "queryById");
            queryAlarmPoint = cc.getStatement(con, getName(), null, "queryAlarmPoint");
            querySource = cc.getStatement(con, getName(), null, "querySource");
            queryNe = cc.getStatement(con, getName(), null, "queryNe");
            severityInfo = cc.getStatement(con, getName(), null, "severityInfo");
            queryDistNe = cc.getStatement(con, getName(), null, "queryDistNe");
            int maxRows = Integer.parseInt(config.getProperty("MaxRowsInResultset", "10000"));
            setMaxRowsInResultset(maxRows);
            int max = Integer.parseInt(config.getProperty("MaxLog", "0"));
            if (max > 0) {
                long scanInterval = Integer.parseInt(config.getProperty("TableScanInterval", "0"));
                monitor = new RdbmsTableMonitor(createConnection(), getName(), max, scanInterval);
                monitor.init();
            }
        } catch (Exception e) {
            log.error("Error in DEFAULT.database.xml. Could not retrieve SQL statements of " + getName(), e);
            throw new OperationException(e.getMessage());
        }
    }

    public void close(boolean waitForCompletion) {
        if (monitor != null) {
            monitor.cleanUp();
        }
        super.close(waitForCompletion);
    }

    public boolean assertSchema() throws SQLException {
        boolean res = true;
        Statement stmt = null;
        try {
            if (null == con) {
                con = getConnection();
            }
            stmt = con.createStatement();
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

    public String[] getSupportedClasses() {
        return new String[] { AlarmNotification.class.getName() };
    }

    /**
     * Gives the "queryDistNe" resource: a MOIDList of the network elements of the stored alarms.
     */
    public Resource getResource(String id) throws SQLException, IOException, XMLDBException {
        BinaryResourceImpl br = new BinaryResourceImpl(null, id);
        if (id.equals(RES_NE)) {
            br.setContentAsObject(getNetworkElements());
        }
        return br;
    }

    protected MOIDList getNetworkElements() throws SQLException {
        synchronized (queryDistNe) {
            return getNetworkElements(queryDistNe.executeQuery());
        }
    }

    public int getResourceCount() throws SQLException {
        return size();
    }

    protected boolean insertBinary(String id, Object object, boolean overwrite) throws SQLException,
            IllegalArgumentException {
        if (!(object instanceof AlarmNotification)) {
            throw new IllegalArgumentException("Not an alarm: " + object);
        }
        add((AlarmNotification) object);
        return true;
    }

    protected boolean deleteBinary(String id, Object object) throws SQLException, IllegalArgumentException {
        return remove(Long.parseLong(id));
    }

    /**
     * Stores the alarm.
     */
    public boolean add(AlarmNotification alarm) throws SQLException {
        synchronized (insert) {
            insert.setLong(1, alarm.getSequenceNumber());
            insert.setString(2, text(alarm.getAdditionalText()));
            long emsTime = alarm.getEmsTimeStamp();
            insert.setLong(3, emsTime);
            insert.setString(4, TIMEFORMAT.format(new Date(emsTime)));
            MOID source = alarm.getMOID();
            setMoid(insert, 5, source);
            setMoid(insert, 8, alarm.getMeMoid());
            insert.setLong(11, alarm.getNeSequenceNumber());
            long neTime = alarm.getNeTimeStamp();
            insert.setLong(12, neTime);
            insert.setString(13, TIMEFORMAT.format(new Date(neTime)));
            insert.setString(14, text(alarm.getAlarmId()));
            Severity severity = alarm.getSeverity();
            insert.setInt(15, severity == null ? Severity.SEVERITY_INDETERMINATE.value() : severity.value());
            insert.setString(16, text(alarm.getAlarmType()));
            insert.setString(17, text(alarm.getProbableCause()));
            insert.setString(18, text(alarm.getProbCauseQual()));
            insert.setString(19, alarm.isClearable() ? TRUE : FALSE);
            insert.setString(20, text(alarm.getLocation()));
            LayerRate layerRate = (LayerRate) alarm.get(AlarmNotification.LAYER_RATE);
            insert.setInt(21, layerRate == null ? 0 : layerRate.value());
            insert.setString(22, text(alarm.getDefinedAggregation()));
            insert.setString(23, text(alarm.get(AlarmNotification.LINK)));
            insert.setString(24, text(alarm.get(AlarmNotification.ADJACENT_NE)));
            insert.setString(25, text(alarm.getDescription()));
            insert.setLong(26, alarm.getPreviousSequence());
            insert.setInt(27, alarm.getManagementInfo().getAlarmLogInfo());
            String natVal = null;
            Map natValMap = alarm.getNativeValues();
            if (natValMap != null) {
                natVal = (String) natValMap.get("NativeValues");
            }
            natVal = text(natVal);
            // split over NativeValues and NativeValuesExt
            insert.setString(28, natVal.length() <= NESTED_DATA_LENGTH ? natVal : natVal.substring(0, NESTED_DATA_LENGTH));
            insert.setString(29, natVal.length() <= NESTED_DATA_LENGTH ? ""
                : natVal.substring(NESTED_DATA_LENGTH, Math.min(natVal.length(), 2 * NESTED_DATA_LENGTH)));
            insert.execute();
        }
        return true;
    }

    private static String text(Object o) {
        return o == null ? "" : o.toString();
    }

    private static void setMoid(PreparedStatement stmt, int index, MOID moid) throws SQLException {
        stmt.setString(index, moid == null || moid.getClassname() == null ? "" : moid.getClassname());
        stmt.setString(index + 1, moid == null || moid.getObjectId() == null ? "" : moid.getObjectId().getId());
        stmt.setString(index + 2, moid == null || moid.getResourceId() == null ? "" : moid.getResourceId().getId());
    }

    /**
     * @return true if an alarm of the sequence number was stored
     */
    public boolean remove(long seqNum) throws SQLException {
        synchronized (deleteById) {
            deleteById.setLong(1, seqNum);
            return deleteById.executeUpdate() > 0;
        }
    }

    /**
     * Replaces the stored alarm of the alarm's alarm point with the alarm.
     *
     * @param ids where the update comes from (e.g. "Synch"); not used by the storage
     */
    public void update(String[] ids, AlarmNotification alarm) throws SQLException {
        synchronized (deleteAlarmPoint) {
            setMoid(deleteAlarmPoint, 1, alarm.getMOID());
            deleteAlarmPoint.setString(4, text(alarm.getAlarmId()));
            deleteAlarmPoint.executeUpdate();
        }
        remove(alarm.getSequenceNumber());
        add(alarm);
    }

    public void clear() throws SQLException {
        synchronized (deleteAll) {
            deleteAll.executeUpdate();
        }
    }

    public boolean contains(long seqNum) throws SQLException {
        return query(seqNum) != null;
    }

    /**
     * @return the stored alarm of the sequence number, or null
     */
    public AlarmNotification query(long seqNum) throws SQLException {
        synchronized (queryById) {
            queryById.setLong(1, seqNum);
            List l = readAlarms(queryById.executeQuery());
            return l.isEmpty() ? null : (AlarmNotification) l.get(0);
        }
    }

    /**
     * The stored alarms of an alarm point: the source and the alarm id.
     */
    public List queryAlarmPoint(MOID moid, String alarmId) throws SQLException {
        synchronized (queryAlarmPoint) {
            setMoid(queryAlarmPoint, 1, moid);
            queryAlarmPoint.setString(4, text(alarmId));
            return readAlarms(queryAlarmPoint.executeQuery());
        }
    }

    /**
     * The stored alarms of the managed element.
     */
    public List queryManagedElement(MOID meMoid) throws SQLException {
        synchronized (queryNe) {
            setMoid(queryNe, 1, meMoid);
            return readAlarms(queryNe.executeQuery());
        }
    }

    /**
     * The stored alarms sourced on the object.
     */
    public List querySource(MOID moid) throws SQLException {
        synchronized (querySource) {
            setMoid(querySource, 1, moid);
            return readAlarms(querySource.executeQuery());
        }
    }

    public int size() throws SQLException {
        synchronized (countAll) {
            return count(countAll.executeQuery());
        }
    }

    public int getSeverityCount(Severity severity) throws SQLException {
        synchronized (countSeverity) {
            countSeverity.setInt(1, severity.value());
            return count(countSeverity.executeQuery());
        }
    }

    private static int count(ResultSet rs) throws SQLException {
        int size = 0;
        try {
            if (rs.next()) {
                size = rs.getInt(1);
            }
        } finally {
            rs.close();
        }
        return size;
    }

    /**
     * Counts the stored alarms of a managed element, or sourced on the object, by severity.
     */
    public SeverityInfo getSeverityInfo(MOID me) throws SQLException {
        SeverityInfo info = new SeverityInfo();
        synchronized (severityInfo) {
            setMoid(severityInfo, 1, me);
            setMoid(severityInfo, 4, me);
            ResultSet rs = severityInfo.executeQuery();
            try {
                while (rs.next()) {
                    info.add(Severity.from_int(rs.getInt(1)), rs.getInt(2));
                }
            } finally {
                rs.close();
            }
        }
        return info;
    }

    /**
     * The most severe of the stored alarms the filter selects; cleared if none.
     */
    public Severity getMostSevereAlarm(NotExprFilter filter) throws SQLException {
        String expr = filter == null || filter.getFilter() == null ? "" : filter.getFilter();
        SeverityInfo info = new SeverityInfo();
        ResultSet rs = doQuery(expr);
        try {
            while (rs.next()) {
                info.add(Severity.from_int(rs.getInt("Severity")), 1);
            }
        } finally {
            rs.close();
        }
        return info.getMostSevere();
    }

    private List readAlarms(ResultSet rs) throws SQLException {
        List alarms = new ArrayList();
        try {
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                Map row = new HashMap();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnName(i), rs.getObject(i));
                }
                alarms.add(createObject(row));
            }
        } finally {
            rs.close();
        }
        return alarms;
    }

    public Object createObject(Map rs) throws IllegalArgumentException {
        MOID source = new MOID(getString(rs, DBF[5]), getString(rs, DBF[6]), new RID(getString(rs, DBF[7])));
        AlarmNotification alarm = AlarmNotificationFactory.createNotification(source, getLong(rs, DBF[1]));
        alarm.setAdditionalText(getString(rs, DBF[2]));
        alarm.setEmsTimeStamp(getLong(rs, DBF[3]));
        String meClass = getString(rs, DBF[8]);
        if (!meClass.equals("")) {
            alarm.setMeMoid(new MOID(meClass, getString(rs, DBF[9]), new RID(getString(rs, DBF[10]))));
        }
        alarm.setNeSequenceNumber(getLong(rs, DBF[11]));
        alarm.setNeTimeStamp(getLong(rs, DBF[12]));
        alarm.setAlarmId(getString(rs, DBF[14]));
        alarm.setSeverity(Severity.from_int(getInt(rs, DBF[15])));
        alarm.setAlarmType(nullIfEmpty(getString(rs, DBF[16])));
        alarm.setProbableCause(nullIfEmpty(getString(rs, DBF[17])));
        alarm.setProbCauseQual(getString(rs, DBF[18]));
        alarm.setClearable(TRUE.equals(getString(rs, DBF[19])));
        alarm.setLocation(parseLocation(getString(rs, DBF[20])));
        int layerRate = getInt(rs, DBF[21]);
        if (layerRate != 0) {
            try {
                alarm.setLayerRate(LayerRate.from_short((short) layerRate));
            } catch (IllegalArgumentException e) {
                log.debug("Unknown layer rate " + layerRate + " of alarm " + alarm.getSequenceNumber());
            }
        }
        alarm.setDefinedAggregation(parseMoid(getString(rs, DBF[22])));
        alarm.getManagementInfo().setLink(parseMoid(getString(rs, DBF[23])));
        alarm.getManagementInfo().setAdjacentNe(parseMoid(getString(rs, DBF[24])));
        alarm.setDescription(nullIfEmpty(getString(rs, DBF[25])));
        alarm.setPreviousSequence(getLong(rs, DBF[26]));
        alarm.getManagementInfo().setAlarmLogInfo(getInt(rs, DBF[27]));
        String natVal = getString(rs, DBF[28]);
        if (!natVal.equals("")) {
            Map natValMap = new HashMap();
            natValMap.put("NativeValues", natVal + getString(rs, DBF[29]));
            alarm.setNativeValues(natValMap);
        }
        return alarm;
    }

    private static String nullIfEmpty(String s) {
        return s == null || s.length() == 0 ? null : s;
    }

    private static MOID parseMoid(String s) {
        return s == null || s.length() == 0 ? null : MOID.createMOID(s);
    }

    /**
     * Reads the text form "slot.port.cbklm" of an alarm location.
     */
    private static AlarmLocation parseLocation(String s) {
        if (s == null || s.length() == 0) {
            return null;
        }
        String[] parts = s.split("\\.", 3);
        try {
            Integer slot = Integer.valueOf(parts[0]);
            Integer port = parts.length > 1 ? Integer.valueOf(parts[1]) : null;
            String cbklm = parts.length > 2 ? parts[2] : null;
            return new AlarmLocation(slot, port, cbklm);
        } catch (NumberFormatException e) {
            return new AlarmLocation(null, null, s);
        }
    }
}
