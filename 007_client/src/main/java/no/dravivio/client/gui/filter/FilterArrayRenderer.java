/*
 * Renders a table cell that holds a filter value list as one line of text, turning each element
 * into its display label and joining the elements with single spaces. A cell whose value is not an
 * ArrayList shows empty text. The string buffer and the date format are fields shared across
 * cells, so each call reuses them.
 */
package no.dravivio.client.gui.filter;

import java.awt.Component;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import javax.swing.JTable;

import no.dravivio.client.gui.renderers.NotificationDurationRenderer;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.AxxTableRenderer;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.common.lang.TranslationManager;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.notification.Duration;

/**
 * A renderer for ArrayLists used when filtering on logicals of an attribute.
 */
public class FilterArrayRenderer extends AxxTableRenderer {

    private StringBuffer sb = new StringBuffer();
    private SimpleDateFormat df = new SimpleDateFormat(TranslationManager.getInstance().getString("$DATE_TIME_FORMAT"));

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        if (value instanceof ArrayList) {
            ((AxxTable)table).setRendererColors(this, row, isSelected);

            final ArrayList list = (ArrayList)value;

            // Clears the text left over from the previously rendered cell before building this
            // one.
            sb.setLength(0);
            for (Iterator i = list.iterator(); i.hasNext();) {
                final Object element = i.next();
                if (element instanceof GUIMOID) {
                    sb.append(((GUIMOID)element).getLabel());
                } else if (element instanceof MOID) {
                    sb.append(GUIMOID.getInstance((MOID)element).getLabel());
                } else if (element instanceof Duration) {
                    sb.append(NotificationDurationRenderer.format((Duration) element));
                } else if (element instanceof AxxEnum) {
                    sb.append(((AxxEnum) element).getLabel());
                } else if (element instanceof AxxStringEnum) {
                    sb.append(((AxxStringEnum)element).getLabel());
                } else if (element instanceof Date) {
                    sb.append(df.format((Date)element));
                } else if (element.equals("OR")) {
                    sb.append(",");
                } else {
                    sb.append(element);
                }

                // A space goes between elements but not after the last one.
                if (i.hasNext()) {
                    sb.append(" ");
                }
            }
            setText(sb.toString());
        } else {
            setText("");
        }
        return this;
    }

}
