package no.dravivio.il.snmp;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import no.dravivio.common.AbstractAxxIterator;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.Logger;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.config.ConfigTypeManager;
import no.dravivio.mgt.OID;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.Notification;

/**
 * Reads the alarms a network element holds active from its alarm list table and turns each row
 * into the notification its raise trap would have given. A row becomes an enterprise specific
 * trap (specific type 1, alarm raised) whose variables are the row's columns under the trap
 * variable names (getColumnOrder and getTrapOIDs pair by position), mapped by the equipment's
 * "traps" trap mapper.
 */
public abstract class AlarmStatusLoader {

    protected static Logger cat = Logger.getLogger();

    protected SnmpAdapter adapter;
    protected RID rid;
    protected TrapMapper trapMapper;
    private String eqId;

    /**
     * Called by AlarmStatusLoaderFactory after the no-argument constructor.
     */
    public void init(SnmpAdapter adapter, RID rid) {
        this.adapter = adapter;
        this.rid = rid;
    }

    /**
     * @return the equipment type whose trap mapper is used; the one set by setEqId, else the
     *         loader's own
     */
    public String getEqId() {
        return eqId;
    }

    public void setEqId(String eqId) {
        this.eqId = eqId;
    }

    protected abstract String getEqOID();

    public abstract String getEqClassname();

    protected abstract String getAlarmTableOID();

    protected abstract String[] getTrapOIDs();

    protected abstract String[] getColumnOrder();

    /**
     * @return the enterprise the alarm traps come with, or null when the table rows name none
     */
    protected String getTrapEnterprise() {
        return null;
    }

    /**
     * @return the "traps" trap mapper of the equipment type
     */
    protected TrapMapper getTrapMapper() {
        ConfigManager confmgr = ConfigManager.Default.lookup();
        ConfigTypeManager typemgr = confmgr.getTypeManager("traps");
        return (TrapMapper) typemgr.getContainer(getEqId(), true);
    }

    /**
     * @return the notifications of the active alarms, read lazily in batches
     */
    public AxxIterator getCurrentAlarms() {
        if (adapter == null) {
            cat.error("adapter is null, returning empty AlarmNotification array");
            return new CurrentTrapIterator();
        }
        if (trapMapper == null) {
            trapMapper = getTrapMapper();
        }
        String[] cols = getColumnOrder();
        SnmpTable currentAlarms = new SnmpTable(cols);
        return new CurrentTrapIterator(adapter, getAlarmTableOID(), cols, getTrapOIDs(), getTrapEnterprise(),
                                       currentAlarms, rid);
    }

    /**
     * @param eqtype the object whose alarms are wanted; loaders of one table ignore it
     */
    public AxxIterator getCurrentAlarms(OID eqtype) {
        return getCurrentAlarms();
    }

    /**
     * Walks the alarm list table in batches and maps each row. Without an adapter it is empty.
     */
    public class CurrentTrapIterator extends AbstractAxxIterator {

        private SnmpTableIterator sti;
        private String ipAddress;
        private String enterprise;
        private String[] trapOids;
        private SnmpTable currentAlarms;
        private RID rowRid;
        private AlarmStatusLoader loader = AlarmStatusLoader.this;
        private boolean done;

        /**
         * An empty iterator.
         */
        public CurrentTrapIterator() {
            done = true;
        }

        /**
         * An empty iterator of the given loader.
         */
        public CurrentTrapIterator(AlarmStatusLoader loader) {
            this();
            this.loader = loader;
        }

        /**
         * @param loader the loader whose trap mapper maps the rows
         * @param adapter the adapter of the network element
         * @param tableOid the alarm list table
         * @param columns the columns read
         * @param trapOids the trap variable name of each column
         * @param enterprise the trap enterprise, or null
         * @param table the table the rows read are kept in
         * @param rid the resource of the network element
         */
        public CurrentTrapIterator(AlarmStatusLoader loader, SnmpAdapter adapter, String tableOid, String[] columns,
                                   String[] trapOids, String enterprise, SnmpTable table, RID rid) {
            this.loader = loader;
            this.ipAddress = adapter.getIp();
            this.enterprise = enterprise;
            this.trapOids = trapOids;
            this.currentAlarms = table;
            this.rowRid = rid;
            try {
                sti = adapter.getSnmpTableIterator(tableOid, columns, null);
            } catch (RuntimeException e) {
                cat.error("Could not read alarm table " + tableOid + " of " + ipAddress, e);
                done = true;
            }
        }

        public CurrentTrapIterator(SnmpAdapter adapter, String tableOid, String[] columns, String[] trapOids,
                                   String enterprise, SnmpTable table, RID rid) {
            this(AlarmStatusLoader.this, adapter, tableOid, columns, trapOids, enterprise, table, rid);
        }

        public boolean hasNext() {
            if (done) {
                return false;
            }
            if (!sti.hasNext()) {
                close();
                return false;
            }
            return true;
        }

        public Object[] next_n(int n) {
            if (!hasNext()) {
                return new Object[0];
            }
            SnmpTable rows = sti.next_n_table(n);
            if (rows == null || rows.getRowCount() == 0) {
                close();
                return new Object[0];
            }
            if (rows.getRowCount() < n) {
                close();
            }
            List<Notification> result = new ArrayList<Notification>();
            for (int i = 0; i < rows.getRowCount(); i++) {
                Object[] values = rows.getRow(i).toArray();
                int at = currentAlarms.getRowCount();
                for (int c = 0; c < values.length && c < currentAlarms.getColumnCount(); c++) {
                    currentAlarms.setValueAt(at, c, values[c]);
                }
                Notification n1 = mapRow(values);
                if (n1 != null) {
                    result.add(n1);
                }
            }
            return result.toArray();
        }

        private Notification mapRow(Object[] values) {
            Trap trap = new Trap(SnmpConstants.ENTERPRISESPECIFIC, SnmpConstants.TRAP_ALARM_RAISED, ipAddress, ipAddress, trapOids, values,
                                 Calendar.getInstance().getTime(), SnmpConstants.DEFAULT_PORT, null);
            if (enterprise != null) {
                trap.setEnterprise(enterprise);
            }
            TrapMapper mapper = loader.trapMapper;
            if (mapper == null) {
                mapper = loader.getTrapMapper();
                loader.trapMapper = mapper;
            }
            try {
                return (mapper == null) ? null : mapper.mapTrap(trap, rowRid);
            } catch (RuntimeException e) {
                cat.error("Could not map alarm row " + trap.debugToString(), e);
                return null;
            }
        }

        public int size() {
            return AxxIterator.UNKNOWN_SIZE;
        }

        public void close() {
            done = true;
            if (sti != null) {
                sti.close();
                sti = null;
            }
        }
    }
}
