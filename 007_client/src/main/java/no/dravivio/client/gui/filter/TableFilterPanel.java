package no.dravivio.client.gui.filter;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.common.Env;
import no.dravivio.common.ICallback;
import no.dravivio.common.OrderedMap;

/**
 * The table page of a filter window: one row per field with the values chosen for it, and the
 * picker of possible values for the selected field. A picked value is added to the field's list;
 * between values goes the connective (OR, or AND in advanced mode), and in advanced mode the
 * chosen operator (=, !, &gt;, &lt;, &gt;=, &lt;=) goes before a value.
 */
public class TableFilterPanel extends JPanel implements IFilterPage {

    private static final long serialVersionUID = 1L;

    private static final String NAME = "Table";
    private static final String SPLIT = "split";
    private static final String[] OPERATORS = {"=", "!", ">", "<", ">=", "<="};
    private static final String[] CONNECTIVES = {"OR", "AND"};

    private Map values = new OrderedMap();
    private ArrayList fields = new ArrayList();
    private RowModel model = new RowModel();
    private AxxTable table = new AxxTable(model);
    private JPanel picker = new JPanel(new BorderLayout());
    private PossibleValuesList defaultList = new PossibleValuesList();
    private IPossibleValueUI current;
    private JButton removeLast = new JButton("Remove last");
    private JButton clearRow = new JButton("Clear");
    private JComboBox operator = new JComboBox(OPERATORS);
    private JComboBox connective = new JComboBox(CONNECTIVES);
    private JPanel advancedPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    private JSplitPane split;
    private EventListenerList listeners = new EventListenerList();
    private boolean editable = true;

    private ICallback valueCallback = new ICallback() {
        public void call(Object value) {
            addValue(value);
        }
    };

    /**
     * The rows: field name and its values.
     */
    private class RowModel extends AbstractTableModel {
        private static final long serialVersionUID = 1L;

        public int getRowCount() {
            return fields.size();
        }

        public int getColumnCount() {
            return 2;
        }

        public String getColumnName(int col) {
            return col == 0 ? "Field" : "Values";
        }

        public Object getValueAt(int row, int col) {
            String field = (String) fields.get(row);
            return col == 0 ? field : listOf(field);
        }
    }

    public TableFilterPanel() {
        super(new BorderLayout(5, 5));
        setName(NAME);
        table.setAllowSorting(false);
        table.setAllowHideColumn(false);
        table.setEditable(false);
        table.addRenderer(ArrayList.class, new FilterArrayRenderer());
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting()) {
                    updateButtons();
                    fireRowSelected();
                }
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(removeLast);
        buttons.add(clearRow);
        advancedPanel.add(new JLabel("Operator"));
        advancedPanel.add(operator);
        advancedPanel.add(new JLabel("Combine with"));
        advancedPanel.add(connective);
        advancedPanel.setVisible(false);
        JPanel left = new JPanel(new BorderLayout());
        left.add(new JScrollPane(table), BorderLayout.CENTER);
        left.add(buttons, BorderLayout.SOUTH);
        JPanel right = new JPanel(new BorderLayout());
        right.add(advancedPanel, BorderLayout.NORTH);
        right.add(picker, BorderLayout.CENTER);
        split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, right);
        split.setResizeWeight(0.6);
        add(split, BorderLayout.CENTER);
        removeLast.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                removeLastValue();
            }
        });
        clearRow.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String field = (String) getSelectedId();
                if (field != null) {
                    listOf(field).clear();
                    changed(field);
                }
            }
        });
        setPossibleValuesUI(defaultList);
        updateButtons();
    }

    private ArrayList listOf(String field) {
        Object v = values.get(field);
        if (!(v instanceof ArrayList)) {
            v = new ArrayList();
            values.put(field, v);
        }
        return (ArrayList) v;
    }

    private void changed(String field) {
        int row = fields.indexOf(field);
        if (row >= 0) {
            model.fireTableRowsUpdated(row, row);
        }
        updateButtons();
        FilterRowListener[] list = listeners.getListeners(FilterRowListener.class);
        for (int i = 0; i < list.length; i++) {
            list[i].rowEdited(field);
        }
    }

    private void fireRowSelected() {
        String field = (String) getSelectedId();
        FilterRowListener[] list = listeners.getListeners(FilterRowListener.class);
        for (int i = 0; i < list.length; i++) {
            list[i].rowSelected(field);
        }
    }

    private void updateButtons() {
        String field = (String) getSelectedId();
        boolean has = field != null && !listOf(field).isEmpty();
        removeLast.setEnabled(editable && has);
        clearRow.setEnabled(editable && has);
    }

    /**
     * Adds a picked value to the selected field.
     */
    void addValue(Object value) {
        String field = (String) getSelectedId();
        if (!editable || field == null || value == null) {
            return;
        }
        ArrayList list = listOf(field);
        if (!list.isEmpty()) {
            list.add(advancedPanel.isVisible() ? connective.getSelectedItem() : "OR");
        }
        if (advancedPanel.isVisible() && !"=".equals(operator.getSelectedItem())) {
            list.add(operator.getSelectedItem());
        }
        list.add(value);
        changed(field);
    }

    /**
     * Removes the last value of the selected field, with its operator and connective.
     */
    void removeLastValue() {
        String field = (String) getSelectedId();
        if (field == null) {
            return;
        }
        ArrayList list = listOf(field);
        if (!list.isEmpty()) {
            list.remove(list.size() - 1);
        }
        while (!list.isEmpty() && isToken(list.get(list.size() - 1))) {
            list.remove(list.size() - 1);
        }
        changed(field);
    }

    private static boolean isToken(Object o) {
        if (!(o instanceof String)) {
            return false;
        }
        for (int i = 0; i < OPERATORS.length; i++) {
            if (OPERATORS[i].equals(o)) {
                return true;
            }
        }
        return "OR".equals(o) || "AND".equals(o);
    }

    // ---------------------------------------------------------------- IFilterPage

    /**
     * The fields and their values; a field without values may be given as null. The map is
     * kept and changed in place.
     */
    public void setValues(Map values) {
        this.values = values != null ? values : new OrderedMap();
        fields.clear();
        for (Iterator i = this.values.keySet().iterator(); i.hasNext();) {
            String key = (String) i.next();
            if ("filterType".equals(key) || "filterName".equals(key) || "expression".equals(key)) {
                continue;
            }
            fields.add(key);
            listOf(key);
        }
        model.fireTableDataChanged();
        if (!fields.isEmpty()) {
            table.setRowSelectionInterval(0, 0);
        }
        updateButtons();
    }

    public Map getValues() {
        return values;
    }

    public Object getSelectedId() {
        int row = table.getSelectedRow();
        return row >= 0 && row < fields.size() ? fields.get(row) : null;
    }

    /**
     * Shows the default list picker with the given values.
     */
    public void setPossibleValues(String[] possible) {
        defaultList.removeAllElements();
        defaultList.setRenderer(new javax.swing.DefaultListCellRenderer());
        if (possible != null) {
            for (int i = 0; i < possible.length; i++) {
                defaultList.addElement(possible[i]);
            }
        }
        setPossibleValuesUI(defaultList);
    }

    /**
     * Shows a value picker for the selected field.
     */
    public void setPossibleValuesUI(IPossibleValueUI ui) {
        if (ui == current) {
            return;
        }
        current = ui;
        ui.setSelectionCallback(valueCallback);
        picker.removeAll();
        picker.add(ui.getPossibleValueUI(), BorderLayout.CENTER);
        picker.revalidate();
        picker.repaint();
    }

    // ---------------------------------------------------------------- listeners and settings

    public void addFilterRowListener(FilterRowListener l) {
        listeners.add(FilterRowListener.class, l);
    }

    public void removeFilterRowListener(FilterRowListener l) {
        listeners.remove(FilterRowListener.class, l);
    }

    public void addSelectionListener(ListSelectionListener l) {
        table.getSelectionModel().addListSelectionListener(l);
    }

    public void removeSelectionListener(ListSelectionListener l) {
        table.getSelectionModel().removeListSelectionListener(l);
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        picker.setEnabled(editable);
        updateButtons();
    }

    /**
     * Lets the user choose operators and the connective between values.
     */
    public void setAdvancedQuery(boolean advanced) {
        advancedPanel.setVisible(advanced);
        revalidate();
    }

    public Env getConfig() {
        Env env = new Env();
        env.set(SPLIT, new Integer(split.getDividerLocation()));
        return env;
    }

    public void setConfig(Env env) {
        if (env != null && env.getInt(SPLIT, -1) > 0) {
            split.setDividerLocation(env.getInt(SPLIT, -1));
        }
    }
}
