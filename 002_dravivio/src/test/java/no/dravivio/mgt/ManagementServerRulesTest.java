package no.dravivio.mgt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.Permission;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import javax.security.auth.Subject;

import no.dravivio.common.as.BaseService;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.as.ServiceProfile;
import no.dravivio.common.as.TestProfile;
import no.dravivio.common.config.ConfigManagerImpl;
import no.dravivio.common.db.Storage;
import no.dravivio.common.msg.SystemException;
import no.dravivio.common.msg.ValidationException;
import no.dravivio.common.security.RolePrincipal;
import no.dravivio.il.db.impl.XmldbRelReader;
import no.dravivio.il.db.impl.XmldbRelWriter;
import no.dravivio.mgt.funcfac.AbstractMapperFunction;
import no.dravivio.mgt.funcfac.type.RangeTransformer;
import no.dravivio.mgt.impl.ManagementServerImpl;
import no.dravivio.mgt.impl.NotificationHandlerImpl;
import no.dravivio.mgt.notification.AVCNotification;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.SingleNotifListener;
import no.dravivio.mgt.notification.filter.AVCFilter;
import no.dravivio.mgt.notification.filter.TypeFilter;
import no.dravivio.mgt.query.AnyElement;
import no.dravivio.mgt.query.Loader;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;
import no.dravivio.mgt.relation.InvalidRelationIdException;
import no.dravivio.mgt.relation.InvalidRoleValueException;
import no.dravivio.mgt.relation.Relation;
import no.dravivio.mgt.relation.RelationServiceImpl;
import no.dravivio.mgt.relation.RelationType;
import no.dravivio.mgt.relation.RelationTypeNotFoundException;
import no.dravivio.mgt.relation.Role;
import no.dravivio.mgt.relation.RoleProp;
import no.dravivio.mgt.relation.RoleType;
import no.dravivio.mgt.security.PrincipalFunctionPolicy;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules behind the management server's jobs (constraints on set, batch modes, query paths,
 * relation read-back, notification filters), run in this JVM on the server's own services: the
 * container with the database resource (kept in memory), the relation service and the
 * notification handler.
 */
public class ManagementServerRulesTest {

    private static final String DEVICE = "test.Device";
    private static final RID DB = new RID("DBResource");

    private static ManagementServer server;
    private static RelationServiceImpl relations;
    private static NotificationHandlerImpl handler;

    private static final String MBEANS = "<MBeanDeployment>"
            + "<mbean class='" + DEVICE + "' description='A device' order='doc'>"
            + "<attribute name='Name' class='java.lang.String' access='read-write'/>"
            + "<attribute name='Level' class='java.lang.Integer' constraint='test.Level' access='read-write'/>"
            + "</mbean>"
            + "</MBeanDeployment>";

    private static final String CONSTRAINTS = "<constraints><int id='test.Level' val='1..10'/></constraints>";

    private static void write(File dir, String name, String text) throws IOException {
        FileWriter w = new FileWriter(new File(dir, name));
        w.write(text);
        w.close();
    }

    private static void start(String name, BaseService service, Properties props) {
        ServiceLocator.getInstance().bind(name, service);
        service.init(props);
        service.startup();
    }

    @BeforeClass
    public static void startServer() throws Exception {
        TestProfile.set(new ServiceProfile("JUnitServer"));
        File dir = File.createTempFile("mgt", "config");
        dir.delete();
        dir.mkdirs();
        dir.deleteOnExit();
        write(dir, "DEFAULT.mbeans.xml", MBEANS);
        write(dir, "DEFAULT.constraints.xml", CONSTRAINTS);

        Properties config = new Properties();
        config.setProperty("ConfigRoot", dir.getPath());
        config.setProperty("types", "mbeans, mbeanimpl, constraints, policy");
        config.setProperty("mbeans.loader", "no.dravivio.mgt.deploy.MBeanLoader");
        config.setProperty("mbeans.container", "no.dravivio.mgt.deploy.MBeanConfigContainer");
        config.setProperty("mbeanimpl.loader", "no.dravivio.mgt.deploy.MBeanImplLoader");
        config.setProperty("constraints.loader", "no.dravivio.common.val.ConstraintLoader");
        config.setProperty("constraints.container", "no.dravivio.common.val.ConstraintRepositoryImpl");
        config.setProperty("policy.loader", "no.dravivio.mgt.security.policy.XmlPolicyLoader");
        config.setProperty("policy.container", "no.dravivio.mgt.security.policy.PolicyConfigContainer");
        start("ConfigManager", new ConfigManagerImpl(), config);

        handler = new NotificationHandlerImpl();
        start("NotificationHandler", handler, new Properties());

        Properties containerProps = new Properties();
        containerProps.setProperty("DBResource.adapter", "no.dravivio.il.db.MemoryDbAdapter");
        start("MBeanContainer", new DefaultMBeanContainer(), containerProps);
        start("ResourceLocator", new DefaultResourceLocator(), new Properties());
        ManagementServerImpl ms = new ManagementServerImpl();
        start("ManagementServer", ms, new Properties());
        server = ms;
        relations = new RelationServiceImpl();
        start("RelationService", relations, new Properties());
        RoleType parent = new RoleType("parent", null, true, true, "", RoleProp.LOOSE_REL_DEPENDENCY);
        RoleType child = new RoleType("child", null, true, true, "", RoleProp.LOOSE_REL_DEPENDENCY);
        relations.addRelationType(new RelationType("AXXRelation", new RoleType[]{parent, child}));
    }

    @AfterClass
    public static void stopServer() {
        for (String name : new String[]{"ManagementServer", "RelationService", "MBeanContainer", "NotificationHandler"}) {
            ServiceLocator.getInstance().lookup(name, false).shutdown();
        }
        TestProfile.set(null);
    }

    private static MOID device(String oid) throws MBeanException {
        return server.create(new MOID(DEVICE, oid, DB), null, null);
    }

    @Test
    public void setIsCheckedAgainstTheConstraint() throws Exception {
        MOID dev = device("constrained");
        server.setAttributes(dev, attributes("Name", "first", "Level", Integer.valueOf(5)));
        assertEquals("first", server.getAttribute(dev, "Name"));
        try {
            server.setAttribute(dev, new Attribute("Level", Integer.valueOf(42)));
            fail("42 is outside 1..10");
        } catch (ValidationException e) {
            // refused
        }
        assertEquals(Integer.valueOf(5), server.getAttribute(dev, "Level"));
        try {
            server.setAttribute(dev, new Attribute("Colour", "red"));
            fail("no such attribute");
        } catch (AttributeNotFoundException e) {
            // refused
        }
    }

    private static AttributeList attributes(Object... nameValue) {
        AttributeList list = new AttributeList();
        for (int i = 0; i < nameValue.length; i += 2) {
            list.add((String) nameValue[i], nameValue[i + 1]);
        }
        return list;
    }

    @Test
    public void queryByMoidAndPathAndRelationsReadBack() throws Exception {
        MOID rack = device("rack");
        MOID card = device("card");
        relations.createRelation("rack-card", "AXXRelation", "parent", rack, "child", card);

        assertEquals(card, relations.getReferencedMBeans("AXXRelation", "parent", rack, "child", null)[0].getMOID());
        assertEquals(1, relations.findReferencingRelations(card, "AXXRelation", "child").size());

        MOID loose = server.create(new MOID(DEVICE, "loose", null), null, null);
        assertEquals(DB, loose.getResourceId());
        MOIDList devices = server.queryMBeans(new MOID(DEVICE, null, DB));
        assertTrue(devices.contains(rack) && devices.contains(card) && devices.contains(loose));
        assertEquals(card, server.queryMBeans(new QueryPath(rack, null)).getMOID(0));
        QueryPath up = new QueryPath(new QueryPathElement[]{new QueryPathElement(null, "child", "parent", card, null),
                new AnyElement()});
        assertEquals(rack, server.queryMBeans(up).getMOID(0));

        try {
            relations.createRelation("rack-card-2", "NoSuchRelation", "parent", rack, "child", card);
            fail("unknown relation type");
        } catch (RelationTypeNotFoundException e) {
            // refused
        }
        // the MBeans of an NE not loaded: no resource would keep the relation
        RID notLoaded = new RID("127.0.0.99");
        try {
            relations.createRelation("ne-card", "AXXRelation", "parent", new MOID(DEVICE, "ne", notLoaded), "child",
                    new MOID(DEVICE, "card", notLoaded));
            fail("no resource keeps the relation");
        } catch (InvalidRoleValueException e) {
            // refused
        }
    }

    private static Batch batch(int mode, MOID dev) throws MBeanException {
        Batch b = new Batch(mode);
        b.setAttribute(dev, new Attribute("Level", Integer.valueOf(3)));
        b.setAttribute(dev, new Attribute("Level", Integer.valueOf(99)));
        b.setAttribute(dev, new Attribute("Name", "after"));
        return b;
    }

    @Test
    public void batchModeOneStopsAtTheFirstFailureModeTwoGoesOn() throws Exception {
        MOID dev = device("batched");
        Batch failFast = batch(Batch.OPMODE_FAIL_FAST, dev);
        try {
            server.executeBatch(failFast);
            fail("the second set is outside the constraint");
        } catch (SystemException e) {
            // the first failure ends the batch
        }
        assertFalse(failFast.getBatchList().get(0).hasErrors());
        assertTrue(failFast.getFirstBatchOpWithError() == failFast.getBatchList().get(1));
        assertNull(server.getAttribute(dev, "Name"));

        Batch bestEffort = batch(Batch.OPMODE_BEST_EFFORT, dev);
        try {
            server.executeBatch(bestEffort);
        } catch (SystemException e) {
            // the failure is reported after the rest ran
        }
        assertTrue(bestEffort.getBatchList().get(1).hasErrors());
        assertEquals("after", server.getAttribute(dev, "Name"));
        assertEquals(Integer.valueOf(3), server.getAttribute(dev, "Level"));
    }

    @Test
    public void attributeChangeAndDeletionReachTheListener() throws Exception {
        MOID watched = device("watched");
        MOID other = device("other");
        final List<Notification> got = new ArrayList<Notification>();
        SingleNotifListener listener = new SingleNotifListener() {
            public void handleNotification(Notification n, Object handback) {
                got.add(n);
            }
        };
        server.addNotificationListener(listener, new AVCFilter(watched), null);
        TypeFilter deletions = new TypeFilter(1);
        server.addNotificationListener(listener, deletions, null);
        try {
            server.setAttribute(other, new Attribute("Name", "not watched"));
            server.setAttribute(watched, new Attribute("Name", "watched"));
            assertEquals(1, got.size());
            assertEquals("watched", ((AVCNotification) got.get(0)).getAttributeList().getValue("Name"));

            server.delete(watched);
            assertEquals(2, got.size());
            assertEquals(watched, got.get(1).getSource());
            assertTrue(server.queryMBeans(watched).isEmpty());
        } finally {
            server.removeNotificationListener(listener);
        }
    }

    @Test
    public void rangeFunctionMapsTheInputRangeOntoTheOutputRange() {
        AbstractMapperFunction f = (AbstractMapperFunction) new RangeTransformer().createFunction("level", "test");
        f.addFunctionMap("[10-20]", "[0-100]");
        assertEquals(Integer.valueOf(0), f.transform(Integer.valueOf(10)));
        assertEquals(Integer.valueOf(100), f.transform(Integer.valueOf(20)));
    }

    @Test
    public void loaderKeepsRelationsOfPairsWithJoinedIdsApart() throws Exception {
        final MOID[] d = {device("1"), device("12"), device("11"), device("2")};
        Loader loader = new Loader() {
            public MOIDList queryMBeans(QueryPath query) {
                try {
                    addRelation(d[0], d[1]);
                    addRelation(d[2], d[3]);
                } catch (InvalidRelationIdException e) {
                    throw new IllegalStateException(e);
                }
                return getChildren(d[0]);
            }
        };
        loader.setResource(((MBeanContainer) ServiceLocator.getInstance().lookup("MBeanContainer", true)).getMResource(DB));
        MOIDList children = loader.queryMBeans(null);
        assertEquals(1, children.size());
        assertEquals(d[1], children.getMOID(0));
    }

    @Test
    public void relationsWrittenForAResourceAreReadBackForIt() throws Exception {
        File dir = File.createTempFile("mgt", "mbeans");
        dir.delete();
        new File(dir, "mbeans").mkdirs();
        write(dir, "persistence.xml", "<data-sources><data-source name='mbeans'><connection uri='xmldb:axxlocal://"
                + new File(dir, "mbeans").getPath().replace('\\', '/')
                + "' class='no.dravivio.common.db.xmldb.local.DatabaseImpl' priority='1'/></data-source></data-sources>");
        System.setProperty("dravivio.common.db.junit", "true");
        System.setProperty(Storage.CONFIG_FILE_PROP, new File(dir, "persistence.xml").getPath());
        try {
            RID ne = new RID("NE1");
            List rels = new ArrayList();
            rels.add(new Relation("r1", "AXXRelation", new Role("parent", new MOID(DEVICE, "a", ne)),
                    new Role("child", new MOID(DEVICE, "b", ne))));
            new XmldbRelWriter(ne, null).write(rels);
            Collection read = new XmldbRelReader(ne, null).read();
            assertEquals(1, read.size());
            assertEquals("r1", ((Relation) read.iterator().next()).getId());
        } finally {
            ((Storage) Storage.getInstance()).cleanUp();
            System.clearProperty("dravivio.common.db.junit");
            System.clearProperty(Storage.CONFIG_FILE_PROP);
        }
    }

    @Test
    public void removedPermissionsOfAPrincipalAreNoLongerGranted() {
        PrincipalFunctionPolicy policy = new PrincipalFunctionPolicy();
        RolePrincipal role = new RolePrincipal("Tester");
        Permission read = new RuntimePermission("read");
        Permission write = new RuntimePermission("write");
        policy.addPermission(role, read);
        policy.addPermission(role, write);
        policy.removePermission(role, write);
        assertTrue(granted(policy, role, read));
        assertFalse(granted(policy, role, write));
        policy.removePermissions(role);
        assertFalse(granted(policy, role, read));
    }

    private static boolean granted(final PrincipalFunctionPolicy policy, Principal principal, final Permission perm) {
        Subject subject = new Subject();
        subject.getPrincipals().add(principal);
        final ProtectionDomain domain = new ProtectionDomain(null, null, null, new Principal[]{principal});
        return Subject.doAs(subject, new PrivilegedAction<Boolean>() {
            public Boolean run() {
                return policy.implies(domain, perm);
            }
        });
    }
}
