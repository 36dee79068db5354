package no.dravivio.client.appl.ethernet.pages;

import java.awt.Component;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import no.dravivio.client.util.GUIMOID;
import no.dravivio.common.val.AxxMOIDEnum;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

/**
 * List renderer of objects given as attribute lists (the items of an attribute-list enum, such
 * as the ports a UNI can be created on): the label of the object's "Id", followed by its other
 * values; an item without "Id" (a placeholder such as "&lt;select port&gt;") shows its values.
 */
public class AttributeListRender extends DefaultListCellRenderer {
    private static final long serialVersionUID = 1L;

    private boolean noInsets;

    /**
     * @param noInsets true to draw the text without the default border insets
     */
    public void setNoInsets(boolean noInsets) {
        this.noInsets = noInsets;
    }

    public Component getListCellRendererComponent(JList list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, toText(value), index, isSelected, cellHasFocus);
        if (noInsets) {
            setBorder(BorderFactory.createEmptyBorder());
        }
        return this;
    }

    /**
     * @return the text of an item: an attribute-list enum value, an attribute list or any object
     */
    public static String toText(Object value) {
        if (value instanceof AxxMOIDEnum) {
            value = ((AxxMOIDEnum) value).getLabel();
        }
        if (!(value instanceof AttributeList)) {
            return value != null ? value.toString() : "";
        }
        AttributeList attrs = (AttributeList) value;
        StringBuffer sb = new StringBuffer();
        Object id = attrs.getValue("Id");
        if (id instanceof MOID) {
            sb.append(GUIMOID.getInstance((MOID) id).getLabel());
        }
        StringBuffer rest = new StringBuffer();
        for (Iterator i = attrs.iterator(); i.hasNext();) {
            Attribute a = (Attribute) i.next();
            if ("Id".equals(a.getName()) || a.getValue() == null) {
                continue;
            }
            if (rest.length() > 0) {
                rest.append(", ");
            }
            rest.append(a.getValue() instanceof MOID
                ? GUIMOID.getInstance((MOID) a.getValue()).getLabel() : a.getValue().toString());
        }
        if (sb.length() > 0 && rest.length() > 0) {
            sb.append(" (").append(rest).append(")");
        } else {
            sb.append(rest);
        }
        return sb.toString();
    }

    /**
     * @return the label of the "Id" of an item, else its text
     */
    public static String toMOIDText(Object value) {
        if (value instanceof AxxMOIDEnum) {
            value = ((AxxMOIDEnum) value).getLabel();
        }
        if (value instanceof AttributeList && ((AttributeList) value).getValue("Id") instanceof MOID) {
            return GUIMOID.getInstance((MOID) ((AttributeList) value).getValue("Id")).getLabel();
        }
        return toText(value);
    }
}
