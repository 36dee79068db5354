package no.dravivio.il.snmp;

import java.util.List;
import java.util.Map;
import java.util.Set;

import no.dravivio.common.msg.SystemException;
import no.dravivio.common.netw.IPAccessHelper;
import no.dravivio.common.netw.PingReport;
import no.dravivio.common.netw.PingReportListener;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.MOID;

import org.apache.log4j.Priority;

/**
 * Interface of an SNMP adapter.
 */
public interface SnmpAdapter {

    /** 
     * Strategy object will use this as sole attribute name when getting raw context index values.
     */
    public static final String RAW_CONTEXT = "RawContext";

    /**
     * Set the root moid.
     */
    public void setRootMoid(MOID root);

    public MOID getRootMoid();

    public String getType();

    /**
     * The noTableOid overloads below take the same flag that MappingEntry forwards to its
     * strategy.
     */
    public Object getAttribute(String attribute, Object bean)  throws SystemException;

    public Map<String, ? extends Object> getAttributes(List<String> attributes, Object bean)  throws SystemException;

    public Object getAttribute(String attribute, boolean noTableOid, Object bean) throws SystemException;

    public Map<String, ? extends Object> getAttributes(List<String> attributes, boolean noTableOid, Object bean) throws SystemException;

    public Object setAttribute(String attribute, Object value, Object bean) throws AttributeOperationException;

    public Object setAttribute(String attribute, Object value, Object bean, boolean noTableOid) throws AttributeOperationException;

    public Map<String, ? extends Object> setAttributes(Map<String, ? extends Object> attributes, Object bean) throws AttributesOperationException;

    public Map<String, ? extends Object> setAttributes(Map<String, ? extends Object> attributes, Object bean, boolean noTableOid) throws AttributesOperationException;

    public SnmpTableIterator getSnmpTableIterator(String tableName, String[] columns, int maxRows, Object bean);

    public SnmpTableIterator getSnmpTableIterator(String tableName, String[] columns, String moidIndexAttribute, Object bean);

    public SnmpTableIterator getSnmpTableIterator(String attribute, String[] columns, Object bean);

    public SnmpTable getTable(String tableName, String[] columns, int maxRows, Object bean);

    public SnmpTable getTable(String tableName, String[] columns, String moidIndexAttribute, int parts, Object bean);

    public SnmpTable getIndexTable(String tableName, Object bean);

    public SnmpTable getIndexTable(String tableName, String indexAttributeName, Object bean);

    public SnmpTable getIndexTable(String indexAttributeName, SnmpTable table, String columnName, Object bean);

    public SnmpTable getIndexTable(String tableName, SnmpTable attributeValues, Object bean);

    public boolean isConnected();

    /**
     * Sets the configure properties.
     */
    public void setConfig (SnmpProperties config);

    /**
     * NeStatusHandler accepts a null result. It reads the "PingInterval" key from it as a decimal
     * string of milliseconds.
     */
    public SnmpProperties  getConfig ();

    public void addTrapListener(TrapListener listener);

    /**
     * Adds an anonymous trap listener. The listener will get all traps with
     * the specified OID (not counting wildcards). The OID to look for must consist
     * of the full enterprise OID, "::", and the trap number.
     */
    public void addAnonymTrapListener(String objOid, AnonymTrapListener listener);

    /**
     * objOid must have the same form given to addAnonymTrapListener, that is, the enterprise OID,
     * "::" and the trap number.
     */
    public void removeAnonymTrapListener(String objOid, AnonymTrapListener listener);

    /**
     * The listener passed here is also the handle cancelScan takes.
     */
    public void scanNetwork(String startIp, String endIp, String communityName, int retryCount, int timeout, ScanListener listener, Object key);

    /**
     * Cancels the scan identified by the listener given to scanNetwork.
     */
    public void cancelScan(ScanListener listener);

    public void removeTrapListener(TrapListener listener);

    /**
     * Sets the debug level of lines to display. All lines with a log level higher
     * than the specified value will be written to the output log.
     */
    public void setDebugLevel(Priority level);

    /**
     * Sets the category name of the actual snmp adapter used. There are two named
     * categories available:
     * SnmpAdapter - writes all debug output for the snmp adapter
     * AxxessSnmpService - writes all debug lines for the Snmp Manager
     */
    public void setDebugCategoryName(String name);
    
    public Priority getDebugLevel();

    /**
     * Gets the category name of the actual snmp adapter used. There are two named
     * categories available:
     * SnmpAdapter - writes all debug output for the snmp adapter
     * AxxessSnmpService - writes all debug lines for the Snmp Manager
     */
    public String getDebugCategoryName();
    
    /**
     * If traps are disabled the snmpAdapter will not receive any traps.
     */
    public void setTrapsEnabled(boolean enabled);

    public boolean getTrapsEnabled();

    /**
     * Destroy the specified adapter. Release all the used resource(connection) of the adapter.
     */
    public void shutdown();

    public String getCommunity();

    public void setCommunity(String community);

    public String getIp();

    public String getMappingType();

    public int getRetries();
    /**
     * Returned as an int, while NEPinger stores its timeout as a long.
     */
    public int getTimeout();

    /**
     * Enable the states monitoring.
     * This operation can be called indeed from foreign managers to disable it
     * or reenable later.
     */
    public abstract void setPingEnabled(boolean enabled);

    /**
     * Turn on/off the capture of statistics for this adapter.
     */
    public void setStatisticsEnable(boolean enable);

    /**
     * States whether statistics collection is enabled or not
     */
    public boolean isStatisticsEnabled();

    /**
     * Gets all the collected statistics as a string
     */
    public String getStatistics();

    public String getSerialNumber();

    /**
     * Set ip address as a second-layer device through NE-GW.
     */
    public abstract void addIpAlias(String ipAddress);

    /**
     * Remove ip address as a second-layer device through NE-GW.
     */
    public abstract void removeIpAlias(String ipAddress);

    /**
     * Get composed ip set of a second-layer device through NE-GW.
     */
    public abstract Set<String> getIpAliases();

    /**
     * Set composed ip set of a second-layer device through NE-GW.
     */
    public abstract void setIpAliases(Set<String> ipAddresses);

    /**
     * Verifies the trap receiver.
     */
    public void verifyTrapReceiver() throws Exception;

    /**
     * Used to deliver notification for pings
     */
    void handlePingReport(PingReport report);

    /**
     * Registers listeners for ping reports
     */
    public void addPingReportListener(PingReportListener listener);

    /**
     * Sets the IP access helper.
     */
    public abstract void setAccessHelper(IPAccessHelper iah);

    public abstract void resetUnsuccessfulOperationTimer();

}
