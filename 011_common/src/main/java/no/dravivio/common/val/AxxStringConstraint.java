package no.dravivio.common.val;

import java.util.regex.Pattern;

/**
 * Legal values of an {@link AxxString}: the text must match a regular expression, when one is
 * given. Display hints tell an editor how to show the text (e.g. "password").
 */
public class AxxStringConstraint extends AxxValueConstraint {

    private static final long serialVersionUID = 1L;

    private String pattern;
    private String displayHints;

    public AxxStringConstraint() {
        super();
    }

    public AxxStringConstraint(String constraintId) {
        super(constraintId);
    }

    public String getPattern() {
        return pattern;
    }

    /**
     * @param pattern regular expression the whole text must match, or null for any text
     */
    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public String getDisplayHints() {
        return displayHints;
    }

    public void setDisplayHints(String displayHints) {
        this.displayHints = displayHints;
    }

    public boolean isLegal(Object value) {
        Object v = raw(value);
        if (v == null) {
            return false;
        }
        return pattern == null || Pattern.matches(pattern, v.toString());
    }

    public AxxValue createValue(Object value) {
        AxxString result = new AxxString();
        bind(result);
        Object v = raw(value);
        result.setValue(v == null ? null : v.toString());
        return result;
    }

    public String toString() {
        return pattern != null ? pattern : "";
    }
}
