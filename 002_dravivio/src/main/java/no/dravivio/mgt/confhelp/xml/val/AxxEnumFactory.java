/*
 * Converts between AxxEnum values and a text form made of an integer and a constraint id joined by
 * a comma. createObject builds an AxxEnum from the parts that decode returns. asString writes the
 * value and the constraint id in that comma form.
 */
package no.dravivio.mgt.confhelp.xml.val;

import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.msg.ApplicationException;
import no.dravivio.common.val.AxxEnum;

public class AxxEnumFactory implements IValueFactory {
    protected final String VAL_INT = "int";
    protected final String VAL_CONSTRAINT = "constr";

    /**
     * Splits at the first comma, so the constraint part may itself contain commas. For example
     * "0x1F,abc" gives 31 under VAL_INT and "abc" under VAL_CONSTRAINT, because Integer.decode
     * accepts hex and octal prefixes. Text without a comma throws ApplicationException, and a bad
     * number throws NumberFormatException.
     */
    protected Map decode(String stringForm) {
        Map rc = new HashMap();
        int comma = stringForm.indexOf(',');
        if (-1 < comma) {
            String v = stringForm.substring(0, comma);
            Integer n = Integer.decode(v);
            String c = stringForm.substring(comma + 1);
            rc.put(VAL_INT, n);
            rc.put(VAL_CONSTRAINT, c);
        } else {
            throw new ApplicationException("Invalid AxxEnum encoding (missing comma?): " + stringForm);
        }
        return rc;
    }

    public Object createObject(String stringForm) {
        AxxEnum rc = null;
        Map m = decode(stringForm);
        Integer n = (Integer) m.get(VAL_INT);
        String c = (String) m.get(VAL_CONSTRAINT);
        rc = new AxxEnum(n.intValue(), c);
        return rc;
    }

    public String forClasses() {
        return AxxEnum.class.getName();
    }

    /**
     * Any object that is not an AxxEnum yields "??" rather than an exception.
     */
    public String asString(Object o) {
        String rc = "??";
        if (o instanceof AxxEnum) {
            AxxEnum enum_value = (AxxEnum) o;
            rc = "" + enum_value.value() + "," + enum_value.getConstraintId();
        }
        return rc;
    }
}
