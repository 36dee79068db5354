package no.dravivio.mgt.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Timer;
import java.util.TimerTask;

import no.dravivio.common.ICleanUp;
import no.dravivio.common.Logger;

/**
 * Keeps a log table from growing beyond a number of rows: at each scan the rows beyond the
 * newest ones (by the table's "id" column) are deleted.
 */
public class RdbmsTableMonitor implements ICleanUp {
    private static final Logger log = Logger.getLogger();
    private static final long DEFAULT_INTERVAL = 60;

    private final Connection con;
    private final String table;
    private final int max;
    private final long interval;
    private Timer timer;

    /**
     * @param con          the connection used for the scans only
     * @param table        the table watched
     * @param max          the number of rows kept
     * @param scanInterval seconds between scans; 0 or less for the default of 60
     */
    public RdbmsTableMonitor(Connection con, String table, int max, long scanInterval) {
        this.con = con;
        this.table = table;
        this.max = max;
        this.interval = scanInterval > 0 ? scanInterval : DEFAULT_INTERVAL;
    }

    /**
     * Starts the scans; the first runs at once.
     */
    public synchronized void init() {
        if (timer == null) {
            timer = new Timer("RdbmsTableMonitor-" + table, true);
            timer.schedule(new TimerTask() {
                public void run() {
                    scan();
                }
            }, 0, interval * 1000);
        }
    }

    /**
     * Deletes the rows beyond the newest max rows.
     *
     * @return the number of rows deleted
     */
    public synchronized int scan() {
        try {
            long threshold = -1;
            PreparedStatement select = con.prepareStatement("SELECT id FROM " + table + " ORDER BY id DESC");
            try {
                select.setMaxRows(max);
                ResultSet rs = select.executeQuery();
                int count = 0;
                while (rs.next()) {
                    threshold = rs.getLong(1);
                    count++;
                }
                rs.close();
                if (count < max) {
                    return 0;
                }
            } finally {
                select.close();
            }
            PreparedStatement delete = con.prepareStatement("DELETE FROM " + table + " WHERE id < ?");
            try {
                delete.setLong(1, threshold);
                int deleted = delete.executeUpdate();
                if (deleted > 0 && log.isDebugEnabled()) {
                    log.debug("Deleted " + deleted + " old rows from " + table);
                }
                return deleted;
            } finally {
                delete.close();
            }
        } catch (SQLException e) {
            log.warn("Failed scanning table " + table, e);
            return 0;
        }
    }

    /**
     * Stops the scans and closes the connection.
     */
    public synchronized void cleanUp() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        try {
            con.close();
        } catch (SQLException e) {
            log.debug("Failed closing connection of " + table, e);
        }
    }
}
