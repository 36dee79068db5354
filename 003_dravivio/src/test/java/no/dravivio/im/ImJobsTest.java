package no.dravivio.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import no.dravivio.bs.fm.FaultManagerMBean;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.ResourceDescriptorFactory;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.common.val.AxxValue;
import no.dravivio.coreim.domain.Domain;
import no.dravivio.coreim.domain.DomainMBean;
import no.dravivio.coreim.domain.UnmanagedDomainMBean;
import no.dravivio.coreim.usermgt.UserMBean;
import no.dravivio.il.uma.NmServer;
import no.dravivio.im.common.AlarmExprFilter;
import no.dravivio.im.common.IpMask;
import no.dravivio.im.common.SPCBKLM;
import no.dravivio.im.common.fabric.IEntityDomainManagerMBean;
import no.dravivio.im.common.fabric.ObjectTypeHandlerRedirector;
import no.dravivio.im.common.feedback.IMultiStatusFeedback;
import no.dravivio.im.common.wfm.Activity;
import no.dravivio.im.common.wfm.WFEngine;
import no.dravivio.im.common.wfm.WFFactoryMBean;
import no.dravivio.im.util.AlarmTransformer;
import no.dravivio.im.util.NotifTransformer;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.InvalidAttributeValueException;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.TableRef;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.Duration;
import no.dravivio.mgt.notification.filter.NotExprFilter;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the information model, run against the NMServer profile (NmServer, no licence
 * installed) with a stand-in AXXEDGE loaded at {@link #NE} and three more stand-ins the server has
 * not loaded: one in the network of a discovery entry, one added by address, one managed by its NE object.
 */
public class ImJobsTest {
    private static final RID DB = new RID("DBResource");
    private static final String NE = "127.0.0.31";
    private static final String DISCOVERED = "127.0.0.32";
    private static final String ADDED = "127.0.0.33";
    private static final String MANAGED = "127.0.0.34";
    private static final String USER = "no.dravivio.coreim.usermgt.User";
    private static final String DOMAIN = "no.dravivio.coreim.domain.Domain";
    private static final String REFUSAL = "The server is not licensed with feature NMServer_";

    private static ManagementServer admin;
    private static final List<Process> others = new ArrayList<Process>();

    @BeforeClass
    public static void start() throws Exception {
        admin = NmServer.start(NE);
        File bin = new File(NmServer.home().getParentFile(), "bin");
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        for (String ip : new String[] {DISCOVERED, ADDED, MANAGED}) {
            others.add(new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", cp,
                "no.dravivio.stubs.ne.StandInNE", "AXXEDGE", "../res/config/sim/127.0.0.2.sim", ip + ":161")
                .directory(bin).redirectErrorStream(true).redirectOutput(new File(bin, "../ne-" + ip + ".log")).start());
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        NmServer.stop();
        for (Process p : others) {
            p.destroy();
            p.waitFor();
        }
    }

    @Test
    public void userRightsFollowTheRoleAndTheDomainsOfTheUser() throws Exception {
        MOID ops = admin.create(new MOID(DOMAIN, "Ops", DB), null, null);
        MOID lab = admin.create(new MOID(DOMAIN, "Lab", DB), null, null);
        MOID root = admin.queryMBeans(new MOID(null, "eqroot", new RID(NE))).getMOID(0);
        admin.invoke(lab, "addNE", new Object[] {root}, new String[] {MOID.class.getName()});
        MOID op = admin.create(new MOID(USER, "op", DB), null, null);
        admin.setAttribute(op, new Attribute("Password", "op"));
        // the role set as the user management sets it
        UserMBean user = (UserMBean) MBeanProxy.createInstance(op, admin);
        user.setRole(new AxxStringEnum("Operator"));
        admin.setAttribute(op, new Attribute("Domains", "Ops"));
        // the roles a user may have are those of the "Roles" container
        AxxStringEnum role = (AxxStringEnum) admin.getAttribute(op, "Role");
        assertEquals("Operator", role.value());
        assertEquals(Arrays.asList("Administrator", "Guest", "Operator"), values(role.getConstraint().getAxxValueSet()));

        ManagementServer operator = NmServer.login("op", "op");
        operator.setAttribute(ops, new Attribute("Description", "operated"));
        assertEquals("operated", admin.getAttribute(ops, "Description"));
        assertRefused(operator, lab, new Attribute("Description", "not mine"));
        assertRefused(operator, root, new Attribute("NativeName", "not mine"));
        assertRefused(operator, op, new Attribute("Domains", "Ops,Lab"));

        admin.setAttribute(op, new Attribute("Domains", "Ops,Lab"));
        operator.setAttribute(lab, new Attribute("Description", "now mine"));
        assertEquals("now mine", admin.getAttribute(lab, "Description"));

        // as a guest the same user changes nothing, not even in its domains
        user.setRole(new AxxStringEnum("Guest"));
        assertRefused(NmServer.login("op", "op"), ops, new Attribute("Description", "guest"));
        try {
            admin.setAttribute(op, new Attribute("Role", Integer.valueOf(0)));
            fail("a role of a number set");
        } catch (InvalidAttributeValueException expected) {
            // the role is a name
        }
        // a user nobody gave a role has none
        MOID none = admin.create(new MOID(USER, "none", DB), null, null);
        admin.setAttribute(none, new Attribute("Password", "none"));
        assertRefused(NmServer.login("none", "none"), ops, new Attribute("Description", "no role"));
    }

    private static void assertRefused(ManagementServer ms, MOID moid, Attribute attribute) throws Exception {
        try {
            ms.setAttribute(moid, attribute);
            fail(attribute.getName() + " of " + moid + " set");
        } catch (AccessControlException expected) {
            // refused
        }
    }

    private static List<String> values(AxxValue[] set) {
        List<String> rc = new ArrayList<String>();
        for (AxxValue v : set) {
            rc.add(String.valueOf(v.getValue()));
        }
        Collections.sort(rc);
        return rc;
    }

    /** The NE object of the TMN tree ("NE:<ip>") manages its NE: it is related to the NE's root and keeps its label. */
    @Test
    public void neObjectManagesItsNeAndKeepsItsLabel() throws Exception {
        MOID ne = admin.create(new MOID("no.dravivio.im.NE", "NE:" + MANAGED, DB), null, null);
        AttributeList atts = new AttributeList();
        atts.add("IPAddress", MANAGED);
        atts.add("CommunityString", "public");
        atts.add("User", "admin");
        atts.add("Password", "public");
        admin.setAttributes(ne, atts);
        admin.setAttribute(ne, new Attribute("Manage", new AxxEnum(0, "no.dravivio.im.NE:Manage")));
        MOID root = admin.queryMBeans(new MOID(null, "eqroot", new RID(MANAGED))).getMOID(0);
        assertTrue(admin.queryMBeans(new QueryPath(new QueryPathElement[] {
            new QueryPathElement("EQ_NE_RELATION", "parent", "child", root, null)})).contains(ne));
        // the label the NE's root makes of its location (sysLocation of the stand-in's values)
        String label = (String) admin.getAttribute(root, "Label");
        assertTrue(label, label != null && label.startsWith("Lab rack 3"));
        assertEquals(label, admin.getAttribute(ne, "Label"));
    }

    /** A PM monitor row reaches the PM manager with its type and sources: without the licence pm_1.0 it has no scheduler to run it. */
    @Test
    public void pmMonitorRowIsHandedToThePmManagerUpToTheLicence() throws Exception {
        MOID pm = admin.queryMBeans(new MOID(null, "PerformanceManagement", DB)).getMOID(0);
        AxxMBTableMBean monitors = (AxxMBTableMBean) MBeanProxy.createInstance(
            ((TableRef) admin.getAttribute(pm, "Monitors")).getMoid(), admin);
        MOIDList sources = new MOIDList();
        sources.add(admin.queryMBeans(new MOID(null, "eqroot", new RID(NE))).getMOID(0));
        AttributeList monitor = new AttributeList();
        monitor.add("MonitorType", new AxxEnum(0, "no.dravivio.bs.pm.MonitorConfig:MonitorType"));
        monitor.add("Interval", Integer.valueOf(900));
        monitor.add("Suspend", Boolean.FALSE);
        monitor.add("Source", sources);
        try {
            monitors.addRow(monitor);
            fail("monitor added without licence");
        } catch (InvalidAttributeValueException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("scheduler"));
        }
        assertEquals(0, monitors.getRows().length);
    }

    @Test
    public void discoveryEntryIsRefusedWithoutLicenceAndStartsNoNe() throws Exception {
        assertTrue(NmServer.log().contains(REFUSAL));
        final int refusals = count(NmServer.log(), REFUSAL);
        MOID discovery = admin.queryMBeans(new MOID(null, "Discovery", DB)).getMOID(0);
        AxxMBTableMBean entries = (AxxMBTableMBean) MBeanProxy.createInstance(
            ((TableRef) admin.getAttribute(discovery, "Entries")).getMoid(), admin);
        AttributeList entry = new AttributeList();
        entry.add("Network", new IpMask(DISCOVERED, 32));
        entry.add("ScanInterval", new AxxEnum(0, "no.dravivio.im.discovery.DiscoveryEntry:ScanInterval"));
        entries.addRow(entry);
        await(Boolean.TRUE, new Callable<Object>() {
            public Object call() throws Exception {
                return Boolean.valueOf(count(NmServer.log(), REFUSAL) > refusals);
            }
        });
        Thread.sleep(2000);
        assertTrue(admin.queryMBeans(new MOID(null, "eqroot", new RID(DISCOVERED))).isEmpty());
    }

    @Test
    public void nesAreAddedByAddressWithoutDiscovery() throws Exception {
        MOID ems = admin.queryMBeans(new MOID(null, "ems", DB)).getMOID(0);
        MOID added = (MOID) admin.invoke(ems, "addEquipment", new Object[] {ADDED}, new String[] {String.class.getName()});
        assertEquals(new MOID("no.dravivio.im.AXXEDGE.AXXEDGE648", "eqroot", new RID(ADDED)), added);
        // a second time the NE is there already: it is not loaded again
        assertEquals(null, admin.invoke(ems, "addEquipment", new Object[] {ADDED}, new String[] {String.class.getName()}));
        assertFalse(NmServer.log().contains("EMS-ManagedElement" + ADDED + " exists"));

        MOID axxNe = admin.queryMBeans(new MOID(null, "axxNe", DB)).getMOID(0);
        String[] sig = {String.class.getName(), String.class.getName()};
        MOID test = (MOID) admin.invoke(axxNe, "addNe", new Object[] {ADDED, "public"}, sig);
        assertEquals(new MOID("no.dravivio.im.AXXEDGE.AXXEDGE648", "eqroot", new RID("TST:" + ADDED)), test);
        assertEquals(test, admin.invoke(axxNe, "addNe", new Object[] {ADDED, "public"}, sig));
    }

    @Test
    public void crossConnectsSentByTheNeOverTcpAreQueriedFromTheXcTable() throws Exception {
        MOID fabric = admin.queryMBeans(new MOID(null, "newXcFabric", new RID(NE))).getMOID(0);
        AttributeList where = new AttributeList();
        where.add("Layer", Integer.valueOf(1));
        // type 3: drop-and-continue cross-connects, which the NE gives only by bulk transfer
        String[] select = {"A", "B", "Description"};
        AxxIterator rows = (AxxIterator) admin.invoke(fabric, "query", new Object[] {3, select, where},
            new String[] {"int", String[].class.getName(), "no.dravivio.common.expr.IWhere"});
        List<AttributeList> dc = new ArrayList<AttributeList>();
        while (rows.hasNext()) {
            for (Object o : rows.next_n(10)) {
                dc.add((AttributeList) o);
            }
        }
        rows.close();
        assertEquals(1, dc.size());
        assertEquals(new SPCBKLM("1/1/1.1.1.3.1"), dc.get(0).getValue("A"));
        assertEquals(new SPCBKLM("2/3/1.1.1.1.1"), dc.get(0).getValue("B"));
        assertEquals("DC to E1 2.3", dc.get(0).getValue("Description"));
        String ne = new String(Files.readAllBytes(new File(NmServer.home().getParentFile(), "ne-" + NE + ".log").toPath()), "UTF-8");
        assertTrue(ne, ne.contains("Bulk sent AXXEDGE.xcdata.xml compressed"));
    }

    @Test
    public void notificationGatewayRunsNoCommandWithoutLicence() throws Exception {
        File ran = new File(NmServer.home(), "gateway-ran");
        MOID gateway = admin.queryMBeans(new MOID(null, "NotificationGateway", DB)).getMOID(0);
        AxxMBTableMBean commands = (AxxMBTableMBean) MBeanProxy.createInstance(
            ((TableRef) admin.getAttribute(gateway, "Configuration")).getMoid(), admin);
        MOID command = commands.addRow(new AttributeList());
        AttributeList config = new AttributeList();
        config.add("AlarmFilter", new AlarmExprFilter("AlarmId = '1.4.1'"));
        config.add("ExecutableCommand", "touch " + ran.getPath());
        config.add("ParameterFormat", new AxxEnum(0, "no.dravivio.im.common.notifgw.Configuration:ParameterFormat"));
        config.add("Enabled", Boolean.TRUE);
        admin.setAttributes(command, config);

        NmServer.ne(NE, "trap v1 1.3.6.1.4.1.7546.1.4.1.2.11.1 6 1 axxEdgeTrapAlarmTrapNumber.0=11 axxEdgeTrapAlarmMoClass.0=4"
            + " axxEdgeTrapAlarmSlotNumber.0=1 axxEdgeTrapAlarmPortNumber.0=1 axxEdgeTrapAlarmAlarmId.0=1"
            + " axxEdgeTrapAlarmSeverity.0=3 axxEdgeTrapAlarmDescription.0=LOS");
        final FaultManagerMBean fm = (FaultManagerMBean) MBeanProxy.findInstance(new MOID(null, "FaultManager", DB), admin);
        final MOID port = new MOID("no.dravivio.im.AXXEDGE.sdh.SDHPort", "sdh:1.1", new RID(NE));
        await(Boolean.TRUE, new Callable<Object>() {
            public Object call() throws Exception {
                return Boolean.valueOf(alarmed(fm, port));
            }
        });
        Thread.sleep(3000);
        assertFalse("the gateway ran its command", ran.exists());
    }

    private static boolean alarmed(FaultManagerMBean fm, MOID source) throws Exception {
        AxxIterator it = fm.getActiveAlarms(new NotExprFilter("AlarmId = '1.4.1'"));
        try {
            while (it.hasNext()) {
                for (Object o : it.next_n(50)) {
                    if (source.equals(((AlarmNotification) o).getSource())) {
                        return true;
                    }
                }
            }
        } finally {
            it.close();
        }
        return false;
    }

    @Test
    public void publishingWorkflowOfTheWorkflowFactoryReachesItsEndState() throws Exception {
        WFFactoryMBean factory = (WFFactoryMBean) MBeanProxy.createInstance(
            admin.queryMBeans(new MOID(null, "WorkflowFactory", DB)).getMOID(0), admin);
        WFEngine pub = factory.createWorkflowEngine("PUB");
        assertEquals(WFEngine.WF_INCOMPLETE, pub.getWorkflowState());
        List<File> files = new ArrayList<File>(Arrays.asList(new File("map.xml")));
        pub.set("Source List", files);
        pub.set("Destination Directory", ResourceDescriptorFactory.create(NmServer.home().toURI().toURL(), true));
        assertEquals(WFEngine.WF_COMPLETE, pub.getWorkflowState());

        final List<Object> published = new ArrayList<Object>();
        assertTrue(pub.commit(new IStatusFeedback() {
            public void setStatusText(String text) {
            }

            public void setStatusText(String text, int mode) {
            }

            public void setStatusProgress(int progress) {
            }

            public void setStatus(Object id, Object statusValue) {
                published.add(id + " -> " + statusValue);
            }
        }));
        assertEquals(WFEngine.WF_COMMITTED, pub.getWorkflowState());
        assertEquals(1, published.size());
    }

    /** What the desktop's domain commands (Mgt.CreateDomain, Mgt.MoveToDomain) ask of the server. */
    @Test
    public void domainsAreCreatedByTheTmnAndAnNeMovesBetweenThem() throws Exception {
        AXXTMNMBean tmn = (AXXTMNMBean) MBeanProxy.findInstance(new MOID("no.dravivio.im.AXXTMN", null, DB), admin);
        MOID core = tmn.createDomain("Core");
        assertEquals(new MOID(DOMAIN, "Core", DB), core);
        assertEquals(1, admin.queryMBeans(Domain.getUnmanagedDomain(core)).size());
        try {
            tmn.createDomain("Core");
            fail("domain Core made twice");
        } catch (MBeanException expected) {
            // "Domain allready exists"
        }
        try {
            tmn.createDomain("  ");
            fail("a domain of no name made");
        } catch (IllegalArgumentException expected) {
            // a name of only spaces is no name
        }
        MOID root = admin.queryMBeans(new MOID(null, "eqroot", new RID(NE))).getMOID(0);
        DomainMBean from = (DomainMBean) MBeanProxy.createInstance(core, admin);
        DomainMBean to = (DomainMBean) MBeanProxy.createInstance(tmn.createDomain("Edge"), admin);
        from.moveTo(root);
        to.moveTo(root);
        assertFalse(from.listNEs().contains(root));
        assertTrue(to.listNEs().contains(root));
    }

    /** An NE object moved to the unmanaged NEs of a domain leaves the domain it was in. */
    @Test
    public void neObjectMovedToTheUnmanagedNesOfADomainLeavesItsFormerDomain() throws Exception {
        AXXTMNMBean tmn = (AXXTMNMBean) MBeanProxy.findInstance(new MOID("no.dravivio.im.AXXTMN", null, DB), admin);
        MOID spare = tmn.createDomain("Spare");
        MOID ne = admin.create(new MOID("no.dravivio.im.NE", "NE:127.0.0.35", DB), null, null);
        DomainMBean managed = (DomainMBean) MBeanProxy.createInstance(spare, admin);
        managed.addNE(ne);
        UnmanagedDomainMBean unmanaged = (UnmanagedDomainMBean) MBeanProxy.createInstance(Domain.getUnmanagedDomain(spare), admin);
        unmanaged.moveTo(ne);
        assertFalse(managed.listNEs().contains(ne));
        assertTrue(unmanaged.listNEs().contains(ne));
    }

    /** The port of a link end (PTP) set to none reads as none. */
    @Test
    public void portOfALinkEndClearedReadsAsNone() throws Exception {
        MOID ptp = admin.create(new MOID("no.dravivio.im.common.PTP", "PTP:cleared", DB), null, null);
        MOID port = admin.queryMBeans(new MOID("no.dravivio.im.AXXEDGE.sdh.SDHPort", null, new RID(NE))).getMOID(0);
        admin.setAttribute(ptp, new Attribute("PTP", port));
        assertEquals(port, admin.getAttribute(ptp, "PTP"));
        admin.setAttribute(ptp, new Attribute("PTP", null));
        assertEquals(null, admin.getAttribute(ptp, "PTP"));
    }

    /** The topology discovery wizard's workflow: its scope lists the NE, and a discovery of it ends. */
    @Test
    public void topologyDiscoveryWorkflowCollectsTheLinksOfTheSelectedNe() throws Exception {
        WFFactoryMBean factory = (WFFactoryMBean) MBeanProxy.findInstance(new MOID(null, "WorkflowFactory", DB), admin);
        WFEngine tplgy = factory.createWorkflowEngine("TPLGY");
        tplgy.set("DiscoveryType", new AxxEnum(2));
        AxxIterator scope = (AxxIterator) tplgy.fetch("DiscoveryScope", (IStatusFeedback) null);
        MOID root = admin.queryMBeans(new MOID(null, "eqroot", new RID(NE))).getMOID(0);
        while (scope.hasNext()) {
            for (Object o : scope.next_n(10)) {
                AttributeList row = (AttributeList) o;
                if (root.equals(row.getValue("NE"))) {
                    row.set("Selected", Boolean.TRUE);
                    tplgy.set("DiscoveryScope", row);
                }
            }
        }
        // the scope page is done once an NE is selected
        assertEquals(Activity.STATE_OK, tplgy.getActivity("START_SCOPE").getState());
        assertEquals(Boolean.FALSE, tplgy.get("DataCollectionComplete"));
        tplgy.fetch("Discovery", (IMultiStatusFeedback) null);
        assertEquals(Boolean.TRUE, tplgy.get("DataCollectionComplete"));
    }

    /** A redirector of the two-argument constructor (no name map) passes the where attributes on by their names. */
    @Test
    public void redirectorWithoutNameMapQueriesWithTheWhereAttributes() throws Exception {
        final Object[] where = new Object[1];
        IEntityDomainManagerMBean target = (IEntityDomainManagerMBean) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {IEntityDomainManagerMBean.class}, (proxy, method, args) -> {
                where[0] = args[2];
                return null;
            });
        AttributeList slot = new AttributeList();
        slot.add("Slot", 2);
        new ObjectTypeHandlerRedirector(target, 1).query(null, slot);
        assertEquals(2, ((AttributeList) where[0]).getValue("Slot"));
    }

    /** A duration of 30 days is presented as 720 hours. */
    @Test
    public void durationOfThirtyDaysIsPresentedInHours() {
        String text = new AlarmTransformer(NotifTransformer.MODE_PRESENTATION) {
            public String toString() {
                return getDuration(new Duration(30L * 24 * 3600 * 1000));
            }
        }.toString();
        assertTrue(text, text.startsWith("720h "));
    }

    private static int count(String text, String part) {
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            n++;
        }
        return n;
    }

    /** Waits up to 30 s for the value. */
    private static void await(Object expected, Callable<Object> actual) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        Object value = actual.call();
        while (!expected.equals(value) && System.currentTimeMillis() < end) {
            Thread.sleep(250);
            value = actual.call();
        }
        assertEquals(expected, value);
    }
}
