package no.dravivio.common.as;

/**
 * Shows the state of the application, e.g. in a tray icon.
 */
public interface ApplicationStatus {

    /** Services are being started. */
    public static final int INITIALIZING = 1;
    /** All services are ready. */
    public static final int READY = 2;
    /** The start failed. */
    public static final int FAILED = 3;
    /** Services are being stopped. */
    public static final int SHUTTING_DOWN = 4;

    /**
     * @param status INITIALIZING, READY, FAILED or SHUTTING_DOWN
     */
    public void setStatus(int status);
}
