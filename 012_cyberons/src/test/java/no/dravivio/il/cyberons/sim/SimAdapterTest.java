package no.dravivio.il.cyberons.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.normevan.snmp.Integer32;
import com.normevan.snmp.OID;

import java.io.File;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.Properties;

import no.dravivio.common.Globals;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.as.ServiceProfile;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.config.ConfigManagerImpl;
import no.dravivio.il.cyberons.MIBContainer;
import no.dravivio.il.snmp.SnmpProperties;
import no.dravivio.il.snmp.SnmpTable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The simulator file's type suffixes give the types of the values the SimAdapter serves.
 */
public class SimAdapterTest {

    private static String resourceRoot;
    private static SimAdapter adapter;

    @BeforeClass
    public static void setUp() throws Exception {
        MIBContainer.getInstance(); // keeps the MIB folder it had
        resourceRoot = Globals.resourceRoot;
        File sim = new File(SimAdapterTest.class.getResource("/res/config/sim/127.0.0.9.sim").toURI());
        Globals.setResourceRoot(sim.getParentFile().getParentFile().getParent() + "/");

        if (ApplicationRunner.getCurrentProfile() == null) {
            Method set = ApplicationRunner.class.getDeclaredMethod("setCurrentProfile", ServiceProfile.class);
            set.setAccessible(true);
            set.invoke(null, new ServiceProfile("SimAdapterTest"));
        }
        if (ConfigManager.Default.lookup() == null) {
            Properties types = new Properties();
            types.setProperty("types", "valueconverter, snmpsig");
            types.setProperty("valueconverter.loader", "no.dravivio.il.snmp.xml.SnmpValueConverterLoader");
            types.setProperty("valueconverter.container", "no.dravivio.il.snmp.SnmpValueConverterContainer");
            types.setProperty("snmpsig.loader", "no.dravivio.il.snmp.xml.SignatureLoader");
            types.setProperty("snmpsig.container", "no.dravivio.il.snmp.SnmpConfigEntry");
            ConfigManagerImpl configManager = new ConfigManagerImpl();
            configManager.init(types);
            configManager.startup();
            ServiceLocator.getInstance().bind(ConfigManager.SERVICE_NAME, configManager);
        }

        SnmpProperties props = new SnmpProperties("127.0.0.9", "public", 0, 1000);
        props.setEqId("SIMTEST");
        props.setMibList(Arrays.asList("NONE-1", "NONE-2"));
        DatagramSocket probe = new DatagramSocket(0);
        props.setProperty("SNMP.trapPort", String.valueOf(probe.getLocalPort()));
        probe.close();
        adapter = new SimAdapter(props);
    }

    @AfterClass
    public static void tearDown() {
        Globals.setResourceRoot(resourceRoot);
    }

    @Test
    public void suffixesGiveTheTypes() {
        SnmpTable rows = adapter.getIndexTable("testTable", null);
        assertEquals(2, rows.getRowCount());
        assertEquals(Integer.valueOf(1), rows.getValueAt(0, 0));
        assertEquals(Integer.valueOf(2), rows.getValueAt(1, 0)); // suffixes in any case

        String[] columns = {"testDescr", "testSpeed", "testIndex", "testRowStatus"};
        SnmpTable table = adapter.getSnmpTableIterator("testTable", columns, null, 0, null).next_n_table(2);
        assertEquals("port one", table.getValueAt(0, "testDescr"));
        assertEquals(Long.valueOf(100000), table.getValueAt(0, "testSpeed"));
        assertEquals(1, ((Integer32) table.getValueAt(0, "testIndex")).getValue());
        assertEquals("ABC", table.getValueAt(0, "testRowStatus")); // (ba): byte list
        assertNull(table.getValueAt(1, "testDescr")); // {NULL}
        assertEquals(7, ((Integer32) table.getValueAt(1, "testSpeed")).getValue());
        assertEquals(new OID("1.3.6.1.4.1.99999"), table.getValueAt(1, "testIndex"));
        assertEquals("", table.getValueAt(1, "testRowStatus"));
    }
}
