package no.dravivio.client.gui.table;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

import no.dravivio.client.util.Filter;

/**
 * A column model that can hide columns without losing them. It keeps every column of the table
 * model, shown or hidden, in one order; hidden columns keep their place and width and come back
 * there when shown again. Columns are known by name (their header value).
 */
public class AxxTableColumnModel extends DefaultTableColumnModel {

    private static final long serialVersionUID = 1L;

    /**
     * A column of the table model with its name and whether it is shown.
     */
    public static class ColumnInfo {
        public String name;
        public TableColumn column;
        public boolean visible;

        ColumnInfo(String name, TableColumn column, boolean visible) {
            this.name = name;
            this.column = column;
            this.visible = visible;
        }
    }

    /** All columns, shown or hidden, in display order. */
    private List<ColumnInfo> infos = new ArrayList<ColumnInfo>();

    /** Names hidden by the user or by a filter; kept when the columns are created again. */
    private List<String> hidden = new ArrayList<String>();

    /** Names in the order last given; new columns are placed by it. */
    private List<String> order = new ArrayList<String>();

    /** Names of the last filter, or null; a column created later that it doesn't name comes hidden. */
    private List<String> shown;

    private static String nameOf(TableColumn column) {
        Object id = column.getHeaderValue();
        if (id == null) {
            id = column.getIdentifier();
        }
        return String.valueOf(id);
    }

    private ColumnInfo find(String name) {
        for (int i = 0; i < infos.size(); i++) {
            ColumnInfo ci = infos.get(i);
            if (ci.name.equals(name)) {
                return ci;
            }
        }
        return null;
    }

    /**
     * Adds a column of the table model. A column whose name is hidden is kept but not shown; a
     * column named in the current order goes to its place in it.
     */
    public void addColumn(TableColumn column) {
        String name = nameOf(column);
        if (column.getIdentifier() == null || column.getIdentifier() == column.getHeaderValue()) {
            column.setIdentifier(name);
        }
        ColumnInfo ci = find(name);
        if (ci != null) {
            infos.remove(ci);
        }
        ci = new ColumnInfo(name, column, !hidden.contains(name) && (shown == null || shown.contains(name)));
        int pos = infos.size();
        int rank = order.indexOf(name);
        if (rank >= 0) {
            for (int i = 0; i < infos.size(); i++) {
                int other = order.indexOf(infos.get(i).name);
                if (other < 0 || other > rank) {
                    pos = i;
                    break;
                }
            }
        }
        infos.add(pos, ci);
        if (ci.visible) {
            super.addColumn(column);
            int target = visibleIndex(ci);
            int now = getColumnCount() - 1;
            if (target != now) {
                super.moveColumn(now, target);
            }
        }
    }

    /**
     * The place a shown column has among the shown columns.
     */
    private int visibleIndex(ColumnInfo ci) {
        int idx = 0;
        for (int i = 0; i < infos.size(); i++) {
            ColumnInfo c = infos.get(i);
            if (c == ci) {
                return idx;
            }
            if (c.visible) {
                idx++;
            }
        }
        return idx;
    }

    /**
     * Removes a column of the table model for good.
     */
    public void removeColumn(TableColumn column) {
        for (Iterator<ColumnInfo> i = infos.iterator(); i.hasNext();) {
            if (i.next().column == column) {
                i.remove();
            }
        }
        if (tableColumns.contains(column)) {
            super.removeColumn(column);
        }
    }

    /**
     * Drops all columns, shown and hidden, before the table creates them again from its model;
     * hidden names and the order stay.
     */
    public void removeAllColumns() {
        while (getColumnCount() > 0) {
            super.removeColumn(getColumn(0));
        }
        infos.clear();
    }

    /**
     * Keeps the order of all columns in step when shown columns are moved.
     */
    public void moveColumn(int columnIndex, int newIndex) {
        if (columnIndex != newIndex) {
            TableColumn moved = getColumn(columnIndex);
            TableColumn target = getColumn(newIndex);
            ColumnInfo mi = null;
            for (int i = 0; i < infos.size(); i++) {
                if (infos.get(i).column == moved) {
                    mi = infos.get(i);
                }
            }
            if (mi != null) {
                infos.remove(mi);
                int pos = 0;
                for (int i = 0; i < infos.size(); i++) {
                    if (infos.get(i).column == target) {
                        pos = newIndex > columnIndex ? i + 1 : i;
                        break;
                    }
                }
                infos.add(pos, mi);
            }
        }
        super.moveColumn(columnIndex, newIndex);
    }

    /**
     * All columns, shown or hidden, as ColumnInfo in display order.
     */
    public Object[] getColumnInfo() {
        return infos.toArray();
    }

    public boolean isVisible(String name) {
        ColumnInfo ci = find(name);
        return ci != null && ci.visible;
    }

    /**
     * Shows or hides the named column. A name the model does not have (yet) is remembered, so the
     * column comes hidden when created.
     *
     * @param keepLast when true the last shown column is not hidden
     */
    public void setVisible(String name, boolean visible, boolean keepLast) {
        if (visible) {
            hidden.remove(name);
            if (shown != null && !shown.contains(name)) {
                shown.add(name);
            }
        } else if (!hidden.contains(name)) {
            if (keepLast && getColumnCount() <= 1 && isVisible(name)) {
                return;
            }
            hidden.add(name);
        }
        ColumnInfo ci = find(name);
        if (ci == null || ci.visible == visible) {
            return;
        }
        ci.visible = visible;
        if (visible) {
            super.addColumn(ci.column);
            int target = visibleIndex(ci);
            int now = getColumnCount() - 1;
            if (target != now) {
                super.moveColumn(now, target);
            }
        } else {
            super.removeColumn(ci.column);
        }
    }

    /**
     * Puts the columns in the given order; columns not named keep their place after the named
     * ones.
     */
    public void updateIndexes(List<String> newOrder) {
        order = new ArrayList<String>(newOrder);
        List<ColumnInfo> sorted = new ArrayList<ColumnInfo>();
        for (int i = 0; i < newOrder.size(); i++) {
            ColumnInfo ci = find(newOrder.get(i));
            if (ci != null && !sorted.contains(ci)) {
                sorted.add(ci);
            }
        }
        for (int i = 0; i < infos.size(); i++) {
            if (!sorted.contains(infos.get(i))) {
                sorted.add(infos.get(i));
            }
        }
        infos = sorted;
        int idx = 0;
        for (int i = 0; i < infos.size(); i++) {
            ColumnInfo ci = infos.get(i);
            if (ci.visible) {
                int now = tableColumns.indexOf(ci.column);
                if (now != idx && now >= 0) {
                    super.moveColumn(now, idx);
                }
                idx++;
            }
        }
    }

    /**
     * Shows just the columns the filter names, in its order; all others, those created later too,
     * are hidden.
     */
    public void setFilter(Filter filter) {
        List<String> names = new ArrayList<String>();
        for (Iterator i = filter.keySet().iterator(); i.hasNext();) {
            names.add(String.valueOf(i.next()));
        }
        shown = new ArrayList<String>(names);
        hidden.clear();
        for (int i = 0; i < infos.size(); i++) {
            String name = infos.get(i).name;
            if (!names.contains(name)) {
                hidden.add(name);
            }
        }
        for (int i = 0; i < infos.size(); i++) {
            ColumnInfo ci = infos.get(i);
            setVisible(ci.name, names.contains(ci.name), false);
        }
        updateIndexes(names);
    }

    /**
     * A popup with a check item per column that shows or hides it; labels come from the user
     * labels of the constraints when given.
     */
    public JPopupMenu getShowHidePopup(Map constraints) {
        JPopupMenu popup = new JPopupMenu();
        for (int i = 0; i < infos.size(); i++) {
            final ColumnInfo ci = infos.get(i);
            String label = ci.name;
            if (constraints != null) {
                PropertyConstraint pc = (PropertyConstraint) constraints.get(ci.name);
                if (pc != null && pc.getUserLabel() != null) {
                    label = pc.getUserLabel();
                }
            }
            final JCheckBoxMenuItem item = new JCheckBoxMenuItem(label, ci.visible);
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setVisible(ci.name, item.isSelected(), true);
                }
            });
            popup.add(item);
        }
        return popup;
    }
}
