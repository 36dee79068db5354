package no.dravivio.client.appl.mapdesigner.sheets;

import javax.swing.JTextField;

import com.loox.jloox.LxAbstractArray;
import com.loox.jloox.LxComponent;

/**
 * The rows and columns of an array component.
 */
public class ArrayPage extends SheetPage {
    private static final long serialVersionUID = 1L;

    private final JTextField rows = new JTextField(5);
    private final JTextField columns = new JTextField(5);

    public ArrayPage() {
        addRow("Rows:", rows);
        addRow("Columns:", columns);
        endRows();
    }

    public void updateGUI(Object o) {
        if (!(o instanceof LxAbstractArray)) {
            return;
        }
        LxAbstractArray a = (LxAbstractArray) o;
        filling = true;
        rows.setText(Integer.toString(a.getRows()));
        columns.setText(Integer.toString(a.getColumns()));
        filling = false;
    }

    public void apply(LxComponent comp) {
        if (comp instanceof LxAbstractArray) {
            LxAbstractArray a = (LxAbstractArray) comp;
            int r = (int) number(rows, a.getRows()), c = (int) number(columns, a.getColumns());
            if (r != a.getRows()) {
                a.setRows(r);
            }
            if (c != a.getColumns()) {
                a.setColumns(c);
            }
        }
    }
}
