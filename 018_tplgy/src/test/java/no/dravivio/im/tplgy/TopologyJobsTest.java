package no.dravivio.im.tplgy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.il.uma.NmServer;
import no.dravivio.im.tplgy.link.LinkCreateInfo;
import no.dravivio.im.tplgy.link.LinkManagerMBean;
import no.dravivio.im.tplgy.link.LinkQuery;
import no.dravivio.im.tplgy.link.TrunkCreateInfo;
import no.dravivio.im.tplgy.link.TrunkQuery;
import no.dravivio.im.tplgy.util.SNCNode;
import no.dravivio.im.tplgy.util.SNCStructureDataProvider;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.relation.RelationService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the topology from the server's start, with two stand-in AXXEDGE NEs: links between
 * SDH ports of the two NEs, the trunk that groups them, queries by type, deletion; the link
 * validator; link discovery by path trace (both NEs serve the same values, whose path traces link
 * the two SDH ports of one NE, so the test gives ports sections with the traces of a link between
 * the two NEs, related to the ports before their own sections and so read by the discovery).
 */
public class TopologyJobsTest {

    private static final String SDH_PORT = "no.dravivio.im.AXXEDGE.sdh.SDHPort";
    private static final String NE1 = "127.0.1.14";
    private static final String NE2 = "127.0.1.18";

    private static ManagementServer admin;
    private static LinkManagerMBean links;

    @BeforeClass
    public static void startServer() throws Exception {
        // the validator's first run after 2 s, then every 2 s
        NmServer.edit("services.xml", "\"tplgy.link.LinkValidator.InitialSleep\" value=\"60000\"",
            "\"tplgy.link.LinkValidator.InitialSleep\" value=\"2000\"");
        NmServer.edit("services.xml", "\"tplgy.link.LinkValidator.RunInterval\" value=\"900000\"",
            "\"tplgy.link.LinkValidator.RunInterval\" value=\"2000\"");
        // path traces of SDH ports: a section of the port (AXXRelation child) refers to its trace
        NmServer.edit("mgt/DEFAULT.mbeans.xml", "<MBeanDeployment>", "<MBeanDeployment>"
            + "<mbean class=\"test.tplgy.Section\"><attribute name=\"PathTrace\" class=\"no.dravivio.mgt.MOID\" access=\"rw\"/></mbean>"
            + "<mbean class=\"test.tplgy.Trace\"><attribute name=\"PathTraceTransmitted\" class=\"java.lang.String\" access=\"rw\"/>"
            + "<attribute name=\"PathTraceReceived\" class=\"java.lang.String\" access=\"rw\"/></mbean>");
        admin = NmServer.start(NE1, NE2);
        MOID manager = admin.queryMBeans(new MOID(null, "LinkManager", null)).getMOID(0);
        links = (LinkManagerMBean) MBeanProxy.createInstance(manager, admin);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        NmServer.stop();
    }

    private static MOID port(String ne, int i) {
        MOIDList ports = admin.queryMBeans(new MOID(SDH_PORT, null, new RID(ne)));
        return ports.getMOID(i);
    }

    private static MOID ne(String ne) {
        return admin.queryMBeans(new MOID(null, "eqroot", new RID(ne))).getMOID(0);
    }

    private static MOID createLink(String label, MOID a, MOID z) throws Exception {
        LinkCreateInfo link = new LinkCreateInfo();
        link.setUserLabel(label);
        link.setAPort(a);
        link.setZPort(z);
        link.setPhysicalMedia(new AxxEnum(0, "no.dravivio.im.tplgy.link.TopologyLink:PhysicalMedia"));
        link.setLayerRate(new AxxEnum(1, "no.dravivio.im.AXXEDGE.sdh.SDHPort:SdhRate"));
        link.set("Origin", new AxxStringEnum("user", "no.dravivio.im.tplgy.link.Origin"));
        return links.create(LinkManagerMBean.KIND_LINK, link, null);
    }

    /** The Id column of a query's rows. */
    private static List<Object> ids(AxxIterator rows) {
        List<Object> result = new ArrayList<Object>();
        while (rows.hasNext()) {
            Object[] some = rows.next_n(10);
            for (int i = 0; i < some.length; i++) {
                result.add(((AttributeList) some[i]).getValue("Id"));
            }
        }
        rows.close();
        return result;
    }

    @Test
    public void linksBetweenTwoNesJoinTheirTrunkAndAreQueriedAssociatedAndDeleted() throws Exception {
        TrunkCreateInfo create = new TrunkCreateInfo();
        create.setANe(ne(NE2));
        create.setZNe(ne(NE1));
        create.set("UserLabel", "edge-2 <-> edge-1");
        MOID trunk = links.create(LinkManagerMBean.KIND_TRUNK, create, null);

        MOID first = createLink("first", port(NE1, 0), port(NE2, 0));
        assertEquals(ne(NE1), admin.getAttribute(first, "ANe"));
        assertEquals(ne(NE2), admin.getAttribute(first, "ZNe"));
        // a second link between the same NEs puts both in their trunk (found either way round)
        MOID second = createLink("second", port(NE1, 1), port(NE2, 1));
        assertEquals(Integer.valueOf(2), admin.getAttribute(trunk, "LinkCount"));

        TrunkQuery trunks = new TrunkQuery();
        trunks.setA_NE(ne(NE2));
        assertEquals(Arrays.asList(trunk), ids(links.query(LinkManagerMBean.KIND_TRUNK, new String[] {"Id"}, trunks)));
        LinkQuery inTrunk = new LinkQuery();
        inTrunk.setTrunkParent(trunk);
        assertEquals(2, ids(links.query(LinkManagerMBean.KIND_LINK, new String[] {"Id"}, inTrunk)).size());
        LinkQuery fromNe1 = new LinkQuery();
        fromNe1.setA_NE(ne(NE1));
        assertEquals(2, ids(links.query(LinkManagerMBean.KIND_LINK, new String[] {"Id"}, fromNe1)).size());

        MOIDList one = new MOIDList();
        one.add(second);
        assertTrue(links.disassociate(trunk, one).booleanValue());
        assertEquals(Integer.valueOf(1), admin.getAttribute(trunk, "LinkCount"));
        assertTrue(links.associate(trunk, one).booleanValue());
        assertEquals(Integer.valueOf(2), admin.getAttribute(trunk, "LinkCount"));

        // a trunk left with one link goes with the other
        links.delete(first, Boolean.FALSE, null);
        assertTrue(admin.queryMBeans(new MOID("no.dravivio.im.tplgy.link.Trunk", null, null)).isEmpty());
        links.delete(second, Boolean.FALSE, null);
        assertTrue(ids(links.query(LinkManagerMBean.KIND_LINK, new String[] {"Id"}, fromNe1)).isEmpty());
    }

    /** The test structure's links are made between the ports of its own NEs, which this server has not. */
    @Test
    public void testStructureIsMadeBetweenItsOwnNes() throws Exception {
        try {
            links.getCreateStructure();
            fail("structure made without its NEs");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("sdh:1.1,TST:192.168.0."));
        }
    }

    @Test
    public void linkStaysInItsTrunkAndOnlyLinksJoinTrunks() throws Exception {
        MOID first = createLink("first", port(NE1, 0), port(NE2, 0));
        MOID second = createLink("second", port(NE1, 1), port(NE2, 1));
        TrunkQuery between = new TrunkQuery();
        between.setA_NE(ne(NE1));
        MOID trunk = (MOID) ids(links.query(LinkManagerMBean.KIND_TRUNK, new String[] {"Id"}, between)).get(0);
        TrunkCreateInfo create = new TrunkCreateInfo();
        create.setANe(ne(NE2));
        create.setZNe(ne(NE1));
        MOID other = links.create(LinkManagerMBean.KIND_TRUNK, create, null);
        try {
            MOIDList one = new MOIDList();
            one.add(first);
            assertTrue(links.associate(other, one).booleanValue());
            assertEquals(Integer.valueOf(0), admin.getAttribute(other, "LinkCount"));
            assertEquals(Integer.valueOf(2), admin.getAttribute(trunk, "LinkCount"));
            try {
                links.associate(first, one);
                fail("a link is no trunk");
            } catch (RuntimeException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains("must be of class"));
            }
        } finally {
            links.delete(other, Boolean.FALSE, null);
            links.delete(first, Boolean.FALSE, null);
            links.delete(second, Boolean.FALSE, null);
        }
    }

    @Test
    public void validatorChecksEveryLinkOnItsIntervalAndReportsTheProblemsFound() throws Exception {
        MOID aPort = port(NE1, 0);
        MOID link = createLink("checked", aPort, port(NE2, 0));
        try {
            admin.setAttribute(aPort, new Attribute("AdminStatus", new AxxEnum(2, "AdminStatus")));
            long end = System.currentTimeMillis() + 30000;
            while (!problemsOf(link).contains("APort has AdminStatus 'disabled'.")) {
                assertTrue("no problem reported on " + link, System.currentTimeMillis() < end);
                Thread.sleep(500);
            }
        } finally {
            admin.setAttribute(aPort, new Attribute("AdminStatus", new AxxEnum(1, "AdminStatus")));
            links.delete(link, Boolean.FALSE, null);
        }
    }

    @Test
    public void discoveryPairsPortsWhosePathTracesMatch() throws Exception {
        MOID a = port(NE1, 0);
        MOID z = port(NE2, 1);
        trace(a, "edge-1 1.1", "edge-2 1.2");
        trace(z, "edge-2 1.2", "edge-1 1.1");
        trace(port(NE2, 0), "edge-2 1.1", "nobody");

        AttributeList where = new AttributeList();
        where.set("DiscoverByOSPF", Boolean.FALSE);
        where.set("DiscoverByPathTrace", Boolean.TRUE);
        MOIDList roots = new MOIDList();
        roots.add(ne(NE1));
        roots.add(ne(NE2));
        where.set("DiscoveryRoot", roots);
        AxxIterator found = links.query(LinkManagerMBean.KIND_DISCOVERY, null, where);
        List<AttributeList> pairs = new ArrayList<AttributeList>();
        while (found.hasNext()) {
            Object[] some = found.next_n(10);
            for (int i = 0; i < some.length; i++) {
                pairs.add((AttributeList) some[i]);
            }
        }
        assertEquals(1, pairs.size());
        AttributeList pair = pairs.get(0);
        assertEquals(new HashSet<Object>(Arrays.asList(a, z)),
            new HashSet<Object>(Arrays.asList(pair.getValue("APort"), pair.getValue("ZPort"))));
        assertEquals(Integer.valueOf(0), pair.getValue("Type"));
    }

    /** Gives the port a section whose path trace sends and receives the texts. */
    private static void trace(MOID port, String sent, String received) throws Exception {
        String id = port.getResourceId() + "/" + port.getObjectId();
        MOID trace = admin.create(new MOID("test.tplgy.Trace", "trace:" + id, null), null, null);
        admin.setAttribute(trace, new Attribute("PathTraceTransmitted", sent));
        admin.setAttribute(trace, new Attribute("PathTraceReceived", received));
        MOID section = admin.create(new MOID("test.tplgy.Section", "section:" + id, null), null, null);
        admin.setAttribute(section, new Attribute("PathTrace", trace));
        ((RelationService) NmServer.service("RelationService")).createRelation("trace:" + id, "AXXRelation",
            "parent", port, "child", section);
    }

    /** The descriptions of the problems found on the object. */
    private static List<Object> problemsOf(MOID source) throws Exception {
        List<Object> found = new ArrayList<Object>();
        MOIDList problems = admin.queryMBeans(new MOID("no.dravivio.im.common.problem.Problem", null, null));
        for (int i = 0; i < problems.size(); i++) {
            AttributeList p = admin.getAttributes(problems.getMOID(i), new String[] {"SourceId", "Description"});
            if (source.equals(p.getValue("SourceId"))) {
                found.add(p.getValue("Description"));
            }
        }
        return found;
    }

    @Test
    public void aLinkIsFoundByTheNeAtEitherEndAndWithAllItsAttributes() throws Exception {
        MOID link = createLink("either end", port(NE1, 1), port(NE2, 1));
        try {
            LinkQuery toNe1 = new LinkQuery();
            toNe1.setZ_NE(ne(NE1));
            assertEquals(Arrays.asList(link), ids(links.query(LinkManagerMBean.KIND_LINK, new String[] {"Id"}, toNe1)));
            AxxIterator rows = links.query(LinkManagerMBean.KIND_LINK, null, toNe1);
            assertEquals("either end", ((AttributeList) rows.next_n(1)[0]).getValue("UserLabel"));
            rows.close();
        } finally {
            links.delete(link, Boolean.FALSE, null);
        }
    }

    /** The branch 20.6 - 20.49 - 20.50 - 20.51 of the 30-element test structure: each node passes to the next, 20.49 keeps 20.6 as its A side. */
    @Test
    public void branchOfTheTestStructureKeepsTheASideOfItsFirstNode() {
        Map nodes = SNCStructureDataProvider.get30Elements_ComplexProtection();
        SNCNode n49 = (SNCNode) nodes.get(new MOID("no.dravivio.im.AXXEDGE.AXXEDGE", "eqroot", new RID("192.168.20.49")));
        SNCNode n50 = (SNCNode) nodes.get(n49.getZOpposingNe());
        assertEquals(new RID("192.168.20.6"), n49.getAOpposingNe().getResourceId());
        assertEquals(new RID("192.168.20.50"), n50.getNe().getResourceId());
        assertEquals(new RID("192.168.20.51"), n50.getZOpposingNe().getResourceId());
    }
}
