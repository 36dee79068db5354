package no.dravivio.bs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperPrint;

import no.dravivio.bs.dyndata.DataChangeReport;
import no.dravivio.bs.dyndata.DataSubscription;
import no.dravivio.bs.dyndata.DynamicDataListener;
import no.dravivio.bs.dyndata.DynamicDataService;
import no.dravivio.bs.fm.FaultManagerMBean;
import no.dravivio.bs.fm.SeverityInfo;
import no.dravivio.bs.log.AlarmLogMBean;
import no.dravivio.bs.log.AuditMBean;
import no.dravivio.bs.log.EventLogMBean;
import no.dravivio.bs.log.ProtectionLogMBean;
import no.dravivio.bs.report.ReportManagerMBean;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.as.BaseService;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.as.ServiceProxy;
import no.dravivio.common.as.SubjectUtil;
import no.dravivio.common.build.Release;
import no.dravivio.common.db.Storage;
import no.dravivio.common.lm.LicenseUtil;
import no.dravivio.il.uma.NmServer;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.Severity;
import no.dravivio.mgt.notification.filter.NotExprFilter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the business services, run against the NMServer profile of res/config started in a
 * process of its own (NmServer). A probe service in the server sends the notifications a network
 * element would cause; this test logs in as a client does and asks the fault manager, the logs and
 * the other services through its session.
 */
public class BusinessServicesJobsTest {
    private static final RID DB = new RID("DBResource");
    private static final MOID NE1 = BsFixture.neMoid("10.0.0.1");

    private static ManagementServer admin;

    @BeforeClass
    public static void startServer() throws Exception {
        NmServer.edit("../migration/upgrade.properties", null, "source=NMServer_2.9_01\ntarget=NMServer_3.0_02\n");
        // the probe reads ../notifications.txt from the server's bin/
        NmServer.addService("<service name=\"NotificationProbe\" class=\"" + NotificationProbeService.class.getName()
                + "\" depends=\"NotificationHandler\"><property name=\"file\" value=\"../notifications.txt\"/></service>");
        // the server writes its log where this process's storage "serverlog" reads it (bin/logs)
        NmServer.edit("NMServer.logging.properties", "logs/NMServer.log", new File("logs/NMServer.log").getAbsolutePath());
        admin = NmServer.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        NmServer.stop();
    }

    @Test
    public void alarmEntersActiveAlarmsAndAlarmLogAndClearEndsIt() throws Exception {
        send("ALARM 10.0.0.1 port:1 LOS Major", "ALARM 10.0.0.1 port:2 AIS Critical");
        final FaultManagerMBean fm = (FaultManagerMBean) proxy("FaultManager");
        final NotExprFilter ne1 = new NotExprFilter("NE='" + NE1 + "'");
        await(Severity.SEVERITY_CRITICAL, new Callable<Object>() {
            public Object call() {
                return fm.getMostSevereAlarm(ne1);
            }
        });
        SeverityInfo info = fm.getSeverityInfo(NE1);
        assertEquals(1, info.getCritical());
        assertEquals(1, info.getMajor());

        send("ALARM 10.0.0.1 port:2 AIS Cleared");
        await(Severity.SEVERITY_MAJOR, new Callable<Object>() {
            public Object call() {
                return fm.getMostSevereAlarm(ne1);
            }
        });
        assertEquals(0, fm.getSeverityInfo(NE1).getCritical());
        assertEquals(1, count(fm.getActiveAlarms(ne1)));

        final AlarmLogMBean log = (AlarmLogMBean) MBeanProxy.createInstance(fm.getAlarmProcessingFunctionMoid("AlarmLog"), admin);
        await(Integer.valueOf(2), new Callable<Object>() {
            public Object call() throws Exception {
                return Integer.valueOf(count(log.getAlarms(new NotExprFilter("AlarmId = 'AIS'"))));
            }
        });
        assertTrue(log.getStoredNetworkElements().contains(NE1));
    }

    @Test
    public void eventsAndProtectionSwitchesAreLogged() throws Exception {
        send("EVENT 10.0.0.1 port:1 E7", "PROTECTION 10.0.0.1 port:1 S7");
        final EventLogMBean events = (EventLogMBean) proxy("EventLog");
        final ProtectionLogMBean switches = (ProtectionLogMBean) proxy("ProtectionLog");
        await(Integer.valueOf(1), new Callable<Object>() {
            public Object call() throws Exception {
                return Integer.valueOf(count(events.getEvents(new NotExprFilter("EventId = 'E7'"))));
            }
        });
        await(Integer.valueOf(1), new Callable<Object>() {
            public Object call() throws Exception {
                return Integer.valueOf(count(switches.getProtectionSwitchNotifications(new NotExprFilter("SwitchId = 'S7'"))));
            }
        });
        assertTrue(switches.getStoredNetworkElements().contains(NE1));
    }

    @Test
    public void subscriptionReportsAlarmChange() throws Exception {
        ServiceLocator sl = ServiceLocator.getInstance();
        BaseService dds = new ServiceProxy("DynamicDataService", new Class[] {DynamicDataService.class}).getProxy();
        dds.startup();
        sl.bind("DynamicDataService", dds);
        MOID ne2 = BsFixture.neMoid("10.0.0.2");
        DataSubscription sub = new DataSubscription();
        sub.addMeAggregation(ne2, "ne2");
        final List<Object> values = Collections.synchronizedList(new ArrayList<Object>());
        String id = ((DynamicDataService) dds).addSubscription(new DynamicDataListener() {
            public void handleDataChange(DataChangeReport report) {
                values.add(report.getValue());
            }
        }, sub);
        send("ALARM 10.0.0.2 port:1 LOS Minor");
        await(Boolean.TRUE, new Callable<Object>() {
            public Object call() {
                return Boolean.valueOf(values.contains(Severity.SEVERITY_MINOR));
            }
        });
        ((DynamicDataService) dds).removeSubscription(id);
    }

    @Test
    public void reportIsGeneratedFromTheAlarmLog() throws Exception {
        send("ALARM 10.0.0.3 port:1 RPT Warning");
        FaultManagerMBean fm = (FaultManagerMBean) proxy("FaultManager");
        final AlarmLogMBean log = (AlarmLogMBean) MBeanProxy.createInstance(fm.getAlarmProcessingFunctionMoid("AlarmLog"), admin);
        await(Integer.valueOf(1), new Callable<Object>() {
            public Object call() throws Exception {
                return Integer.valueOf(count(log.getAlarms(new NotExprFilter("AlarmId = 'RPT'"))));
            }
        });
        JasperPrint print = ((ReportManagerMBean) proxy("ReportManager")).generateReport("AlarmLog", new HashMap());
        List<String> texts = new ArrayList<String>();
        for (Object page : print.getPages()) {
            for (Object element : ((JRPrintPage) page).getElements()) {
                if (element instanceof JRPrintText) {
                    texts.add(((JRPrintText) element).getText());
                }
            }
        }
        assertTrue(texts.toString(), texts.contains("RPT"));
    }

    @Test
    public void auditLogAnswersQueries() throws Exception {
        MOID user = admin.create(new MOID("no.dravivio.coreim.usermgt.User", "audited", DB), null, null);
        admin.setAttribute(user, new Attribute("Name", "Audited"));
        AuditMBean audit = (AuditMBean) proxy("AuditLog");
        assertTrue(count(audit.getAuditRecords(new NotExprFilter("UserId = 'admin'"))) > 0);
        assertTrue(audit.getFunctionSet().contains("Configuration"));
    }

    @Test
    public void auditLogAnswersAMoidInequality() throws Exception {
        MOID user = admin.create(new MOID("no.dravivio.coreim.usermgt.User", "unequal", DB), null, null);
        admin.setAttribute(user, new Attribute("Name", "Unequal"));
        AuditMBean audit = (AuditMBean) proxy("AuditLog");
        assertTrue(count(audit.getAuditRecords(new NotExprFilter("Source <> '" + NE1 + "'"))) > 0);
    }

    @Test
    public void upgradeRequestedByMigrationIsDone() throws Exception {
        assertFalse(new File(NmServer.home().getParentFile(), "res/migration/upgrade.properties").exists());
        assertTrue(NmServer.log().contains("Upgrade procedyre done successfully."));
    }

    /** The client desktop's licence step (DesktopService.gotLicense) is refused by the server. */
    @Test
    public void desktopLicenceIsRefusedByTheServer() throws Exception {
        String feature = "NMClient_" + Release.getRelease();
        assertFalse(LicenseUtil.acquireLicense(feature, SubjectUtil.getSubject()));
        assertTrue(NmServer.log().contains("No valid licence for feature '" + feature + "'"));
    }

    /** The LCT client logs on to the server (its entry of login.config) and its licence step is refused. */
    @Test
    public void lctClientLogsOnToTheServerAndIsRefusedItsLicence() throws Exception {
        NmServer.login("LCTClient", "admin", "admin");
        assertFalse(LicenseUtil.acquireLicense("LCTClient_1.0", SubjectUtil.getSubject()));
        assertTrue(NmServer.log().contains("No valid licence for feature 'LCTClient_1.0'"));
    }

    /** The storage the server log viewer reads (ServerLogModule.gatherData) gives the server's log. */
    @Test
    public void serverLogStorageGivesTheServersLog() throws Exception {
        // read as the program's own work: a client profile has no policy for its storage
        javax.security.auth.Subject user = SubjectUtil.getSubject();
        SubjectUtil.setGlobalSubject(null);
        try {
            Object log = Storage.getInstance().getDatasource("serverlog").getBinaryResource("serverlog", "NMServer.log").getContent();
            assertTrue(new String((byte[]) log).contains("Created session admin@127.0.0.1"));
        } finally {
            SubjectUtil.setGlobalSubject(user);
        }
    }

    private static Object proxy(String name) throws Exception {
        return MBeanProxy.findInstance(new MOID(null, name, DB), admin);
    }

    private static int count(AxxIterator it) {
        int n = 0;
        while (it.hasNext()) {
            Object[] batch = it.next_n(50);
            if (batch == null || batch.length == 0) {
                break;
            }
            n += batch.length;
        }
        it.close();
        return n;
    }

    /**
     * Waits up to 30 s for the value.
     */
    private static void await(Object expected, Callable<Object> actual) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        Object value = actual.call();
        while (!expected.equals(value) && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            value = actual.call();
        }
        assertEquals(expected, value);
    }

    private static void send(String... lines) throws IOException {
        FileWriter w = new FileWriter(new File(NmServer.home().getParentFile(), "notifications.txt"), true);
        for (String line : lines) {
            w.write(line + "\n");
        }
        w.close();
    }
}
