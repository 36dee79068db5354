package no.dravivio.bs;

import no.dravivio.bs.fm.FaultManagerMBean;
import no.dravivio.bs.gvp.GVProvider;
import no.dravivio.bs.gvp.GVProviderMBean;
import no.dravivio.bs.gvp.ImageHandler;
import no.dravivio.bs.gvp.TemplateHandler;
import no.dravivio.bs.log.AlarmLogMBean;
import no.dravivio.bs.log.AuditMBean;
import no.dravivio.bs.log.EventLogMBean;
import no.dravivio.bs.log.ProtectionLogMBean;
import no.dravivio.bs.pm.PMManagerMBean;
import no.dravivio.bs.report.ReportManagerMBean;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.EmptyIterator;
import no.dravivio.common.db.protocol.DefaultTMNHandler;
import no.dravivio.common.db.protocol.ResourceHandler;
import no.dravivio.common.db.protocol.TMNHandlerFactory;
import no.dravivio.common.util.Duration;
import no.dravivio.common.val.ConstraintRepository;
import no.dravivio.common.val.ConstraintRepositoryImpl;
import no.dravivio.im.IMLookup;
import no.dravivio.im.common.wfm.WFEngine;
import no.dravivio.im.common.wfm.WFFactoryMBean;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.Mo;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.TableRef;
import no.dravivio.mgt.notification.filter.NotExprFilter;
import no.dravivio.mgt.notification.filter.RIDFilter;

/**
 * Class for looking up business specific MGT objects.
 */
public class BSLookup extends IMLookup {

    static {
        // Set up default MBean loader
        TMNHandlerFactory fac = TMNHandlerFactory.getInstance();
        // Runs once, when BSLookup is first loaded, so the "map", "template", "image" and "res"
        // handler prefixes are only registered with the shared factory after this class has been
        // touched.
        fac.addHandlerClass("map", DefaultTMNHandler.class);
        // Handle template filenames
        fac.addHandlerClass("template", TemplateHandler.class);
        // Handle image file lookup...
        fac.addHandlerClass("image", ImageHandler.class);
        // Handle internal resource lookup
        fac.addHandlerClass("res", ResourceHandler.class);
    }

    private static GVProvider gvp;

    /**
     * Returns the GraphicViews provider for map information.
     * @return Active GVProvider instance
     */
    public static GVProviderMBean getGVPMBean() {
        // The provider is built locally on the first call and the same instance is returned
        // afterwards. It is not looked up on the management server.
        if (gvp == null) {
            gvp = new GVProvider();
            // The identity is fixed: class GVProvider, name "localGVP", resource "DBResource".
            gvp.setId(new MOID("no.dravivio.bs.gvp.GVProvider", "localGVP", new RID("DBResource")));
        }
        return gvp;
    }

    /**
     * Obtain a reference to the Performance Monitoring Manager.
     * @return     a PMManagerMBean
     */
    public static PMManagerMBean getPerformanceMonitoringManager() {
        // Leaving class and resource null makes this a lookup by name alone.
        MOID query = new MOID(null, "PMManager", null);
        MOID match = queryOne(query);
        Mo bean = createProxy(match);
        return (PMManagerMBean)bean;
    }

    /**
     * Obtain a reference to the FaultManager implementation.
     * @return the FaultManagerMBean
     */
    public static FaultManagerMBean getFaultManager() {
        MOID query = new MOID(null, "FaultManager", null);
        MOID match = queryOne(query);
        Mo bean = createProxy(match);
        return (FaultManagerMBean)bean;
    }

    /**
     * Obtain a reference to the report manager MBean.
     * @return a ReportManagerMBean
     */
    public static ReportManagerMBean getReportManager() {
        Mo bean = createProxy(queryOne(new MOID(null, "ReportManager", null)));
        return (ReportManagerMBean)bean;
    }

    /**
     * Obtain a reference to the Alarm Log MBean.
     * @return a AlarmLogMBean
     */
    public static AlarmLogMBean getAlarmLog() {
        // The alarm log is not found by name. Its MOID comes from the fault manager's "AlarmLog"
        // processing function.
        FaultManagerMBean fm = getFaultManager();
        MOID moid = null;
        try {
            moid = fm.getAlarmProcessingFunctionMoid("AlarmLog");
        } catch (MBeanException e) {
            // On failure the error is only logged, and moid stays null when it is passed to
            // createProxy.
            log.error("Could not retrieve Alarmlog", e);
        }
        Mo bean = createProxy(moid);
        return (AlarmLogMBean)bean;
    }

    /**
     * Obtain a reference to the Event Log MBean.
     * @return a EventLogMBean
     */
    public static EventLogMBean getEventLog() {
        MOID query = new MOID(null, "EventLog", null);
        MOID match = queryOne(query);
        Mo bean = createProxy(match);
        return (EventLogMBean)bean;
    }

    /**
     * Obtain a reference to the Protection Switch/Alarm Log MBean.
     * @return a ProtectionLogMBean
     */
    public static ProtectionLogMBean getProtectionSwitchLog() {
        MOID query = new MOID(null, "ProtectionLog", null);
        MOID match = queryOne(query);
        Mo bean = createProxy(match);
        return (ProtectionLogMBean)bean;
    }

    /**
     * Obtain a reference to the Audit Log MBean.
     * @return a AuditMBean
     */
    public static AuditMBean getAuditLog() {
        MOID query = new MOID(null, "AuditLog", null);
        MOID match = queryOne(query);
        Mo bean = createProxy(match);
        return (AuditMBean)bean;
    }

    /**
     * Returns the NE alarms matching the given filter, as provided by the FaultManager.
     */
    public static AxxIterator getNeLog(RIDFilter filter, int nType) {
        FaultManagerMBean fm = getFaultManager();
        // The filter and nType are passed to the fault manager unchanged.
        return fm.getNeAlarms(filter, nType);
    }

    /**
     * Returns an iterator for the NE Audit Log hosted on the device given by the specified RID.
     * @param rid the resource hosting the audit log
     * @param filter the filter applied to the log entries
     * @return empty iterator in case of error
     */
    public static AxxIterator getNeAuditLog(RID rid, NotExprFilter filter) {
        // Never throws. Any failure, including a missing AuditLog on the resource, yields an
        // EmptyIterator.
        AxxIterator it = null;
        try {
            ManagementServer server = getMS();
            //find and create remote AuditLog instance
            MOID qm = new MOID("no.dravivio.im.tech.security.AuditLog", null, rid);
            MOID auditLog = queryOne(qm);
            // A null result and a null MOID are both treated as "not found".
            if (auditLog != null && (!auditLog.isNull())) {
                //invoke fetchFilteredLog-operation, with filter as argument
                Object args[] = new Object[1];
                args[0] = filter;
                // This signature names the parameter type used to resolve fetchFilteredLog, and it
                // must stay in step with args.
                String[] sigs = {"no.dravivio.mgt.notification.filter.NotExprFilter"};
                it = (AxxIterator)server.invoke(auditLog, "fetchFilteredLog", args, sigs);
            } else {
                log.error("No AuditLog instance found!" + rid.toString());
                it = new EmptyIterator();
            }
        } catch (Exception e) {
            log.error("Could not retrieve audit log from resource " + rid.toString(), e);
            it = new EmptyIterator();
        }
        return it;
    }

    /**
     * Retrieve a workflow engine instance.
     * @param workflowId an existing workflow identifier
     * @return the workflow engine instance
     * @throws MBeanException if error retrieving workflow engine
     */
    public static WFEngine getWorkflowEngine(String workflowId) throws MBeanException {
        // The start time is used only for the debug timing message below.
        long t1 = System.currentTimeMillis();
        WFEngine engine = null;
        try {
            MOID query = new MOID(null, "WorkflowFactory", null);
            Mo bean = lookupAndCreate(query, true);
            WFFactoryMBean factory = (WFFactoryMBean)bean;
            engine = factory.createWorkflowEngine(workflowId);
        } catch (Exception t) {
            String msg = "Error while creating workflow engine with id :" + workflowId;
            log.error(msg, t);
            throw new MBeanException(t, msg);
        }
        // The guard skips building the message and the duration string when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("Retrieved workflow engine '" + workflowId + "' in " + Duration.asString(System.currentTimeMillis() - t1));
        }
        return engine;
    }

    /**
     * Retrieve a mbean with <code>classOrName</code>
     * @param classOrName a mbean name or class
     * @return the mbean reference
     */
    public static Object get(String classOrName) {
        // classOrName goes into the name position of the query, with class and resource left null.
        MOID query = new MOID(null, classOrName, null);
        MOID match = queryOne(query);
        return createProxy(match);
    }

    /**
     * Gets the ConstraintRepository for the given NE type.
     * @param neType the NE type
     * @return ConstraintRepository
     */
    public static ConstraintRepository getConstraintRepository(String neType) {
        // Each NE type has its own repository instance from ConstraintRepositoryImpl.
        return ConstraintRepositoryImpl.getInstance(neType);
    }

    /**
     * Gets the MO PM configuration table.
     * @return the remote AxxMBTableMBean, or <code>null</code> on error
     */
    public static AxxMBTableMBean getPMConfigTable() {
        AxxMBTableMBean entries = null;
        try {
            // The PM configuration lives at a fixed MOID: class PMConfig, name
            // PerformanceManagement, on DBResource.
            MOID moid = MOID.createMOID("MOID[no.dravivio.bs.pm.PMConfig,PerformanceManagement,DBResource]");
            ManagementServer server = getMS();
            // The "Monitors" attribute holds a TableRef, and the table itself is reached through
            // the MOID it references.
            TableRef ref = (TableRef)server.getAttribute(moid, "Monitors");
            entries = (AxxMBTableMBean)MBeanProxy.createInstance(ref.getMoid(), server);
        } catch (Exception e) {
            // Errors are logged and null is returned, so callers must check for null.
            log.error("Could retrieve performance management config table", e);
        }
        return entries;
    }

    /**
     * Obtain a reference to the Sql Gateway MBean.
     * @return a Mo proxy
     */
    public static Mo getSqlGateway() {
        return createProxy(queryOne(new MOID(null, "SQLGW", null)));
    }

    /**
     * Obtain TMNRunningConfigReport.
     * @return a Mo proxy
     */
    public static Mo getTMNRunningConfigReport() {
        Mo result = null;
        MOID query = new MOID(null, "TMNRunningConfigReport", null);
        // Unlike the other getters, this uses lookupAndCreate with false instead of queryOne and
        // createProxy.
        result = lookupAndCreate(query, false);
        return result;
    }
}
