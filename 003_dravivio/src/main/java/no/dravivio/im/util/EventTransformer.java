package no.dravivio.im.util;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.notification.EventNotification;
import no.dravivio.mgt.notification.Notification;

/**
 * Writes an event notification as a CSV line or an XML element. Fields, in order: EMS time, NE
 * time, source, managed element, event id, event type, description, additional text, sequence
 * number.
 */
public class EventTransformer extends NotifTransformer {

    private static final String[] FIELDS = {"EmsTime", "NeTime", "Source", "ManagedElement", "EventId", "EventType",
                                            "Description", "AdditionalText", "SequenceNumber"};

    /**
     * @param mode see NotifTransformer.MODE_*
     */
    public EventTransformer(int mode) {
        super(mode);
    }

    private String[] values(EventNotification e) {
        return new String[] {getTime(e.getEmsTimeStamp()), getTime(e.getNeTimeStamp()), getMoid((MOID) e.getSource()),
                             getMoid(e.getMeMoid()), AlarmTransformer.text(e.getEventId()),
                             AlarmTransformer.text(e.getEventType()), AlarmTransformer.text(e.getDescription()),
                             AlarmTransformer.text(e.getAdditionalText()), String.valueOf(e.getSequenceNumber())};
    }

    public String toCsvString(Notification n) throws Exception {
        String[] v = values((EventNotification) n);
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
        return toXml("event", FIELDS, values((EventNotification) n), header);
    }

    /**
     * &lt;tag&gt;&lt;Field&gt;value&lt;/Field&gt;...&lt;/tag&gt;, with an XML declaration first
     * when header is set; text is escaped.
     */
    static String toXml(String tag, String[] fields, String[] values, boolean header) {
        StringBuffer sb = new StringBuffer();
        if (header) {
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        }
        sb.append('<').append(tag).append('>');
        for (int i = 0; i < fields.length; i++) {
            sb.append('<').append(fields[i]).append('>');
            sb.append(values[i].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
            sb.append("</").append(fields[i]).append('>');
        }
        sb.append("</").append(tag).append('>');
        return sb.toString();
    }
}
