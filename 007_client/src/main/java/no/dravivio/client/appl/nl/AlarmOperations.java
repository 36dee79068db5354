package no.dravivio.client.appl.nl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.NotificationFilter;

/**
 * The operations of the notification list on the notifications of the page shown: acknowledge
 * ("Acked"), comment ("Comment"), remove alarms that are not clearable, clear a trace page,
 * select a notification by id, and filter the page (for the filter toolbar). Acknowledgements
 * and comments are kept with the notifications in this list.
 */
public class AlarmOperations implements IAlarmOperations, IFilterOperations {
    public static final String ACKED = "Acked";
    public static final String COMMENT = "Comment";
    public static final String ID = "Id";

    private final NotificationList list;

    public AlarmOperations(NotificationList list) {
        this.list = list;
    }

    /** The notifications selected in the table. */
    private List<Map> getSelected() {
        List<Map> rows = new ArrayList<Map>();
        AxxTable table = list.getTable();
        if (!(table.getModel() instanceof AxxTableModel)) {
            return rows;
        }
        AxxTableModel model = (AxxTableModel) table.getModel();
        int[] selected = table.getSelectedRows();
        for (int i = 0; i < selected.length; i++) {
            Map row = model.getRow(selected[i]);
            if (row != null) {
                rows.add(row);
            }
        }
        return rows;
    }

    private NotificationContainer getContainer() {
        return list.currentContainer;
    }

    /** Shows the changed notifications again and updates the counts. */
    private void changed() {
        NotificationContainer c = getContainer();
        if (c != null) {
            c.filterModel();
        }
        list.updateStatus();
    }

    public int ack() {
        List<Map> rows = getSelected();
        for (Map row : rows) {
            row.put(ACKED, Boolean.TRUE);
        }
        changed();
        return rows.size();
    }

    public int comment(String text) {
        List<Map> rows = getSelected();
        for (Map row : rows) {
            row.put(COMMENT, text);
        }
        changed();
        return rows.size();
    }

    public int remove() {
        NotificationContainer c = getContainer();
        if (c == null) {
            return 0;
        }
        AxxTableModel all = (AxxTableModel) c.getUnfilteredModel();
        int removed = 0;
        for (Map row : getSelected()) {
            if (Boolean.FALSE.equals(row.get(AlarmNotification.CLEARABLE))) {
                int index = all.indexOf(row);
                if (index >= 0) {
                    all.removeRow(index);
                    removed++;
                }
            }
        }
        changed();
        return removed;
    }

    public void clear() {
        list.clearEvents();
    }

    public boolean select(long id) {
        AxxTable table = list.getTable();
        if (!(table.getModel() instanceof AxxTableModel)) {
            return false;
        }
        AxxTableModel model = (AxxTableModel) table.getModel();
        for (int i = 0; i < model.getRowCount(); i++) {
            Object value = model.getRow(i).get(ID);
            if (value != null && value.toString().equals(Long.toString(id))) {
                table.setRowSelectionInterval(i, i);
                table.scrollRectToVisible(table.getCellRect(i, 0, true));
                return true;
            }
        }
        return false;
    }

    public void setFilter(NotificationFilter filter) {
        NotificationContainer c = getContainer();
        if (c != null) {
            c.setFilter(filter);
        }
        list.updateStatus();
    }
}
