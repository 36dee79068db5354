package no.dravivio.client.gui.table;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import no.dravivio.common.Env;

/**
 * Takes the column layout of a table (order, hidden columns, widths, sorting) into an Env and
 * puts it back, in the same form as TableManager stores table settings. Used to keep the layout
 * over a change of model.
 */
public class TableHelper {

    private static final String ORDER = "order";
    private static final String HIDDEN = "hidden";
    private static final String COLUMNINFO = "columnInfo";
    private static final String NAME = "name";
    private static final String WIDTH = "width";
    private static final String SORTNAME = "sorting.name";
    private static final String ASCENDING = "sorting.ascending";

    private TableHelper() {
    }

    public static Env getTableSettings(AxxTable table) {
        Env env = new Env();
        StringBuffer order = new StringBuffer();
        StringBuffer hidden = new StringBuffer();
        ArrayList<Env> info = new ArrayList<Env>();
        TableColumnModel tcm = table.getColumnModel();
        if (tcm instanceof AxxTableColumnModel) {
            Object[] list = ((AxxTableColumnModel) tcm).getColumnInfo();
            for (int i = 0; i < list.length; i++) {
                AxxTableColumnModel.ColumnInfo ci = (AxxTableColumnModel.ColumnInfo) list[i];
                append(order, ci.name);
                if (!ci.visible) {
                    append(hidden, ci.name);
                }
                info.add(column(ci.name, ci.column.getWidth()));
            }
        } else {
            for (int i = 0; i < tcm.getColumnCount(); i++) {
                TableColumn tc = tcm.getColumn(i);
                String name = String.valueOf(tc.getHeaderValue());
                append(order, name);
                info.add(column(name, tc.getWidth()));
            }
        }
        env.set(ORDER, order.toString());
        env.set(HIDDEN, hidden.toString());
        env.set(COLUMNINFO, info);
        env.set(SORTNAME, table.getSortColumn());
        env.set(ASCENDING, Boolean.valueOf(table.isSortAscending()));
        return env;
    }

    private static void append(StringBuffer buf, String name) {
        if (buf.length() > 0) {
            buf.append(',');
        }
        buf.append(name);
    }

    private static Env column(String name, int width) {
        Env item = new Env();
        item.set(NAME, name);
        item.set(WIDTH, new Integer(width));
        return item;
    }

    /**
     * Puts saved settings back: columns are moved into the saved order, get their saved widths,
     * saved hidden columns are hidden and the saved sorting is set. Names the table does not have
     * are skipped.
     */
    public static void setTableSettings(AxxTable table, Env settings) {
        if (settings == null) {
            return;
        }
        TableColumnModel tcm = table.getColumnModel();
        ArrayList<String> order = split(settings.getString(ORDER));
        int idx = 0;
        for (Iterator<String> i = order.iterator(); i.hasNext();) {
            String name = i.next();
            try {
                int old = tcm.getColumnIndex(name);
                if (old != idx) {
                    tcm.moveColumn(old, idx);
                }
                idx++;
            } catch (IllegalArgumentException e) {
                // not shown in this table
            }
        }
        ArrayList info = settings.getList(COLUMNINFO);
        if (info != null) {
            for (Iterator i = info.iterator(); i.hasNext();) {
                Env c = (Env) i.next();
                try {
                    TableColumn tc = tcm.getColumn(tcm.getColumnIndex(c.getString(NAME)));
                    int w = c.getInt(WIDTH);
                    tc.setWidth(w);
                    tc.setPreferredWidth(w);
                } catch (IllegalArgumentException e) {
                    // not shown in this table
                }
            }
        }
        if (tcm instanceof AxxTableColumnModel) {
            AxxTableColumnModel atcm = (AxxTableColumnModel) tcm;
            for (Iterator<String> i = split(settings.getString(HIDDEN)).iterator(); i.hasNext();) {
                atcm.setVisible(i.next(), false, false);
            }
            atcm.updateIndexes(order);
        }
        String sort = settings.getString(SORTNAME);
        if (sort != null) {
            table.setSortColumn(sort, settings.getBoolean(ASCENDING));
        }
    }

    private static ArrayList<String> split(String names) {
        ArrayList<String> list = new ArrayList<String>();
        if (names != null) {
            StringTokenizer st = new StringTokenizer(names, ",");
            while (st.hasMoreTokens()) {
                list.add(st.nextToken());
            }
        }
        return list;
    }
}
