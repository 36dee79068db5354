package no.dravivio.mgt.notification;

import java.io.Serializable;

import no.dravivio.mgt.MOID;

/**
 * Alarm (type 7) raised or cleared on an alarm point (the source). An alarm with severity
 * cleared ends the active alarm with the same instance id (source and alarm id).
 */
public class AlarmNotification extends EventNotification {

    private static final long serialVersionUID = 1L;

    public static final int TYPE_ID = 7;

    public static final String ALARM_ID = "AlarmId";
    public static final String SEVERITY = "Severity";
    public static final String ALARM_TYPE = "AlarmType";
    public static final String PROBABLE_CAUSE = "ProbableCause";
    public static final String PROB_CAUSE_QUAL = "ProbCauseQual";
    public static final String CLEARABLE = "Clearable";
    public static final String LOCATION = "Location";
    public static final String LAYER_RATE = "LayerRate";
    public static final String LINK = "Link";
    public static final String ADJACENT_NE = "AdjacentNe";

    private long previousSequence;
    private final ManagementInfo managementInfo = new ManagementInfo();

    /**
     * Created through {@link AlarmNotificationFactory}.
     */
    AlarmNotification(MOID source, long sequenceNumber) {
        super(source, sequenceNumber);
    }

    public int getTypeId() {
        return TYPE_ID;
    }

    /**
     * 2 for a cleared alarm, 1 for one that replaces an earlier one, otherwise 0.
     */
    @Override
    public int getSCM() {
        if (Severity.SEVERITY_CLEARED.equals(getSeverity())) {
            return 2;
        }
        return previousSequence > 0 ? 1 : 0;
    }

    public String getAlarmId() {
        return (String) get(ALARM_ID);
    }

    public void setAlarmId(String alarmId) {
        put(ALARM_ID, alarmId);
    }

    public Severity getSeverity() {
        return (Severity) get(SEVERITY);
    }

    public void setSeverity(Severity severity) {
        put(SEVERITY, severity);
    }

    public String getAlarmType() {
        return (String) get(ALARM_TYPE);
    }

    public void setAlarmType(String alarmType) {
        put(ALARM_TYPE, alarmType);
    }

    public String getProbableCause() {
        return (String) get(PROBABLE_CAUSE);
    }

    public void setProbableCause(String probableCause) {
        put(PROBABLE_CAUSE, probableCause);
    }

    /**
     * @return the qualifier of the probable cause, "" when none is set
     */
    public String getProbCauseQual() {
        String qualifier = (String) get(PROB_CAUSE_QUAL);
        return qualifier == null ? "" : qualifier;
    }

    public void setProbCauseQual(String qualifier) {
        put(PROB_CAUSE_QUAL, qualifier);
    }

    public boolean isClearable() {
        return Boolean.TRUE.equals(get(CLEARABLE));
    }

    public void setClearable(boolean clearable) {
        put(CLEARABLE, Boolean.valueOf(clearable));
    }

    public AlarmLocation getLocation() {
        return (AlarmLocation) get(LOCATION);
    }

    public void setLocation(AlarmLocation location) {
        put(LOCATION, location);
    }

    public void setLayerRate(LayerRate layerRate) {
        put(LAYER_RATE, layerRate);
    }

    /**
     * The sequence number of the alarm this one replaces, 0 if none.
     */
    public long getPreviousSequence() {
        return previousSequence;
    }

    public void setPreviousSequence(long previousSequence) {
        this.previousSequence = previousSequence;
    }

    /**
     * Identifies the alarm instance across raise, updates and clear: the source and the alarm id.
     */
    public Object getNotificationInstanceId() {
        return getSource() + "#" + getAlarmId();
    }

    public ManagementInfo getManagementInfo() {
        return managementInfo;
    }

    /**
     * What the management side added to the alarm: the topology link and adjacent NE it
     * concerns, and how the alarm log shall treat it (2: not logged).
     */
    public class ManagementInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private int alarmLogInfo;

        public int getAlarmLogInfo() {
            return alarmLogInfo;
        }

        public void setAlarmLogInfo(int alarmLogInfo) {
            this.alarmLogInfo = alarmLogInfo;
        }

        public void setLink(MOID link) {
            put(LINK, link);
        }

        public void setAdjacentNe(MOID adjacentNe) {
            put(ADJACENT_NE, adjacentNe);
        }
    }
}
