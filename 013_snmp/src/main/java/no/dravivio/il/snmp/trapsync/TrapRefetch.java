package no.dravivio.il.snmp.trapsync;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.Logger;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpConstants;
import no.dravivio.il.snmp.Trap;
import no.dravivio.il.snmp.TrapMapper;
import no.dravivio.il.snmp.strategy.AbstractMappingStrategy;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.Notification;

/**
 * Fetches again, from the network element's trap log, a trap that was lost. It is the mapping
 * strategy of the Alarms MBean's "Refetch" attribute, whose value is a TrapRefetch of the
 * equipment type. The trap log rows are MBeans of getTrapLogClass with the attributes
 * getTrapLogAttributes: the first ones pair by position with the trap variables getTrapOids,
 * the last ("AlarmType") is the trap's specific type. A refetched row is mapped with the
 * equipment's "traps" trap mapper, as the trap itself would have been. An instance reads the
 * rows of each log once after each setRID: of the log getTrapLogClass names at the call.
 */
public abstract class TrapRefetch extends AbstractMappingStrategy {

    protected static Logger cat = Logger.getLogger();

    private static final String SEQUENCE_ATTRIBUTE = "TrapNumber";
    private static final String TYPE_ATTRIBUTE = "AlarmType";

    private RID rid;
    /** The rows of each trap log (by its class) by trap number, read once after setRID. */
    private Map<String, Map<Long, MOID>> logs = new HashMap<String, Map<Long, MOID>>();

    public abstract String[] getTrapLogAttributes();

    public abstract String getTrapLogClass();

    public abstract String getTrapEnterprise();

    public abstract String[] getTrapOids();

    /**
     * @param rid the resource whose trap log is read
     */
    public void setRID(RID rid) {
        this.rid = rid;
        logs.clear();
    }

    /**
     * @return the highest trap number in the trap log, -1 when there is none or no resource is
     *         set
     */
    public long getLastSequenceNumber() {
        long last = -1;
        for (Long n : rows().keySet()) {
            last = Math.max(last, n.longValue());
        }
        return last;
    }

    /**
     * @param seqNr the trap number
     * @return the notification of the logged trap, or null when it is not in the log
     */
    public Notification refetchAlarm(long seqNr) {
        MOID row = rows().get(Long.valueOf(seqNr));
        if (row == null) {
            return null;
        }
        ManagementServer server = getServer();
        try {
            return map(server, server.getAttributes(row, getTrapLogAttributes()));
        } catch (MBeanException e) {
            cat.warn("Could not read trap log row " + row, e);
            return null;
        }
    }

    /**
     * @return the rows of the trap log the call names by trap number; none when no resource is set
     */
    private Map<Long, MOID> rows() {
        Map<Long, MOID> rows = logs.get(getTrapLogClass());
        if (rows == null) {
            rows = new HashMap<Long, MOID>();
            logs.put(getTrapLogClass(), rows);
            if (rid != null && getTrapLogClass() != null) {
                ManagementServer server = getServer();
                MOIDList list = server.queryMBeans(new MOID(getTrapLogClass(), null, rid));
                for (int i = 0; i < list.size(); i++) {
                    Object n = read(server, list.getMOID(i));
                    if (n instanceof Number) {
                        rows.put(Long.valueOf(((Number) n).longValue()), list.getMOID(i));
                    }
                }
            }
        }
        return rows;
    }

    /**
     * @return the trap number of a trap log row, null if it cannot be read
     */
    private Object read(ManagementServer server, MOID row) {
        try {
            return server.getAttribute(row, SEQUENCE_ATTRIBUTE);
        } catch (MBeanException e) {
            cat.warn("Could not read trap log row " + row, e);
            return null;
        }
    }

    private Notification map(ManagementServer server, AttributeList values) {
        String[] oids = getTrapOids();
        Object[] vars = new Object[oids.length];
        String[] atts = getTrapLogAttributes();
        for (int i = 0; i < oids.length && i < atts.length; i++) {
            vars[i] = values.getValue(atts[i]);
        }
        Object type = values.getValue(TYPE_ATTRIBUTE);
        int specific = (type instanceof Number) ? ((Number) type).intValue() : SnmpConstants.TRAP_ALARM_RAISED;
        Trap trap = new Trap(SnmpConstants.ENTERPRISESPECIFIC, specific, null, null, oids, vars, new Date(),
                             SnmpConstants.DEFAULT_PORT, null);
        trap.setEnterprise(getTrapEnterprise());
        String eqType = server.getEquipmentType(rid);
        TrapMapper mapper = (TrapMapper) ConfigManager.Default.lookup().getTypeManager("traps").getContainer(eqType, true);
        return (mapper == null) ? null : mapper.mapTrap(trap, rid);
    }

    private static ManagementServer getServer() {
        return (ManagementServer) ServiceLocator.getInstance().lookup("ManagementServer", false);
    }

    /**
     * The value comes from get; there is no OID.
     */
    public String getOID(MOID bean, String attribute, MappingEntry entry, boolean noTableOid, SnmpAdapter adapter) {
        return null;
    }

    public MappingEntry createEntry(String mbean, String attribute, Map config) {
        return new MappingEntry(attribute, this);
    }

    public void set(MOID bean, String attribute, MappingEntry entry, SnmpAdapter adapter, Object value,
                    boolean noTableOid) throws AttributeOperationException {
        cat.warn("TrapRefetch.set not supported");
    }
}
