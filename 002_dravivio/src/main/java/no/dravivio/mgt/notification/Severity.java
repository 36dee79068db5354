package no.dravivio.mgt.notification;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Perceived severity of an alarm. The values follow ITU-T X.721: indeterminate 0, critical 1,
 * major 2, minor 3, warning 4, cleared 5; unknown (6) is for values that cannot be told.
 */
public final class Severity implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final Severity SEVERITY_INDETERMINATE = new Severity(0, "Indeterminate");
    public static final Severity SEVERITY_CRITICAL = new Severity(1, "Critical");
    public static final Severity SEVERITY_MAJOR = new Severity(2, "Major");
    public static final Severity SEVERITY_MINOR = new Severity(3, "Minor");
    public static final Severity SEVERITY_WARNING = new Severity(4, "Warning");
    public static final Severity SEVERITY_CLEARED = new Severity(5, "Cleared");
    public static final Severity SEVERITY_UNKNOWN = new Severity(6, "Unknown");

    private static final Severity[] VALUES = {SEVERITY_INDETERMINATE, SEVERITY_CRITICAL, SEVERITY_MAJOR,
            SEVERITY_MINOR, SEVERITY_WARNING, SEVERITY_CLEARED, SEVERITY_UNKNOWN};

    private final int value;
    private final String name;

    private Severity(int value, String name) {
        this.value = value;
        this.name = name;
    }

    /**
     * @throws IllegalArgumentException for a value that is no severity
     */
    public static Severity from_int(int value) {
        if (value < 0 || value >= VALUES.length) {
            throw new IllegalArgumentException("No severity " + value);
        }
        return VALUES[value];
    }

    public int value() {
        return value;
    }

    /**
     * The severity named by the text of the given object ("Critical", any case), or given by its
     * number; a Severity is returned as is.
     *
     * @throws IllegalArgumentException if the text names no severity
     */
    public Object createValue(Object o) {
        if (o instanceof Severity) {
            return o;
        }
        if (o instanceof Number) {
            return from_int(((Number) o).intValue());
        }
        String text = String.valueOf(o).trim();
        for (int i = 0; i < VALUES.length; i++) {
            if (VALUES[i].name.equalsIgnoreCase(text)) {
                return VALUES[i];
            }
        }
        try {
            return from_int(Integer.parseInt(text));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("No severity " + text);
        }
    }

    private Object readResolve() throws ObjectStreamException {
        return from_int(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Severity && ((Severity) o).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return name;
    }
}
