package no.dravivio.common.as;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import no.dravivio.common.Globals;
import no.dravivio.common.config.ConfigManager;

import org.junit.Test;

/**
 * The start of an application: profiles from a services file, started in depends order.
 */
public class ServiceStarterTest {

    private static File rulesFile() throws URISyntaxException {
        return new File(ServiceStarterTest.class.getResource("rules.services.xml").toURI());
    }

    private static ServiceProfile load(File file, String name) {
        ServiceProfile profile = ServiceStarter.loadServiceProfile(file, name, new Properties());
        ApplicationRunner.setCurrentProfile(profile);
        return profile;
    }

    private static List<String> names(ServiceProfile profile) {
        List<String> names = new ArrayList<String>();
        for (Iterator i = profile.getServices().iterator(); i.hasNext();) {
            names.add(((ServiceProperties) i.next()).getName());
        }
        return names;
    }

    /** The server profile of res/config starts its services; the config manager then serves. */
    @Test
    public void startsServerProfileOfResConfig() {
        ServiceProfile profile = load(new File(Globals.defaultServicesFile), "Server");
        assertNotNull("profile Server in " + Globals.defaultServicesFile, profile);
        ServiceStarter starter = new ServiceStarter(profile);
        starter.init(null);
        starter.startup();
        starter.waitUntilReady();
        ConfigManager cm = ConfigManager.Default.lookup();
        assertNotNull(cm);
        assertNotNull(cm.getTypeManager("constraints"));
        starter.shutdown();
    }

    @Test
    public void unknownProfileIsNotFound() throws Exception {
        assertNull(ServiceStarter.loadServiceProfile(rulesFile(), "NoSuchProfile", new Properties()));
    }

    /** An extending profile has the parent's services first and its own property values. */
    @Test
    public void extendsInheritsServicesAndProperties() throws Exception {
        ServiceProfile child = load(rulesFile(), "Child");
        assertEquals(Arrays.asList("base", "late", "early"), names(child));
        assertEquals("child", child.getProperty("level"));
        assertEquals("yes", child.getProperty("onlyParent"));
        assertEquals("app", child.getProperty("shared"));
    }

    /** A service starts only after the services it depends on are ready. */
    @Test
    public void dependsOrderStartup() throws Exception {
        ServiceProfile child = load(rulesFile(), "Child");
        RecordingService.started.clear();
        ServiceStarter starter = new ServiceStarter(child);
        starter.init(null);
        starter.startup();
        starter.waitUntilReady();
        List<String> order = new ArrayList<String>(RecordingService.started);
        assertTrue(order.toString(), order.indexOf("early") < order.indexOf("late"));
        starter.shutdown();
    }

    /** A dependency cycle or an unknown dependency stops the application before any start. */
    @Test
    public void cycleAndUnknownDependencyStopTheStart() throws Exception {
        assertStopped("Cycle", "Deadlock found");
        assertStopped("CycleBehind", "Deadlock found");
        assertStopped("Unknown", "Illegal dependency; missing not found");
    }

    /** A locale file that names the language only does not stop the start. */
    @Test
    public void localeWithLanguageOnlyLetsTheStartGoOn() throws Exception {
        Path home = Files.createTempDirectory("starter");
        run(home, "Cycle");
        for (File dataDir : home.toFile().listFiles()) {
            Files.write(new File(dataDir, "locale.properties").toPath(), "language=en\n".getBytes("UTF-8"));
        }
        String out = run(home, "Cycle");
        Files.walk(home).sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        assertTrue(out, out.contains("Deadlock found"));
    }

    private String run(Path home, String profile) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        ProcessBuilder pb = new ProcessBuilder(java, "-Duser.home=" + home,
                "-cp", System.getProperty("java.class.path"),
                ApplicationRunner.class.getName(), profile, "-file", rulesFile().getPath());
        pb.redirectErrorStream(true);
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
        assertTrue("still running", p.waitFor(60, TimeUnit.SECONDS));
        return out;
    }

    private void assertStopped(String profile, String expected) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Path home = Files.createTempDirectory("starter");
        ProcessBuilder pb = new ProcessBuilder(java, "-Duser.home=" + home,
                "-cp", System.getProperty("java.class.path"),
                ApplicationRunner.class.getName(), profile, "-file", rulesFile().getPath());
        pb.redirectErrorStream(true);
        Process p = pb.start();
        InputStream in = p.getInputStream();
        String out = new String(in.readAllBytes(), "UTF-8");
        assertTrue("still running", p.waitFor(60, TimeUnit.SECONDS));
        Files.walk(home).sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        assertEquals(out, 1, p.exitValue());
        assertTrue(out, out.contains(expected));
    }
}
