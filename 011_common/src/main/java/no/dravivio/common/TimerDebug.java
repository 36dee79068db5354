package no.dravivio.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Named stop watches that log, at debug level, the time between start and stop.
 */
public class TimerDebug {

    private static final Logger log = Logger.getLogger();
    private static final Map starts = new HashMap();

    private TimerDebug() {
    }

    /**
     * @param name name of the watch
     */
    public static void start(String name) {
        if (log.isDebugEnabled()) {
            synchronized (starts) {
                starts.put(name, Long.valueOf(System.currentTimeMillis()));
            }
        }
    }

    /**
     * Logs the time since start of the same name.
     *
     * @param name name of the watch
     */
    public static void stop(String name) {
        if (log.isDebugEnabled()) {
            Long start;
            synchronized (starts) {
                start = (Long) starts.remove(name);
            }
            if (start != null) {
                log.debug(name + ": " + (System.currentTimeMillis() - start.longValue()) + " ms");
            }
        }
    }
}
