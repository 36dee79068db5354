package no.dravivio.im.util;

import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.Notification;

/**
 * Writes an alarm notification as a CSV line or an XML element. Fields, in order: EMS time, NE
 * time, source, managed element, alarm id, severity, alarm type, probable cause, qualifier,
 * clearable, additional text, sequence number.
 */
public class AlarmTransformer extends NotifTransformer {

    private static final String[] FIELDS = {"EmsTime", "NeTime", "Source", "ManagedElement", "AlarmId", "Severity",
                                            "AlarmType", "ProbableCause", "ProbCauseQual", "Clearable",
                                            "AdditionalText", "SequenceNumber"};

    /**
     * @param mode see NotifTransformer.MODE_*
     */
    public AlarmTransformer(int mode) {
        super(mode);
    }

    private String[] values(AlarmNotification a) {
        return new String[] {getTime(a.getEmsTimeStamp()), getTime(a.getNeTimeStamp()), getMoid((no.dravivio.mgt.MOID) a.getSource()),
                             getMoid(a.getMeMoid()), text(a.getAlarmId()),
                             a.getSeverity() == null ? "" : getSeverity(a.getSeverity()), text(a.getAlarmType()),
                             text(a.getProbableCause()), text(a.getProbCauseQual()), getBoolean(a.isClearable()),
                             text(a.getAdditionalText()), String.valueOf(a.getSequenceNumber())};
    }

    static String text(String s) {
        return (s == null) ? "" : s;
    }

    public String toCsvString(Notification n) throws Exception {
        String[] v = values((AlarmNotification) n);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < v.length; i++) {
            if (i > 0) {
                sb.append(CSV_DEL);
            }
            sb.append(escape(v[i]));
        }
        return sb.toString();
    }

    public String toXMLString(Notification n, boolean header) throws Exception {
        return EventTransformer.toXml("alarm", FIELDS, values((AlarmNotification) n), header);
    }
}
