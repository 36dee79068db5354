package no.dravivio.client.gui.table;

import java.awt.Component;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JTable;
import javax.swing.JTextField;

import no.dravivio.common.lang.TranslationManager;

/**
 * Draws and edits dates in the format of the translation key $DATE_TIME_FORMAT (date only or time
 * only when so constructed); it draws a Long as milliseconds (the time of a message). Editing is
 * done as text; text that does not parse leaves the date unchanged.
 */
public class DateTimeEditor extends AxxTableRendererEditor {

    private static final long serialVersionUID = 1L;

    private static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private SimpleDateFormat format;
    private JTextField field = new JTextField();
    private Object value;

    /**
     * Date and time.
     */
    public DateTimeEditor() {
        this(true, true);
    }

    public DateTimeEditor(boolean showDate, boolean showTime) {
        String pattern = getPattern();
        if (showDate && !showTime) {
            int space = pattern.indexOf(' ');
            pattern = space > 0 ? pattern.substring(0, space) : "yyyy-MM-dd";
        } else if (showTime && !showDate) {
            int space = pattern.indexOf(' ');
            pattern = space > 0 ? pattern.substring(space + 1) : "HH:mm:ss";
        }
        format = new SimpleDateFormat(pattern);
    }

    private static String getPattern() {
        try {
            String p = TranslationManager.getInstance().getString("$DATE_TIME_FORMAT");
            if (p != null && !p.startsWith("$")) {
                new SimpleDateFormat(p);
                return p;
            }
        } catch (Throwable t) {
            // fall back to the default pattern
        }
        return DEFAULT_FORMAT;
    }

    /**
     * The date as text in the date and time format; null gives "".
     */
    public static String formatDate(Date date) {
        return date != null ? new SimpleDateFormat(getPattern()).format(date) : "";
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (value instanceof Date || value instanceof Long) {
            label.setText(format.format(value));
        }
        return label;
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        this.value = value;
        field.setBorder(editorBorder);
        field.setFont(table.getFont());
        field.setText(value instanceof Date ? format.format((Date) value) : "");
        field.selectAll();
        return field;
    }

    public Object getCellEditorValue() {
        String text = field.getText().trim();
        if (text.length() == 0) {
            return value;
        }
        try {
            Date d = format.parse(text);
            if (value instanceof Date && format.format((Date) value).equals(format.format(d))) {
                return value;
            }
            return d;
        } catch (ParseException e) {
            return value;
        }
    }
}
