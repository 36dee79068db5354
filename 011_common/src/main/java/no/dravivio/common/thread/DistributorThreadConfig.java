package no.dravivio.common.thread;

import java.util.Properties;

import no.dravivio.common.Logger;

/**
 * Settings for one task, read from properties keyed "<taskName>.interval", "<taskName>.minDelay"
 * and "<taskName>.threads".
 */
public class DistributorThreadConfig {

    private static Logger log = Logger.getLogger();

    /**
     * Name of the "interval" property
     */
    public static final String PROP_INTERVAL = "interval";
    /**
     * Name of the "minDelay" property
     */
    public static final String PROP_MIN_DELAY = "minDelay";
    /**
     * Name of the "threads" property
     */
    public static final String PROP_NO_THREADS = "threads";
    private String taskName;
    /**
     * Defaults are kept in seconds; the constructor copies them into interval and minDelay
     * unconverted, so those hold ms only after readProperties.
     */
    private long defInterval;
    private long defMinDelay;
    private int defNumThread;

    /**
     * Interval in ms for the worker threads
     */
    long interval;
    /**
     * Minimal delay between two threds in ms
     */
    long minDelay;
    /**
     * Number of threads
     */
    int numberOfThreads;

    /**
     * Constructor to set some default parameters
     *
     * @param defInterval   default interval in second
     * @param defMinDelay   default min delay in seconds
     * @param defNumThreads default number of threads
     */
    public DistributorThreadConfig(String taskName, long defInterval, long defMinDelay, int defNumThreads) {
        this.taskName = taskName;
        this.defInterval = defInterval;
        this.defMinDelay = defMinDelay;
        this.defNumThread = defNumThreads;

        this.interval = defInterval;
        this.minDelay = defMinDelay;
        this.numberOfThreads = defNumThreads;
    }

    /**
     * Reading parameters form an external properties file.
     * If the parameters are not found, there is default values set in the constructor.
     */
    public boolean readProperties(Properties properties) {

        try {
            // Setting the values from the properties or use the default values
            // The default value are multiply with 1000 to give the amount in ms
            long newInterval = Long.parseLong(
                    properties.getProperty(taskName + "." + PROP_INTERVAL, "" + this.defInterval)) * 1000;
            long newMinDelay = Long.parseLong(
                    properties.getProperty(taskName + "." + PROP_MIN_DELAY, "" + this.defMinDelay)) * 1000;
            // The thread count is taken as is, without the factor of 1000.
            int newNumberOfThreads = Integer.parseInt(
                    properties.getProperty(taskName + "." + PROP_NO_THREADS, "" + this.defNumThread));
            this.interval = newInterval;
            this.minDelay = newMinDelay;
            this.numberOfThreads = newNumberOfThreads;
            return true;

        } catch (Exception e) {
            log.warn("Unable to load properties " + taskName, e);
        }
        return false;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public long getInterval() {
        return interval;
    }

    /**
     * Takes ms directly, unlike the constructor and properties.
     */
    public void setInterval(long interval) {
        this.interval = interval;
    }

    public long getMinDelay() {
        return minDelay;
    }

    public void setMinDelay(long minDelay) {
        this.minDelay = minDelay;
    }

    public int getNumberOfThreads() {
        return numberOfThreads;
    }

    public void setNumberOfThreads(int numberOfThreads) {
        this.numberOfThreads = numberOfThreads;
    }
}
