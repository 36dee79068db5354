package no.dravivio.client.gui.table;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import no.dravivio.common.OrderedMap;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.rule.event.AccessibilityStateChangeEvent;
import no.dravivio.mgt.rule.event.AttributeStateChangeEvent;
import no.dravivio.mgt.rule.event.AttributeValueChangeEvent;

/**
 * A table model of one object, one attribute per row: column 0 holds the attribute name, column
 * 1 its value. The rows are the Attribute objects themselves; an edited value replaces the row's
 * Attribute, which is then a key of the edited rows. Attributes added invisible take part in the
 * business rule but are no rows. The row id is the attribute name, under which the property
 * constraints are found.
 */
public class AxxAttributeTableModel extends AxxTableModel {

    private static final long serialVersionUID = 1L;

    private String nameColumn;
    private String valueColumn;
    private Map invisible = new OrderedMap();

    /** Constraints changed by the business rule, by attribute name. */
    private Map ruleConstraints = new HashMap();

    /** The context the business rule is evaluated in (the whole object). */
    private final Map context = new HashMap();

    public AxxAttributeTableModel() {
        this("Name", "Value");
    }

    public AxxAttributeTableModel(String nameColumn, String valueColumn) {
        this.nameColumn = nameColumn;
        this.valueColumn = valueColumn;
        ruleListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                ruleChange(e);
            }
        };
    }

    // ------------------------------------------------------------ rows

    public void add(String name, Object value) {
        add(new Attribute(name, value));
    }

    public void add(Attribute attribute) {
        int index = data.size();
        data.add(attribute);
        hiddenData.add(new OrderedMap());
        if (isMonitoringAdd()) {
            getAddedRows().put(attribute, null);
        }
        fireTableRowsInserted(index, index);
    }

    /**
     * Keeps an attribute that is not shown; the business rule still sees it.
     */
    public void addInvisible(String name, Object value) {
        invisible.put(name, value);
    }

    public void removeAll() {
        data.clear();
        hiddenData.clear();
        invisible.clear();
        ruleConstraints.clear();
        getEditedRows().clear();
        getAddedRows().clear();
        getDeletedRows().clear();
        fireTableDataChanged();
    }

    /**
     * The attribute name of a row.
     */
    public Object getRowId(int row) {
        return row >= 0 && row < data.size() ? ((Attribute) data.get(row)).getName() : null;
    }

    private int indexOfName(String name) {
        for (int i = 0; i < data.size(); i++) {
            if (((Attribute) data.get(i)).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The row as a map of name and value.
     */
    public Map getRow(int pos) {
        if (pos < 0 || pos >= data.size()) {
            return null;
        }
        Attribute a = (Attribute) data.get(pos);
        Map m = new OrderedMap();
        m.put(nameColumn, a.getName());
        m.put(valueColumn, a.getValue());
        return m;
    }

    // ------------------------------------------------------------ columns

    public int getColumnCount() {
        return 2;
    }

    public String getColumnName(int column) {
        return column == 0 ? nameColumn : valueColumn;
    }

    public int getColumnIndex(String name) {
        if (nameColumn.equals(name)) {
            return 0;
        }
        if (valueColumn.equals(name)) {
            return 1;
        }
        return -1;
    }

    public boolean hasColumn(String id) {
        return getColumnIndex(id) != -1;
    }

    // ------------------------------------------------------------ values

    public Object getValueAt(int row, int col) {
        if (row < 0 || row >= data.size()) {
            return null;
        }
        Attribute a = (Attribute) data.get(row);
        return col == 0 ? a.getName() : a.getValue();
    }

    public void setValueAt(Object value, int row, int column) {
        if (column != 1 || value == null || row < 0 || row >= data.size()) {
            return;
        }
        Object prev = ((Attribute) data.get(row)).getValue();
        if (prev == null || !prev.equals(value)) {
            // A cell edit is the user's: recorded whether or not added rows are monitored.
            setValue(row, value, true);
        }
    }

    /**
     * Sets the value of the named attribute (the column id is an attribute name here).
     */
    public boolean setValueAt(Object value, String name, int row) {
        int index = indexOfName(name);
        if (index == -1) {
            if (invisible.containsKey(name)) {
                invisible.put(name, value);
                return true;
            }
            return false;
        }
        setValue(index, value, isMonitoringAdd());
        return true;
    }

    private void setValue(int row, Object value, boolean markEdited) {
        Attribute old = (Attribute) data.get(row);
        Attribute changed = new Attribute(old.getName(), value);
        data.set(row, changed);
        Map edited = getEditedRows();
        boolean wasEdited = removeKey(edited, old);
        boolean wasAdded = removeKey(getAddedRows(), old);
        if (wasAdded) {
            getAddedRows().put(changed, null);
        }
        if (markEdited || wasEdited) {
            edited.put(changed, changed);
        }
        fireTableRowsUpdated(row, row);
    }

    private static boolean removeKey(Map map, Object key) {
        for (Iterator i = map.keySet().iterator(); i.hasNext();) {
            if (i.next() == key) {
                i.remove();
                return true;
            }
        }
        return false;
    }

    public boolean isRowEdited(int row) {
        return row >= 0 && row < data.size() && containsKey(getEditedRows(), data.get(row));
    }

    public boolean isRowAdded(int row) {
        return row >= 0 && row < data.size() && containsKey(getAddedRows(), data.get(row));
    }

    public boolean isRowDeleted(int row) {
        return row >= 0 && row < data.size() && containsKey(getDeletedRows(), data.get(row));
    }

    private static boolean containsKey(Map map, Object key) {
        for (Iterator i = map.keySet().iterator(); i.hasNext();) {
            if (i.next() == key) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------ constraints

    public boolean isCellEditable(int row, int col) {
        if (col != 1) {
            return false;
        }
        PropertyConstraint pc = getPropertyConstraint(row, col);
        return pc == null || pc.isEditable();
    }

    public PropertyConstraint getPropertyConstraint(int row, int col) {
        Object id = getRowId(row);
        return id != null ? constraintOf((String) id) : null;
    }

    public PropertyConstraint getPropertyConstraint(Object rowId, String name) {
        return constraintOf(name);
    }

    private PropertyConstraint constraintOf(String name) {
        PropertyConstraint pc = (PropertyConstraint) ruleConstraints.get(name);
        if (pc == null && getConstraints() != null) {
            pc = (PropertyConstraint) getConstraints().get(name);
        }
        return pc;
    }

    // ------------------------------------------------------------ business rule

    /**
     * Evaluates the business rule over all attributes of the object, the invisible ones
     * included.
     */
    public void evaluateBusinessRule() {
        if (rule != null) {
            AttributeList list = new AttributeList();
            for (int i = 0; i < data.size(); i++) {
                Attribute a = (Attribute) data.get(i);
                list.add(new Attribute(a.getName(), a.getValue()));
            }
            for (Iterator i = invisible.keySet().iterator(); i.hasNext();) {
                String name = (String) i.next();
                list.add(new Attribute(name, invisible.get(name)));
            }
            rule.evaluate(context, list, this, null);
        }
    }

    public void evaluateBusinessRules(Object userData) {
        evaluateBusinessRule();
    }

    /**
     * A change from the business rule: a new value (not marked as a user edit), or a new enabled
     * or editable state of an attribute.
     */
    private void ruleChange(PropertyChangeEvent e) {
        String name = e.getPropertyName();
        Object newValue = e.getNewValue();
        if (e instanceof AttributeValueChangeEvent) {
            int index = indexOfName(name);
            if (index != -1) {
                setValue(index, newValue, false);
            } else if (invisible.containsKey(name)) {
                invisible.put(name, newValue);
            }
        } else if (e instanceof AttributeStateChangeEvent) {
            PropertyConstraint pc = constraintOf(name);
            if (pc != null) {
                boolean enabled = ((Boolean) newValue).booleanValue();
                if (enabled != pc.isEnabled()) {
                    pc = pc.clone();
                    pc.setEnabled(enabled);
                    ruleConstraints.put(name, pc);
                    fireTableDataChanged();
                }
            }
        } else if (e instanceof AccessibilityStateChangeEvent) {
            PropertyConstraint pc = constraintOf(name);
            if (pc != null) {
                boolean editable = true;
                if (newValue instanceof Integer && (((Integer) newValue).intValue() == 0 || ((Integer) newValue).intValue() == 1)) {
                    editable = false;
                } else if (newValue instanceof Boolean) {
                    editable = ((Boolean) newValue).booleanValue();
                }
                if (editable != pc.isEditable()) {
                    pc = pc.clone();
                    pc.setEditable(editable);
                    ruleConstraints.put(name, pc);
                    fireTableDataChanged();
                }
            }
        }
    }

    public Object[] getContexts() {
        return new Object[] {context};
    }

    /**
     * The value of the named attribute, shown or invisible.
     */
    public Object getValue(Object context, String id) {
        int index = indexOfName(id);
        if (index != -1) {
            return ((Attribute) data.get(index)).getValue();
        }
        return invisible.get(id);
    }

    public MOID getMOID(Object context) {
        Object id = getValue(context, ID);
        return id instanceof MOID ? (MOID) id : null;
    }
}
