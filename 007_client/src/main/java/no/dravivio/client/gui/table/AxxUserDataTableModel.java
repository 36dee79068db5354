package no.dravivio.client.gui.table;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * A table model whose rows can carry an object not shown in the table, e.g. the MOID of the
 * object a row shows. The object belongs to the row map itself (not to an equal map).
 */
public class AxxUserDataTableModel extends AxxTableModel {

    private static final long serialVersionUID = 1L;

    private Map userData = new IdentityHashMap();

    /**
     * Adds a row with its user data.
     */
    public int add(Map row, Object data) {
        setUserData(row, data);
        return add(row);
    }

    /**
     * Adds a row with its user data at the given index.
     */
    public int add(Map row, Object data, int index) {
        setUserData(row, data);
        return add(row, index);
    }

    public void setUserData(Map row, Object data) {
        if (row != null) {
            userData.put(row, data);
        }
    }

    public Object getUserData(Map row) {
        return row != null ? userData.get(row) : null;
    }

    public Object getUserData(int row) {
        if (row < 0 || row >= data.size()) {
            return null;
        }
        return userData.get(data.get(row));
    }

    public void removeRow(int row) {
        if (row >= 0 && row < data.size()) {
            userData.remove(data.get(row));
        }
        super.removeRow(row);
    }

    public void removeAll() {
        userData.clear();
        super.removeAll();
    }
}
