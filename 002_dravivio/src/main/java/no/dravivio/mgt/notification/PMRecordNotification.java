package no.dravivio.mgt.notification;

import java.util.Date;

/**
 * One performance monitoring sample (type 6) of a source, e.g. a bandwidth utilisation value.
 * The values are also its named values (under the names of the PM storage's columns, e.g.
 * "Value"), which the PM viewer's table shows.
 */
public class PMRecordNotification extends Notification {

    private static final long serialVersionUID = 1L;

    public static final int TYPE_ID = 6;

    private final int sampleType;
    private long sampleTime;
    private int sampleInterval;
    private float sampleValue;
    private int slot;
    private int port;

    public PMRecordNotification(int sampleType, Object source, long sequenceNumber) {
        super(source, sequenceNumber);
        this.sampleType = sampleType;
    }

    public int getTypeId() {
        return TYPE_ID;
    }

    public int getSampleType() {
        return sampleType;
    }

    public long getSampleTime() {
        return sampleTime;
    }

    public void setSampleTime(long sampleTime) {
        this.sampleTime = sampleTime;
        put("SampleTimeDate", new Date(sampleTime));
    }

    public int getSampleInterval() {
        return sampleInterval;
    }

    public void setSampleInterval(int sampleInterval) {
        this.sampleInterval = sampleInterval;
        put("SampleInterval", sampleInterval);
    }

    public float getSampleValue() {
        return sampleValue;
    }

    public void setSampleValue(float sampleValue) {
        this.sampleValue = sampleValue;
        put("Value", sampleValue);
    }

    public int getSlot() {
        return slot;
    }

    public void setSlot(int slot) {
        this.slot = slot;
        put("Slot", slot);
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
        put("Port", port);
    }
}
