package no.dravivio.ssh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.Map;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.util.security.SecurityUtils;
import org.apache.sshd.sftp.client.SftpClient;
import org.apache.sshd.sftp.client.SftpClientFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import no.dravivio.common.Env;
import no.dravivio.common.Globals;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.as.ServiceProfile;

/**
 * The embedded SFTP server on loopback: a registered element fetches and sends files with the
 * key it was given; a wrong password is refused.
 */
public class SSHDServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SSHDServer server;
    private SshClient client;
    private int port;

    @Before
    public void setUp() throws Exception {
        ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        port = probe.getLocalPort();
        probe.close();
        Env config = new Env();
        config.set("root", tmp.newFolder("lib").getPath());
        config.set("sshdListenInterfaces", "127.0.0.1:" + port);
        config.set("sshdEmbeddedSourceHostKey", new File(tmp.getRoot(), "hostkey").getPath());
        server = new SSHDServer(config);
        client = SshClient.setUpDefaultClient();
        client.start();
    }

    @After
    public void tearDown() throws Exception {
        client.stop();
        server.terminateImplementation();
        if (home != null) {
            System.setProperty("user.home", home);
            setProfile(profile);
        }
    }

    /** user.home and the profile before fileTransferXml changed them; tearDown restores them. */
    private String home;
    private ServiceProfile profile;

    /**
     * Writes the bean's settings file FileTransfer.xml, of the content given, into the user data
     * folder of a profile of this test's own.
     */
    private File fileTransferXml(String content) throws Exception {
        home = System.getProperty("user.home");
        profile = ApplicationRunner.getCurrentProfile();
        setProfile(new ServiceProfile("SftpTest"));
        ApplicationRunner.getCurrentProfile().setProperty(Globals.PRODUCT_STORAGE_DIR_PROPERTY, "lib");
        System.setProperty("user.home", tmp.newFolder("home").getPath());
        File file = new File(Globals.getUserDataDir(), "FileTransfer.xml");
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    private static void setProfile(ServiceProfile p) throws Exception {
        Method set = ApplicationRunner.class.getDeclaredMethod("setCurrentProfile", ServiceProfile.class);
        set.setAccessible(true);
        set.invoke(null, p);
    }

    private ClientSession connect(String user) throws Exception {
        return client.connect(user, "127.0.0.1", port).verify(5000).getSession();
    }

    @Test
    public void registeredElementFetchesAndSendsWithItsKey() throws Exception {
        File nr = new File(tmp.getRoot(), "lib/NR");
        nr.mkdirs();
        byte[] sw = "software image".getBytes("US-ASCII");
        Files.write(new File(nr, "sw.bin").toPath(), sw);

        // Registering starts the daemon; SW files lie in NR/.
        Map<String, ?> dl = server.registerDownload("127.0.0.1", "SW", "sw.bin");
        assertTrue(server.isImplementationRunning());
        assertEquals("127.0.0.1:" + port, server.accessibleServerIP("127.0.0.1"));
        assertTrue(new String((byte[]) dl.get("host-key"), "US-ASCII").startsWith("ssh-rsa "));
        KeyPair key = SecurityUtils.loadKeyPairIdentities(null, NamedResource.ofName("k"),
                new ByteArrayInputStream((byte[]) dl.get("private-key")), null).iterator().next();

        try (ClientSession session = connect((String) dl.get("user-name"))) {
            session.addPublicKeyIdentity(key);
            session.auth().verify(5000);
            try (SftpClient sftp = SftpClientFactory.instance().createSftpClient(session);
                    InputStream in = sftp.read("NR/sw.bin")) {
                assertArrayEquals(sw, in.readAllBytes());
            }
        }

        Map<String, ?> ul = server.registerUpload("127.0.0.1", "CDB");
        try (ClientSession session = connect((String) ul.get("user-name"))) {
            session.addPasswordIdentity((String) ul.get("password"));
            session.auth().verify(5000);
            try (SftpClient sftp = SftpClientFactory.instance().createSftpClient(session)) {
                sftp.mkdir("CDB");
                try (OutputStream out = sftp.write("CDB/site.X.cdb")) {
                    out.write(sw);
                }
            }
        }
        assertArrayEquals(sw, Files.readAllBytes(new File(tmp.getRoot(), "lib/CDB/site.X.cdb").toPath()));
    }

    @Test
    public void entryTypesMapToLibraryFolders() {
        assertEquals("NR/a.bin", server.registerDownload("10.0.0.1", "SW", "a.bin").get("file"));
        assertEquals("NR/b.bin", server.registerDownload("10.0.0.2", "FW", "b.bin").get("file"));
        assertEquals("CDB/s.X.cdb", server.registerDownload("10.0.0.3", "CDB", "CDB/s.X.cdb").get("file"));
        assertEquals("k.lic", server.registerDownload("10.0.0.4", "LIC", "k.lic").get("file"));
        assertEquals("XYZ/f", server.registerDownload("10.0.0.5", "XYZ", "f").get("file"));
    }

    @Test
    public void wrongPasswordAndWithdrawnUserAreRefused() throws Exception {
        Map<String, ?> dl = server.registerDownload("127.0.0.1", "LIC", "k.lic");
        String user = (String) dl.get("user-name");
        assertRefused(user, dl.get("password") + "x");
        server.unRegisterDownload("127.0.0.1");
        assertRefused(user, (String) dl.get("password"));
    }

    /** With its daemon disabled and not set external, the bean runs the embedded implementation. */
    @Test
    public void beanWithoutItsDaemonNotSetExternalIsEmbedded() throws Exception {
        fileTransferXml("<env sshdEnabled=\"false\" sshdExternal=\"false\"/>");
        assertEquals(Boolean.TRUE, new SFTP(null).getIsEmbeddedImplementation());
    }

    /** A new listen port keeps the listen address stored, also one that is no address of the host's name. */
    @Test
    public void listenPortSetKeepsTheListenAddress() throws Exception {
        File file = fileTransferXml("<env sshdEnabled=\"false\" sshdListenInterfaces=\"127.0.0.9:13179\"/>");
        new SFTP(null).setListenInterfacePort(Integer.valueOf(13180));
        String saved = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        assertTrue(saved, saved.contains("127.0.0.9:13180"));
    }

    private void assertRefused(String user, String password) throws Exception {
        try (ClientSession session = connect(user)) {
            session.addPasswordIdentity(password);
            session.auth().verify(5000);
            fail("logged in as " + user);
        } catch (org.apache.sshd.common.SshException expected) {
            // authentication failed
        }
    }
}
