package no.dravivio.il.cyberons;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Test fixture: the stand-in NE of stubs/ (no.dravivio.stubs.ne.StandInNE) in a process of its
 * own, on SNMP port 161 of a free loopback address (the port the adapters ask), serving a values
 * file of res/config/sim and sending its traps to 127.0.0.1 at the given port.
 */
final class StandInNe {

    /** Addresses handed out in this process. */
    private static final Set<String> TAKEN = new HashSet<String>();

    final String ip;
    private final List<String> command = new ArrayList<String>();
    private final File log;
    private Process process;

    /**
     * @param options system properties of the stand-in, e.g. "-Dne.user=u"
     */
    StandInNe(String type, String valuesFile, int trapPort, String... options) throws IOException {
        ip = freeLoopbackAddress();
        log = File.createTempFile("standin-" + ip + "-", ".log");
        log.deleteOnExit();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.addAll(Arrays.asList(options));
        command.addAll(Arrays.asList("-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
            "no.dravivio.stubs.ne.StandInNE", type, "../res/config/sim/" + valuesFile, ip + ":161", "127.0.0.1",
            String.valueOf(trapPort)));
    }

    /**
     * Starts the stand-in and waits until it serves.
     */
    StandInNe start() throws Exception {
        process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        long end = System.currentTimeMillis() + 30000;
        while (!read().contains(" serving ")) {
            assertTrue("stand-in NE ended: " + read(), process.isAlive());
            assertTrue("stand-in NE not serving: " + read(), System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
        return this;
    }

    void stop() throws InterruptedException {
        if (process != null) {
            process.destroy();
            process.waitFor();
            process = null;
        }
    }

    /**
     * Gives the stand-in a command of its standard input, e.g. "trap v2c trapOID name.index=value".
     */
    void command(String line) throws IOException {
        OutputStream in = process.getOutputStream();
        in.write((line + "\n").getBytes("UTF-8"));
        in.flush();
    }

    private String read() throws IOException {
        return new String(Files.readAllBytes(log.toPath()), "UTF-8");
    }

    private static synchronized String freeLoopbackAddress() throws IOException {
        for (int i = 100; i < 250; i++) {
            String ip = "127.0.0." + i;
            if (!TAKEN.add(ip)) {
                continue;
            }
            try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(ip, 161))) {
                return ip;
            } catch (IOException busy) {
                // taken, try the next one
            }
        }
        throw new IOException("no free loopback address for port 161");
    }
}
