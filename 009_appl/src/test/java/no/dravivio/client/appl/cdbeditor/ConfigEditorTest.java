package no.dravivio.client.appl.cdbeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.normevan.snmp.CommunityTarget;
import com.normevan.snmp.Message;
import com.normevan.snmp.OID;
import com.normevan.snmp.OctetString;
import com.normevan.snmp.PDU;
import com.normevan.snmp.VariableBinding;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.as.TestProfile;
import no.dravivio.common.config.ConfigManagerImpl;
import no.dravivio.common.config.ConfigSourceFactory;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The configuration editor on .cdb files of an AXXEDGE (equipment type from the file name): 512
 * byte blocks of records, each a two-byte length and an SNMP message.
 */
public class ConfigEditorTest {

    private static final String SYS_NAME = "1.3.6.1.2.1.1.5.0";
    private static final String SYS_LOCATION = "1.3.6.1.2.1.1.6.0";
    private static final String SYS_CONTACT = "1.3.6.1.2.1.1.4.0";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void services() {
        TestProfile.client("ConfigEditorTest");
        if (ServiceLocator.getInstance().lookup("ConfigManager", false) == null) {
            Properties props = new Properties();
            props.setProperty(ConfigSourceFactory.CONFIG_ROOT, "../res/config");
            props.setProperty("types", "snmpsig, valueconverter, types");
            props.setProperty("snmpsig.loader", "no.dravivio.il.snmp.xml.SignatureLoader");
            props.setProperty("snmpsig.container", "no.dravivio.il.snmp.SnmpConfigEntry");
            props.setProperty("valueconverter.loader", "no.dravivio.il.snmp.xml.SnmpValueConverterLoader");
            props.setProperty("valueconverter.container", "no.dravivio.il.snmp.SnmpValueConverterContainer");
            props.setProperty("types.loader", "no.dravivio.il.snmp.xml.ValueConverterTypesLoader");
            ConfigManagerImpl cm = new ConfigManagerImpl();
            cm.init(props);
            cm.startup();
            ServiceLocator.getInstance().bind("ConfigManager", cm);
        }
    }

    private static ConfigEditor editor() {
        ConfigEditorApplicationContext ctx = new ConfigEditorApplicationContext();
        ctx.initialize();
        ConfigEditor editor = (ConfigEditor) ctx.instantiateApplication();
        editor.initUI();
        return editor;
    }

    private static byte[] message(String[] oids, String[] values) throws Exception {
        PDU pdu = new PDU();
        for (int i = 0; i < oids.length; i++) {
            VariableBinding vb = new VariableBinding();
            vb.setOid(new OID(oids[i]));
            vb.setVariable(new OctetString(values[i]));
            pdu.append(vb);
        }
        CommunityTarget target = new CommunityTarget();
        target.setVersion(0);
        target.setCommunity(new OctetString("p"));
        Message msg = new Message();
        msg.encode(pdu, target);
        return msg.getData();
    }

    /** One 512 byte block per record: length, message, then zeros (a zero length ends a block). */
    private File cdb(String name, byte[][] records) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < records.length; i++) {
            byte[] block = new byte[512];
            block[0] = (byte) (records[i].length >> 8);
            block[1] = (byte) records[i].length;
            System.arraycopy(records[i], 0, block, 2, records[i].length);
            out.write(block);
        }
        File f = new File(tmp.getRoot(), name);
        FileOutputStream fos = new FileOutputStream(f);
        fos.write(out.toByteArray());
        fos.close();
        return f;
    }

    @Test
    public void opensShowsEditsAndSavesBlocks() throws Exception {
        File f = cdb("site.AXXEDGE_1.cdb", new byte[][] {
            message(new String[] {SYS_NAME, SYS_LOCATION}, new String[] {"edge-1", "rack 3"}),
            message(new String[] {SYS_CONTACT}, new String[] {"NOC"})});
        ConfigEditor editor = editor();
        editor.open(f.getPath());

        // block titles from the MIB names: the common prefix and the common index
        assertEquals(2, editor.listModel.size());
        assertEquals("sys-0", editor.listModel.get(0));
        assertEquals("sysContact.0", editor.listModel.get(1));
        assertEquals("sysName.0", editor.model.getValueAt(0, 0));
        assertEquals("edge-1", editor.model.getValueAt(0, 1));
        assertEquals("rack 3", editor.model.getValueAt(1, 1));

        editor.model.setValueAt("edge-2", 0, 1);
        File saved = new File(tmp.getRoot(), "copy.AXXEDGE_1.cdb");
        editor.save(saved.getPath());

        ConfigEditor again = editor();
        again.open(saved.getPath());
        assertEquals(2, again.listModel.size());
        assertEquals("edge-2", again.model.getValueAt(0, 1));
        assertEquals("rack 3", again.model.getValueAt(1, 1));
    }

    @Test
    public void savedRecordsNeverStraddleABlock() throws Exception {
        String text = new String(new char[180]).replace('\0', 'x');
        byte[] record = message(new String[] {SYS_NAME}, new String[] {text});
        File f = cdb("big.AXXEDGE_1.cdb", new byte[][] {record, record, record});
        ConfigEditor editor = editor();
        editor.open(f.getPath());
        assertEquals(3, editor.listModel.size());

        // two records fit in the first block, the third starts the second one
        File saved = new File(tmp.getRoot(), "saved.AXXEDGE_1.cdb");
        editor.save(saved.getPath());
        byte[] data = Files.readAllBytes(saved.toPath());
        int size = record.length + 2;
        assertTrue(2 * size <= 512 && 3 * size > 512);
        assertEquals(512 + size, data.length);
        assertEquals(0, data[2 * size]);
        assertEquals(record.length, ((data[512] & 0xff) << 8) | (data[513] & 0xff));

        ConfigEditor again = editor();
        again.open(saved.getPath());
        assertEquals(3, again.listModel.size());
    }

    @Test
    public void blocksOfOneObjectAreTitledByItsName() throws Exception {
        // instances 10 and 1 (the first name runs past the second), and instances 0 and 0.1
        final File f = cdb("rows.AXXEDGE_1.cdb", new byte[][] {
            message(new String[] {"1.3.6.1.2.1.1.5.10", "1.3.6.1.2.1.1.5.1"}, new String[] {"a", "b"}),
            message(new String[] {SYS_LOCATION, SYS_LOCATION + ".1"}, new String[] {"rack 3", "rack 4"})});
        final ConfigEditor editor = editor();
        Thread opening = new Thread() {
            public void run() {
                editor.open(f.getPath());
            }
        };
        opening.start();
        opening.join(10000);
        assertFalse("the file was refused", opening.isAlive());
        assertEquals(2, editor.listModel.size());
        assertEquals("sysLocation.0", editor.listModel.get(1));
    }

    @Test
    public void fileWithABadBlockIsReported() throws Exception {
        // the length of the first record runs past the end of its block
        final File f = cdb("bad.AXXEDGE_1.cdb", new byte[][] {new byte[0]});
        byte[] data = Files.readAllBytes(f.toPath());
        data[0] = (byte) (600 >> 8);
        data[1] = (byte) 600;
        Files.write(f.toPath(), data);

        final ConfigEditor editor = editor();
        Thread opening = new Thread() {
            public void run() {
                editor.open(f.getPath());
            }
        };
        opening.start();
        JDialog dialog = waitForDialog();
        String text = ((JOptionPane) dialog.getContentPane().getComponent(0)).getMessage().toString();
        dialog.dispose();
        opening.join(10000);
        assertEquals("Config parsing failed!", text);
        assertEquals(0, editor.listModel.size());
    }

    private static JDialog waitForDialog() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Window[] windows = Window.getWindows();
            for (int j = 0; j < windows.length; j++) {
                if (windows[j] instanceof JDialog && windows[j].isShowing()) {
                    return (JDialog) windows[j];
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog");
    }
}
