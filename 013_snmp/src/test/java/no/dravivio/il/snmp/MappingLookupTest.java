package no.dravivio.il.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

import no.dravivio.common.config.FileConfigSource;
import no.dravivio.il.snmp.strategy.RowCreateAndGoEntry;
import no.dravivio.il.snmp.strategy.ScalarEntry;
import no.dravivio.il.snmp.xml.SnmpMappingLoader;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A small "snmp" mapping file: lookup of the mapping of attributes and operations, and reading and
 * writing through it.
 */
public class MappingLookupTest {

    private static SnmpMappingTable table;

    private static final String XML = "<mapping>\n"
            + "  <strategydef name=\"scalar\" class=\"no.dravivio.il.snmp.strategy.ScalarStrategy\"/>\n"
            + "  <strategydef name=\"rowCreate\" class=\"no.dravivio.il.snmp.strategy.RowCreateAndGoStrategy\"/>\n"
            + "  <strategydef name=\"rowDestroy\" class=\"no.dravivio.il.snmp.strategy.RowDestroyStrategy\"/>\n"
            + "  <mbean name=\"test.Device\" oid=\"device\">\n"
            + "    <attribute name=\"SysName\" strategy=\"scalar\"><snmpOID value=\"sysName\"/></attribute>\n"
            + "    <attribute name=\"Location\" strategy=\"scalar\"><snmpOID value=\"sysLocation\"/></attribute>\n"
            + "    <operation name=\"addUser\" strategy=\"rowCreate\"><snmpOID value=\"userRowStatus\" createValue=\"4\"/></operation>\n"
            + "    <operation name=\"deleteUser\" strategy=\"rowDestroy\"><snmpOID value=\"userRowStatus\"/></operation>\n"
            + "  </mbean>\n"
            + "  <mbean name=\"test.Port\" context=\"slot\">\n"
            + "    <attribute name=\"Alias\" strategy=\"scalar\"><snmpOID value=\"portAlias\"/></attribute>\n"
            + "  </mbean>\n"
            + "</mapping>\n";

    @BeforeClass
    public static void load() throws Exception {
        File f = File.createTempFile("test", ".snmp.xml");
        f.deleteOnExit();
        Writer w = new FileWriter(f);
        w.write(XML);
        w.close();
        table = new SnmpMappingTable();
        new SnmpMappingLoader().load(table, new FileConfigSource(f, null));
    }

    @Test
    public void attributesAreFoundByClassAndName() {
        SnmpBeanMapping m = table.getBeanMapping("test.Device");
        assertNotNull(m);
        assertEquals("test.Device", m.getBeanClassname());
        MappingEntry e = m.getAttributeEntry("SysName");
        assertTrue(e instanceof ScalarEntry);
        assertEquals("sysName", e.getSnmpOid());
        assertNull(m.getAttributeEntry("NoSuchAttribute"));
        assertNull(table.getBeanMapping("test.Unknown"));
    }

    @Test
    public void contextedMappingsAreKeyedWithTheirContext() {
        assertNull(table.getBeanMapping("test.Port"));
        SnmpBeanMapping m = table.getBeanMapping("<slot>test.Port");
        assertNotNull(m);
        assertNotNull(m.getAttributeEntry("Alias"));
    }

    @Test
    public void operationsAreFoundByName() {
        SnmpBeanMapping m = table.getBeanMapping("test.Device");
        OperationMappingEntry add = m.getOperationEntry("addUser");
        assertTrue(add instanceof RowCreateAndGoEntry);
        assertEquals("userRowStatus", ((RowCreateAndGoEntry) add).getRowStatusOid());
        assertEquals(Integer.valueOf(4), ((RowCreateAndGoEntry) add).getRowStatusCreateValue());
        assertEquals(m, add.getBeanMapping());
        assertNotNull(m.getOperationEntry("deleteUser"));
        assertNull(m.getOperationEntry("reboot"));
    }

    @Test
    public void readAndWriteThroughTheMapping() throws Exception {
        FakeAdapter fake = FakeAdapter.create();
        fake.values.put("sysName.0", "edge-1");
        MOID device = new MOID("test.Device", "device", new RID("ne-1"));
        assertEquals("edge-1", table.get(device, "SysName", false, fake.adapter()));
        assertEquals("sysLocation.0", table.getOID(device, "Location", false, fake.adapter()));
        table.set(device, "Location", fake.adapter(), "lab", false);
        assertEquals("lab", fake.values.get("sysLocation.0"));
    }
}
