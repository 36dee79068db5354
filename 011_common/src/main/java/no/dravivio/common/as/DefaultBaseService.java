package no.dravivio.common.as;

import java.util.Properties;

/**
 * State moves NOT_READY to STARTUP_IN_PROGRESS on init, to IS_READY on startup, and back to
 * NOT_READY on shutdown. SHUTDOWN_IN_PROGRESS is never set here.
 */
public class DefaultBaseService implements BaseService {

    public static final int NOT_READY = 0;
    public static final int STARTUP_IN_PROGRESS = 1;
    public static final int SHUTDOWN_IN_PROGRESS = 2;
    public static final int IS_READY = 3;

    /** Current state. */
    protected volatile int state = NOT_READY;

    /** Properties for current service. */
    private Properties properties = null;

    /** Retry settings for establishing connections or looking up resources. */
    private static final int MIN_RETRY_INTERVAL = 10;
    private static final int MIN_RETRY_COUNT = 1;
    private int retryCount = MIN_RETRY_COUNT;
    private int retryInterval = MIN_RETRY_INTERVAL;

    /**
     * Requires the current profile, so construct only after main has loaded it. Defaults are
     * 1000000 retries and an interval of 60. Values below 1 and 10 are raised to those minimums. A
     * non-numeric value throws NumberFormatException from the constructor.
     */
    public DefaultBaseService() {
        retryCount = new Integer(ApplicationRunner.getCurrentProfile().getProperty("GW.retryCounts", "1000000")).intValue();
        if (retryCount < MIN_RETRY_COUNT) {
            retryCount = MIN_RETRY_COUNT;
        }
        retryInterval = new Integer(ApplicationRunner.getCurrentProfile().getProperty("GW.retryInterval", "60")).intValue();
        if (retryInterval < MIN_RETRY_INTERVAL) {
            retryInterval = MIN_RETRY_INTERVAL;
        }
    }

    /**
     * Number of retries when connecting to external resources.
     * @return number of retries
     */
    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Interval between retries when connecting to external resources.
     * @return interval between retries
     */
    public int getRetryInterval() {
        return retryInterval;
    }

    public void init(Properties properties) {
        this.properties = properties;
        this.state = STARTUP_IN_PROGRESS;
    }

    public void startup() {
        this.state = IS_READY;
    }

    public void shutdown() {
        this.state = NOT_READY;
    }

    public boolean isReady() {
        return this.state == IS_READY;
    }

    public Properties getProperties() {
        return this.properties;
    }

    /**
     * Get name of service.
     * @return name of service
     */
    public String getName() {
        String name = null;
        // The name is only known after init with ServiceProperties; otherwise it is null.
        if (this.properties != null && properties instanceof ServiceProperties) {
            name = ((ServiceProperties) this.properties).getName();
        }
        return name;
    }

}
