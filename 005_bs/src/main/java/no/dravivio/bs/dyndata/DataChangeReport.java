package no.dravivio.bs.dyndata;

import java.io.Serializable;

import no.dravivio.mgt.MOID;

/**
 * A change of one data source of a subscription: the new value, e.g. the most severe alarm
 * (a Severity) of an alarm source or the polled value of an attribute source.
 */
public class DataChangeReport implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The source's objects exist and may be read. */
    public static final int STATUS_OK = 0;
    /** No managed object matches the source's MOID. */
    public static final int STATUS_NO_OBJECT = 1;
    /** The source's values may not be read. */
    public static final int STATUS_NO_ACCESS = 2;

    /** Report types: the kind of source and value. */
    public static final int TYPE_ALARM = 0;
    public static final int TYPE_ATTRIBUTE = 1;
    public static final int TYPE_AVAILABILITY = 2;
    public static final int TYPE_PROTECTION = 3;
    /** The administrative status polled for an alarm source. */
    public static final int TYPE_ADMIN_STATUS = 4;

    private final String subscriptionId;
    private final String sourceId;
    private final MOID moid;
    private final int type;
    private final Object value;
    private final int status;

    public DataChangeReport(String subscriptionId, String sourceId, MOID moid, int type, Object value, int status) {
        this.subscriptionId = subscriptionId;
        this.sourceId = sourceId;
        this.moid = moid;
        this.type = type;
        this.value = value;
        this.status = status;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    /**
     * The id of the source, e.g. the id of the map object it was made for.
     */
    public String getSourceId() {
        return sourceId;
    }

    public MOID getMoid() {
        return moid;
    }

    /**
     * One of the TYPE_ constants.
     */
    public int getType() {
        return type;
    }

    /**
     * The new value; null when the status is not {@link #STATUS_OK}.
     */
    public Object getValue() {
        return value;
    }

    /**
     * One of the STATUS_ constants.
     */
    public int getStatus() {
        return status;
    }

    public String toString() {
        return "DataChangeReport[sub=" + subscriptionId + ",src=" + sourceId + ",type=" + type
            + ",status=" + status + ",value=" + value + "," + moid + "]";
    }
}
