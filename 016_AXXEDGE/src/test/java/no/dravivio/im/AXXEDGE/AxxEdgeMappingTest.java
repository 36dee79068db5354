package no.dravivio.im.AXXEDGE;

import static org.junit.Assert.assertEquals;

import java.io.File;

import no.dravivio.common.config.FileConfigSource;
import no.dravivio.il.snmp.FakeAdapter;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpMappingTable;
import no.dravivio.il.snmp.xml.SnmpMappingLoader;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The index patterns of the AXXEDGE's mapped tables (res/config/AXXEDGE/AXXEDGE.snmp.xml): which
 * row of which MIB table the object id of an MBean names.
 */
public class AxxEdgeMappingTest {

    private static final RID NE = new RID("127.0.0.1");
    private static SnmpMappingTable table;
    private static SnmpAdapter adapter;

    @BeforeClass
    public static void load() throws Exception {
        table = new SnmpMappingTable();
        new SnmpMappingLoader().load(table, new FileConfigSource(new File("../res/config/AXXEDGE/AXXEDGE.snmp.xml"), null));
        // the Ethernet services part, which the file includes from res/config/im
        new SnmpMappingLoader().load(table, new FileConfigSource(new File("../res/config/im/MEF.snmp.xml"), null));
        adapter = FakeAdapter.create().adapter();
    }

    private static String oid(String cls, String oid, String attribute) {
        return table.getOID(new MOID(cls, oid, NE), attribute, false, adapter);
    }

    @Test
    public void portsAndTheirLayersAreRowsOfSlotAndPort() {
        assertEquals("axxEdgeSdhPortAdminStatus.1.2", oid("no.dravivio.im.AXXEDGE.sdh.SDHPort", "sdh:1.2", "AdminStatus"));
        assertEquals("axxEdgePdhE1AdminStatus.2.8", oid("no.dravivio.im.AXXEDGE.pdh.PDHPort", "pdh:2.8", "AdminStatus"));
        assertEquals("axxEdgeSdhLayerTu12PortSourceXcUsage.1.1.1.1.1.2.1",
            oid("no.dravivio.im.AXXEDGE.sdh.TU12", "tu12:1.1.1.1.1.2.1", "SourceXcUsage"));
        // a port reads its module from the row of its slot; the UNI's priority is the bridge port's
        assertEquals("axxEdgeModuleExpectedModule.3", oid("no.dravivio.im.AXXEDGE.ethernet.LANX", "lanx:3.2", "ExpectedModule"));
        assertEquals("dot1dPortDefaultUserPriority.34", oid("no.dravivio.im.AXXEDGE.es.UNI", "ghost:34", "DefaultPortPriority"));
    }

    @Test
    public void crossConnectRowsAreIndexedByBothEndsInTheirLayer() {
        String ends = "1.1.1.1.1.1.1.2.1.1.1.1.1.1";
        assertEquals("axxEdgeSdhXcTu12Vc12PpDescription." + ends,
            oid("no.dravivio.im.AXXEDGE.xc.PPXC", "<Tu12Vc12>axxEdgeSdhXcTu12Vc12PpEntry:" + ends, "Description"));
        assertEquals("axxEdgeSdhXcAu4Vc4PpDescription." + ends,
            oid("no.dravivio.im.AXXEDGE.xc.PPXC", "<Au4Vc4>axxEdgeSdhXcAu4Vc4PpEntry:" + ends, "Description"));
    }

    @Test
    public void g826PeriodsAreContextsOfTheSectionRows() {
        String g826 = "no.dravivio.im.AXXCOMMON.pm.G826";
        assertEquals("axxEdgePmRsCurrent15MinNeBbe.1.1", oid(g826, "<RS_C15>rs:1.1", "NE_BBE"));
        assertEquals("axxEdgePmRsInterval15MinNeBbe.1.1.3", oid(g826, "<RS_I15>rs:1.1.3", "NE_BBE"));
        assertEquals("axxEdgePmMsPrevious24hFeEs.1.2", oid(g826, "<MS_I24>ms:1.2", "FE_ES"));
    }
}
