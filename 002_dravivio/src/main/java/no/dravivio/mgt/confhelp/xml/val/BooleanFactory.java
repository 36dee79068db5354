/*
 * Parses text with Boolean.valueOf, so only "true", in any case, gives true; any other text, or
 * null, gives false.
 */
package no.dravivio.mgt.confhelp.xml.val;

public class BooleanFactory implements IValueFactory {
    public Object createObject(String stringForm) {
        return Boolean.valueOf(stringForm);
    }

    public String forClasses() {
        return Boolean.class.getName();
    }

    public String asString(Object val) {
        return val.toString();
    }
}
