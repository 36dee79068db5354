package no.dravivio.common.netw;

/**
 * A device pinged by a {@link PingHandler}: the handler runs it once per interval, and each run
 * pings the device.
 */
public abstract class PingDevice implements Runnable {

    /**
     * @return milliseconds between two runs of this device
     */
    public abstract long getInterval();
}
