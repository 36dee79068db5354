/*
 * Date-time picker that doubles as a report parameter: setId names the parameter and presets the
 * date, and getValues writes the picked instant into the parameter map under that name.
 */
package no.dravivio.client.appl.report.panels;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

import no.dravivio.client.appl.pm.DateTimePicker;

class TimeParam extends DateTimePicker implements Param {
    String id;

    public TimeParam() {
        super("", false);
    }

    public void getValues(Map map) {
        map.put(id, new Long(getDate().getTime()));
    }

    /**
     * Both ids start at today's midnight; "TimeTo" moves one day on, so the default range covers
     * today. Must run before getLabel, which calls id.equals.
     */
    public void setId(String id) {
        this.id = id;

        Calendar cal = new GregorianCalendar();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        if (id.equals("TimeTo")) {
            cal.add(Calendar.DATE, 1);
        }
        setDate(cal.getTime());

    }

    public String getLabel() {
        return id.equals("TimeFrom") ? "From" : "To";
    }
}
