package no.dravivio.mgt.query_new;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;
import java.util.TreeMap;

/**
 * Times queries by name: {@link #tick(String)} starts one on the current thread, {@link #tack(String)}
 * ends it; count, total and longest time per name can be written to a file.
 */
public class SynchLoaderPM {

    private final Map<String, long[]> stats = new TreeMap<String, long[]>();
    private final ThreadLocal<Map<String, Long>> started = new ThreadLocal<Map<String, Long>>() {
        protected Map<String, Long> initialValue() {
            return new TreeMap<String, Long>();
        }
    };

    public void tick(String name) {
        started.get().put(name, Long.valueOf(System.currentTimeMillis()));
    }

    public void tack(String name) {
        Long start = started.get().remove(name);
        if (start == null) {
            return;
        }
        long time = System.currentTimeMillis() - start.longValue();
        synchronized (stats) {
            long[] s = stats.get(name);
            if (s == null) {
                s = new long[3];
                stats.put(name, s);
            }
            s[0]++;
            s[1] += time;
            s[2] = Math.max(s[2], time);
        }
    }

    /**
     * Writes one line per name: count, total ms, longest ms.
     */
    public void printToFile(String file) throws IOException {
        PrintWriter out = new PrintWriter(new FileWriter(file));
        try {
            synchronized (stats) {
                for (Map.Entry<String, long[]> e : stats.entrySet()) {
                    long[] s = e.getValue();
                    out.println(e.getKey() + "\tcount=" + s[0] + "\ttotal=" + s[1] + "ms\tmax=" + s[2] + "ms");
                }
            }
        } finally {
            out.close();
        }
    }
}
