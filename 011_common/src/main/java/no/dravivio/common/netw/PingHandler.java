package no.dravivio.common.netw;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import no.dravivio.common.ICleanUp;
import no.dravivio.common.Logger;

/**
 * Runs registered devices (each run a ping) at their own intervals, and takes the reports the
 * devices file: each goes, one at a time and off the ping threads, to
 * {@link #handleReport(PingReport)}, which subclasses override to act on it.
 */
public class PingHandler implements ICleanUp {

    private static final Logger log = Logger.getLogger();

    private final Map scheduled = new HashMap();
    private final ScheduledExecutorService pinger;
    private final ExecutorService reporter;

    public PingHandler() {
        pinger = Executors.newScheduledThreadPool(2, daemons("Pinger"));
        reporter = Executors.newSingleThreadExecutor(daemons("PingReports"));
    }

    private static ThreadFactory daemons(final String name) {
        return new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                return t;
            }
        };
    }

    /**
     * Runs the device now and then every interval of the device. A device already added is
     * rescheduled.
     *
     * @param device the device
     */
    public synchronized void addDevice(final PingDevice device) {
        removeDevice(device);
        long interval = Math.max(1, device.getInterval());
        ScheduledFuture f = pinger.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                try {
                    device.run();
                } catch (RuntimeException e) {
                    log.warn("Ping failed: " + device, e);
                }
            }
        }, 0, interval, TimeUnit.MILLISECONDS);
        scheduled.put(device, f);
    }

    /**
     * Stops running a device.
     *
     * @param device the device
     */
    public synchronized void removeDevice(PingDevice device) {
        ScheduledFuture f = (ScheduledFuture) scheduled.remove(device);
        if (null != f) {
            f.cancel(false);
        }
    }

    /**
     * Queues a report for {@link #handleReport(PingReport)}.
     *
     * @param report the report
     */
    public void addReport(final PingReport report) {
        reporter.execute(new Runnable() {
            public void run() {
                try {
                    handleReport(report);
                } catch (RuntimeException e) {
                    log.warn("Handling ping report failed: " + report, e);
                }
            }
        });
    }

    /**
     * Acts on a report; this handler only logs it.
     *
     * @param report the report
     */
    protected void handleReport(PingReport report) {
        if (log.isDebugEnabled()) {
            log.debug("Ping report: " + report);
        }
    }

    /**
     * Stops pinging and reporting.
     */
    public synchronized void cleanUp() {
        scheduled.clear();
        pinger.shutdownNow();
        reporter.shutdownNow();
    }
}
