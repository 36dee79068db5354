/*
 * Creates values of a class that is loaded by name at run time, passing the text to that class's
 * String constructor through reflection, and writes values back with toString.
 */
package no.dravivio.mgt.confhelp.xml.val;

import java.lang.reflect.Constructor;

import no.dravivio.common.Logger;

public class SpcbklmFactory implements IValueFactory {
    Logger log = Logger.getLogger();
    private static String clazz = "no.dravivio.im.common.SPCBKLM";

    public Object createObject(String stringForm) {
        Object rc = null;
        try {
            Class cls = Class.forName(clazz);
            Constructor ctor = cls.getConstructor(new Class[]{String.class});
            rc = ctor.newInstance(new Object[]{stringForm});
        } catch (Exception e) {
            log.warn("Failed to convert '" + stringForm + " into " + clazz, e);
        }
        return rc;
    }

    public String forClasses() {
        return clazz;
    }

    public String asString(Object val) {
        return val.toString();
    }
}
