/*
 * Reuses the parent's comma-split decoding to build AxxInteger values from text such as "5,c1",
 * and writes them back in that form. forClasses gives the AxxInteger class name as its lookup key.
 */
package no.dravivio.mgt.confhelp.xml.val;

import java.util.Map;

import no.dravivio.common.val.AxxInteger;

public class AxxIntegerFactory extends AxxEnumFactory {
    @Override
    public Object createObject(String stringForm) {
        Map map = decode(stringForm);
        return new AxxInteger(((Integer) map.get(VAL_INT)).intValue(), (String) map.get(VAL_CONSTRAINT));
    }

    @Override
    public String forClasses() {
        return AxxInteger.class.getName();
    }

    @Override
    public String asString(Object val) {
        String rc = "??";
        if (val instanceof AxxInteger) {
            AxxInteger ai = (AxxInteger) val;
            rc = "" + ai.value() + "," + ai.getConstraintId();
        }
        return rc;
    }
}
