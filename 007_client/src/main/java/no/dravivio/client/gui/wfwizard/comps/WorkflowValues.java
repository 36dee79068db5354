package no.dravivio.client.gui.wfwizard.comps;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxInteger;
import no.dravivio.common.val.AxxString;
import no.dravivio.im.common.IPAddress;
import no.dravivio.im.common.wfm.WFEngine;

/**
 * Reading and writing one workflow attribute (in an optional context) for the workflow
 * components, and turning text into a value of the attribute's type.
 */
final class WorkflowValues {
    private WorkflowValues() {
    }

    static Object get(WFEngine mgr, Object context, String attribute) {
        return context != null ? mgr.get(context, attribute) : mgr.get(attribute);
    }

    static void set(WFEngine mgr, Object context, String attribute, Object value) {
        if (context != null) {
            mgr.set(context, attribute, value);
        } else {
            mgr.set(attribute, value);
        }
    }

    /**
     * The text as a value of the type (String, Integer, Long, Double, AxxInteger, AxxString,
     * IPAddress, or an AxxEnum label); null for an empty number or address.
     *
     * @throws IllegalArgumentException for text that is no number of a number type
     *         (NumberFormatException) or no IPv4 address of the address type
     */
    static Object parse(Class type, String text, Object old) {
        String t = text == null ? "" : text.trim();
        if (type == Integer.class) {
            return t.isEmpty() ? null : Integer.valueOf(t);
        } else if (type == Long.class) {
            return t.isEmpty() ? null : Long.valueOf(t);
        } else if (type == Double.class) {
            return t.isEmpty() ? null : Double.valueOf(t);
        } else if (type == AxxInteger.class) {
            AxxInteger v = old instanceof AxxInteger ? (AxxInteger) ((AxxInteger) old).clone() : new AxxInteger();
            v.setValue(t.isEmpty() ? null : Long.valueOf(t));
            return v;
        } else if (type == IPAddress.class) {
            return t.isEmpty() ? null : new IPAddress(t);
        } else if (type == AxxString.class) {
            AxxString v = old instanceof AxxString ? (AxxString) ((AxxString) old).clone() : new AxxString();
            v.setValue(text);
            return v;
        } else if (type == AxxEnum.class && old instanceof AxxEnum) {
            AxxEnum v = (AxxEnum) ((AxxEnum) old).clone();
            v.setValue(t);
            return v;
        }
        return text;
    }

    /** The text shown for a value ("" for none). */
    static String text(Object value) {
        if (value == null) {
            return "";
        } else if (value instanceof AxxEnum) {
            return ((AxxEnum) value).getLabel();
        }
        return value.toString();
    }
}
