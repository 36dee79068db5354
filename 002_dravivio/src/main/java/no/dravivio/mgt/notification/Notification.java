package no.dravivio.mgt.notification;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import no.dravivio.mgt.MOID;

/**
 * Base of all notifications sent through a {@link NotificationHandler}. The source is normally the
 * MOID of the object the notification is about. A notification is a map of its values by name, the
 * columns of the notification tables: "Source", "Id" (the sequence number), "EmsTime", "NeTime",
 * "NeSequenceNumber", "NE" (the managed element) and those of the subclasses (e.g. "Severity",
 * "AlarmId", "Location"). {@link #getMap()} gives them with "TypeId" as expression filters
 * ({@code NotExprFilter}) evaluate them: MOIDs and locations as their text, severities and layer
 * rates as their number. Two notifications are equal only when they are the same object.
 */
public abstract class Notification extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public static final String SOURCE = "Source";
    public static final String TYPE_ID = "TypeId";
    public static final String SEQUENCE_NUMBER = "Id";
    public static final String NE = "NE";
    public static final String EMS_TIME = "EmsTime";
    public static final String NE_TIME = "NeTime";
    public static final String NE_SEQUENCE_NUMBER = "NeSequenceNumber";
    public static final String ADDITIONAL_TEXT = "AdditionalText";
    public static final String DESCRIPTION = "Description";
    public static final String DEFINED_AGGREGATION = "DefAggr";

    private final Object source;
    private long sequenceNumber;
    private MOID meMoid;
    private long emsTimeStamp;
    private long neTimeStamp;
    private long neSequenceNumber;
    private Map nativeValues;

    /**
     * @param source the object the notification is about, normally its MOID
     * @param sequenceNumber the sequence number, see {@link SequenceNumberGenerator}
     */
    protected Notification(Object source, long sequenceNumber) {
        this.source = source;
        put(SOURCE, source);
        setSequenceNumber(sequenceNumber);
        setEmsTimeStamp(System.currentTimeMillis());
    }

    /**
     * Takes the next number of the {@link SequenceNumberGenerator}.
     */
    protected Notification(Object source) {
        this(source, SequenceNumberGenerator.getInstance().getSequnceNumber());
    }

    public Object getSource() {
        return source;
    }

    /**
     * The type of the notification: 0 object creation, 1 object deletion, 2 attribute value
     * change, 5 protection switch, 7 alarm, 9 event, 10/11 relation created/removed, 22 NE
     * management, 24 system management, 29 table altered, 32 database resource modified; see the
     * subclasses for the others.
     */
    public abstract int getTypeId();

    /**
     * The state change mode: 0 a new entry, 1 an update of an earlier one, 2 it ends an earlier
     * one. 0 unless a subclass tells otherwise.
     */
    public int getSCM() {
        return 0;
    }

    /**
     * The source as a MOID, or null if the source is no MOID.
     */
    public MOID getMOID() {
        return source instanceof MOID ? (MOID) source : null;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
        put(SEQUENCE_NUMBER, Long.valueOf(sequenceNumber));
    }

    /**
     * The managed element (NE root) the notification belongs to.
     */
    public MOID getMeMoid() {
        return meMoid;
    }

    public void setMeMoid(MOID meMoid) {
        this.meMoid = meMoid;
        put(NE, meMoid);
    }

    public long getEmsTimeStamp() {
        return emsTimeStamp;
    }

    public void setEmsTimeStamp(long emsTimeStamp) {
        this.emsTimeStamp = emsTimeStamp;
        put(EMS_TIME, new Date(emsTimeStamp));
    }

    public long getNeTimeStamp() {
        return neTimeStamp;
    }

    public void setNeTimeStamp(long neTimeStamp) {
        this.neTimeStamp = neTimeStamp;
        put(NE_TIME, new Date(neTimeStamp));
    }

    public long getNeSequenceNumber() {
        return neSequenceNumber;
    }

    public void setNeSequenceNumber(long neSequenceNumber) {
        this.neSequenceNumber = neSequenceNumber;
        put(NE_SEQUENCE_NUMBER, Long.valueOf(neSequenceNumber));
    }

    public String getAdditionalText() {
        return (String) get(ADDITIONAL_TEXT);
    }

    public void setAdditionalText(String text) {
        put(ADDITIONAL_TEXT, text);
    }

    public String getDescription() {
        return (String) get(DESCRIPTION);
    }

    public void setDescription(String description) {
        put(DESCRIPTION, description);
    }

    /**
     * The aggregation (e.g. the port) the notification is defined on.
     */
    public MOID getDefinedAggregation() {
        return (MOID) get(DEFINED_AGGREGATION);
    }

    public void setDefinedAggregation(MOID moid) {
        put(DEFINED_AGGREGATION, moid);
    }

    /**
     * The values as the equipment sent them, e.g. the trap variables.
     */
    public Map getNativeValues() {
        return nativeValues;
    }

    public void setNativeValues(Map nativeValues) {
        this.nativeValues = nativeValues;
    }

    /**
     * Sets a named value; null removes it.
     */
    @Override
    public Object put(String name, Object value) {
        if (value == null) {
            return remove(name);
        }
        return super.put(name, value);
    }

    /**
     * The values with "TypeId", as filter expressions see them.
     */
    public Map<String, Object> getMap() {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put(TYPE_ID, Integer.valueOf(getTypeId()));
        for (Map.Entry<String, Object> e : entrySet()) {
            map.put(e.getKey(), text(e.getValue()));
        }
        return map;
    }

    /**
     * MOIDs and locations as text, severities and layer rates as their number, so that filter
     * expressions can compare them with literals.
     */
    private static Object text(Object value) {
        if (value instanceof MOID || value instanceof AlarmLocation) {
            return value.toString();
        }
        if (value instanceof Severity) {
            return Integer.valueOf(((Severity) value).value());
        }
        if (value instanceof LayerRate) {
            return Integer.valueOf(((LayerRate) value).value());
        }
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return getClass().getName() + "[type=" + getTypeId() + "," + super.toString() + "]";
    }
}
