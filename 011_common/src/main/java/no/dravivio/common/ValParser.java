package no.dravivio.common;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Turns the text of a value into an object of a named type: a primitive or wrapper type, String,
 * or a class with a static valueOf(String) or a (String) constructor.
 */
public class ValParser {

    private ValParser() {
    }

    /**
     * @param value the text
     * @param type type name, e.g. "int", "java.lang.Long", "java.lang.String"
     * @return the value; null when value is null
     * @throws IllegalArgumentException when the type is unknown or the text does not fit it
     */
    public static Object parse(String value, String type) {
        if (value == null) {
            return null;
        }
        String t = type == null ? "java.lang.String" : type.trim();
        try {
            if (t.equals("int") || t.equals("java.lang.Integer")) {
                return Integer.valueOf(value.trim());
            } else if (t.equals("long") || t.equals("java.lang.Long")) {
                return Long.valueOf(value.trim());
            } else if (t.equals("short") || t.equals("java.lang.Short")) {
                return Short.valueOf(value.trim());
            } else if (t.equals("byte") || t.equals("java.lang.Byte")) {
                return Byte.valueOf(value.trim());
            } else if (t.equals("double") || t.equals("java.lang.Double")) {
                return Double.valueOf(value.trim());
            } else if (t.equals("float") || t.equals("java.lang.Float")) {
                return Float.valueOf(value.trim());
            } else if (t.equals("boolean") || t.equals("java.lang.Boolean")) {
                return Boolean.valueOf(value.trim());
            } else if (t.equals("char") || t.equals("java.lang.Character")) {
                return Character.valueOf(value.charAt(0));
            } else if (t.equals("java.lang.String") || t.equals("String")) {
                return value;
            }
            Class cl = Class.forName(t);
            try {
                Method m = cl.getMethod("valueOf", new Class[] {String.class});
                if (Modifier.isStatic(m.getModifiers()) && cl.isAssignableFrom(m.getReturnType())) {
                    return m.invoke(null, new Object[] {value});
                }
            } catch (NoSuchMethodException e) {
                // Fall through to the constructor.
            }
            Constructor c = cl.getConstructor(new Class[] {String.class});
            return c.newInstance(new Object[] {value});
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot parse \"" + value + "\" as " + type, e);
        }
    }
}
