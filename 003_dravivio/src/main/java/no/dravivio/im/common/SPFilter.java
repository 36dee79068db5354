package no.dravivio.im.common;

import java.io.Serializable;
import no.dravivio.common.javacc.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * A slot/port filter in text form "slots[/ports]". Each part is "*" (any), a number, a range
 * "a-b" or a list of those separated by ",": "1", "2/3", "1,3/1-4", "&#42;/2".
 */
public class SPFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String text;
    private final String slots;
    private final String ports;

    /**
     * @throws ParseException when the text is not a slot/port filter
     */
    public SPFilter(String text) throws ParseException {
        if (text == null || text.trim().length() == 0) {
            throw new ParseException("Empty slot/port filter");
        }
        this.text = text.trim();
        int sep = this.text.indexOf('/');
        slots = (sep == -1) ? this.text : this.text.substring(0, sep).trim();
        ports = (sep == -1) ? "*" : this.text.substring(sep + 1).trim();
        check(slots, 0);
        check(ports, sep + 1);
    }

    private void check(String part, int offset) throws ParseException {
        if (part.equals("*")) {
            return;
        }
        String[] items = part.split(",");
        for (int i = 0; i < items.length; i++) {
            String[] range = items[i].trim().split("-");
            if (range.length < 1 || range.length > 2) {
                throw new ParseException("Bad slot/port filter: " + text + " (at " + offset + ")");
            }
            for (int r = 0; r < range.length; r++) {
                if (!range[r].trim().matches("[0-9]+")) {
                    throw new ParseException("Bad slot/port filter: " + text + " (at " + offset + ")");
                }
            }
        }
    }

    /**
     * Expands the filter within the given bounds.
     *
     * @return "slot" filters when any port is allowed, else "slot.port" filters; an empty array
     *         when the filter allows everything
     */
    public String[] createFilterArray(int minSlot, int maxSlot, int minPort, int maxPort) {
        List<String> rc = new ArrayList<String>();
        boolean anySlot = slots.equals("*");
        boolean anyPort = ports.equals("*");
        if (anySlot && anyPort) {
            return new String[0];
        }
        List<Integer> slotList = expand(slots, minSlot, maxSlot);
        List<Integer> portList = anyPort ? null : expand(ports, minPort, maxPort);
        for (int s = 0; s < slotList.size(); s++) {
            if (anyPort) {
                rc.add(String.valueOf(slotList.get(s)));
            } else {
                for (int p = 0; p < portList.size(); p++) {
                    rc.add(slotList.get(s) + "." + portList.get(p));
                }
            }
        }
        return rc.toArray(new String[rc.size()]);
    }

    private static List<Integer> expand(String part, int min, int max) {
        List<Integer> rc = new ArrayList<Integer>();
        if (part.equals("*")) {
            for (int i = min; i <= max; i++) {
                rc.add(Integer.valueOf(i));
            }
            return rc;
        }
        String[] items = part.split(",");
        for (int i = 0; i < items.length; i++) {
            String[] range = items[i].trim().split("-");
            int from = Integer.parseInt(range[0].trim());
            int to = (range.length == 2) ? Integer.parseInt(range[1].trim()) : from;
            for (int v = Math.max(from, min); v <= Math.min(to, max); v++) {
                if (!rc.contains(Integer.valueOf(v))) {
                    rc.add(Integer.valueOf(v));
                }
            }
        }
        return rc;
    }

    public boolean equals(Object o) {
        return o instanceof SPFilter && text.equals(((SPFilter) o).text);
    }

    public int hashCode() {
        return text.hashCode();
    }

    public String toString() {
        return text;
    }
}
