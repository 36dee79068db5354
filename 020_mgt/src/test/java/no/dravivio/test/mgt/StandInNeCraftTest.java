package no.dravivio.test.mgt;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A craft test (profile JUnitCraft) against the stand-in NE serving an AXXEDGE at the address
 * that ../res/config/JUnitInventory.xml gives. The NE runs in a process of its own, started once
 * and ended with the JVM.
 */
public abstract class StandInNeCraftTest extends AbstractCraftTest {

    private static Process ne;

    protected StandInNeCraftTest(String name) {
        super(name);
    }

    public String getEquipmentType() {
        return "AXXEDGE";
    }

    protected void setUp() throws Exception {
        startNe(getNetworkResource(getEquipmentType()).getRid().toString());
        super.setUp();
    }

    private static synchronized void startNe(String ip) throws Exception {
        if (ne != null) {
            return;
        }
        ne = standInNe(ip);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                ne.destroy();
            }
        });
    }

    /**
     * Starts the stand-in NE serving an AXXEDGE at ip:161 in a process of its own. Another test JVM
     * may hold the address for a while: the start is tried again until the address is free.
     */
    public static Process standInNe(String ip) throws Exception {
        return standInNe("AXXEDGE", "../res/config/sim/127.0.0.2.sim", ip);
    }

    /**
     * Starts the stand-in NE of the type serving the values file at ip:161 (as above); the options
     * are its system properties ("-D...") and then its trap hosts and ports.
     */
    public static Process standInNe(String type, String sim, String ip, String... options) throws Exception {
        File log = File.createTempFile("standin-ne", ".log");
        log.deleteOnExit();
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        for (String o : options) {
            if (o.startsWith("-D")) {
                cmd.add(o);
            }
        }
        cmd.add("-cp");
        cmd.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
        cmd.add("no.dravivio.stubs.ne.StandInNE");
        cmd.add(type);
        cmd.add(sim);
        cmd.add(ip + ":161");
        for (String o : options) {
            if (!o.startsWith("-D")) {
                cmd.add(o);
            }
        }
        long end = System.currentTimeMillis() + 180000;
        while (true) {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
            String out = "";
            while (p.isAlive() && !out.contains("serving") && System.currentTimeMillis() < end) {
                Thread.sleep(100);
                out = new String(Files.readAllBytes(log.toPath()), "UTF-8");
            }
            if (out.contains("serving")) {
                return p;
            }
            p.destroy();
            if (!out.contains("Address already in use") || System.currentTimeMillis() > end) {
                throw new IllegalStateException("stand-in NE not started: " + out);
            }
            Thread.sleep(1000);
        }
    }
}
