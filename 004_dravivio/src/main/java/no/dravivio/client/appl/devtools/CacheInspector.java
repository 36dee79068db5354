/*
 * Builds a developer window that lists every cache known to the CacheFactory service and lets the
 * user inspect or flush them. initUI lays out a table of caches, a filter list with a text area,
 * and two entry lists, then wires selection listeners into a chain. Selecting a table row calls
 * setCacheDetails, which fills the filter list and groups entry keys into ordered_entries.
 * Selecting a filter calls setFilterInfo, and selecting a group calls setScopedEntries, which
 * reads ordered_entries. The toolbar buttons go through actionPerformed to flush or refresh, and
 * each flush ends by rebuilding the table through refresh.
 */
package no.dravivio.client.appl.devtools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import no.dravivio.client.gui.AxxButton;
import no.dravivio.client.gui.SideBarPanel;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.AxxTableColumnModel;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.gui.template.CommonWindow;
import no.dravivio.client.gui.toolbar.AxxBasicToolbar;
import no.dravivio.client.util.Filter;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.cache.AxxCacheFilter;
import no.dravivio.common.cache.Cache;
import no.dravivio.common.cache.CacheFactory;
import no.dravivio.common.resource.ResourceService;

public class CacheInspector extends CommonWindow implements ActionListener {

    private static final String TITLE = "Cache Inspector v0.1";
    private static final String CT_CACHE_ID = "CACHE_ID";
    private static final String CT_CACHE_SIZE = "CACHE_SIZE";
    private static final String CT_HIT_RATIO = "HIT_RATIO";
    private static final String CT_CACHE = "CACHE";

    /**
     * The view filter lists the three display keys only, while cacheF below also lists CT_CACHE,
     * the key under which getAllCaches stores the Cache object itself that getSelectedCache later
     * finds in the model.
     */
    private static final Filter cacheVF = new Filter(0,
            new String[]{CT_CACHE_ID, CT_CACHE_SIZE, CT_HIT_RATIO}
    );
    private static final Filter cacheF = new Filter(0,
            new String[]{CT_CACHE_ID, CT_CACHE_SIZE, CT_HIT_RATIO, CT_CACHE}
    );

    private SideBarPanel panel;
    private AxxTableModel cacheModel = new AxxTableModel();
    private AxxTable cacheTable;
    JList filter_list = new JList();
    JTextArea filter_info = new JTextArea();
    JList joined_entry_list = new JList();
    JList scoped_entry_list = new JList();
    JTextArea entry_info = new JTextArea();
    /**
     * Maps a key prefix (text before the first ':') to a map of full entry key to entry value;
     * setCacheDetails rebuilds it and setScopedEntries reads it, so it stays null until a cache
     * row has been selected.
     */
    Map ordered_entries;
    private JButton refreshButton;
    private JButton clearCacheButton;
    private JButton clearAllButton;
    /**
     * Index of the table row or filter whose details are shown, -1 when none; the setters skip
     * work when asked for the same index again.
     */
    private int current_cache_details = -1;
    private int current_filter_info = -1;

    /**
     * Must run before the window is used, since it creates cacheTable and the buttons that every
     * other method reads.
     */
    public void initUI() {

        // Passes the "Close" action list from the application context to the common window setup.
        super.initUI(CacheInspectorApplicationContext.ACTIONS);

        setTitle(TITLE);
        setLayout(new BorderLayout());
        panel = new SideBarPanel();
        panel.setIcon(ResourceService.getInstance().getImage("large/SystemMode.gif"));
        panel.setTitle(TITLE);

        JPanel main = new JPanel(new BorderLayout());
        main.setOpaque(false);

        // 3 buttons:
        // - refresh button
        // - flush button
        // - flush all button
        refreshButton = new AxxButton("Refresh", ResourceService.getInstance().getImage("Refresh.gif"));
        clearCacheButton = new AxxButton("Flush", ResourceService.getInstance().getImage("Delete.gif"));
        clearAllButton = new AxxButton("Flush all", ResourceService.getInstance().getImage("Delete.gif"));

        // Setting minimum, preferred and maximum to the same size keeps each toolbar button at
        // 48x48 whatever the layout offers.
        Dimension btnsize = new Dimension(48, 48);
        refreshButton.setMinimumSize(btnsize);
        refreshButton.setPreferredSize(btnsize);
        refreshButton.setMaximumSize(btnsize);

        clearCacheButton.setMinimumSize(btnsize);
        clearCacheButton.setPreferredSize(btnsize);
        clearCacheButton.setMaximumSize(btnsize);

        clearAllButton.setMinimumSize(btnsize);
        clearAllButton.setPreferredSize(btnsize);
        clearAllButton.setMaximumSize(btnsize);

        AxxBasicToolbar embedded_toolbar = new AxxBasicToolbar("EMBEDDED TOOLBAR");
        embedded_toolbar.add(refreshButton);
        embedded_toolbar.add(clearCacheButton);
        embedded_toolbar.add(clearAllButton);
        embedded_toolbar.setOpaque(false);

        JPanel content_pane = new JPanel(new BorderLayout());
        content_pane.setOpaque(true);
        // Replaces the empty model from the field initializer with one row per cache from the
        // factory at this moment.
        cacheModel = getAllCaches();
        cacheTable = new AxxTable(cacheModel);

        cacheModel.setFilter(cacheF);
        ((AxxTableColumnModel) cacheTable.getColumnModel()).setFilter(cacheVF);
        JScrollPane cache_list = new JScrollPane(cacheTable);
        cache_list.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        cacheTable.setOpaque(true);
        cacheTable.setBackground(Color.WHITE);
        cache_list.setPreferredSize(new Dimension(0, 150));

        JPanel cache_details = new JPanel(new BorderLayout());
        cache_details.setOpaque(true);
        JPanel filter_details = new JPanel(new BorderLayout());
        JScrollPane filter_scroll = new JScrollPane(filter_list);
        filter_scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        Dimension filter_scroll_size = new Dimension(250, 0);
        filter_scroll.setMinimumSize(filter_scroll_size);
        filter_scroll.setPreferredSize(filter_scroll_size);
        filter_scroll.setMaximumSize(filter_scroll_size);
        Dimension filter_info_size = new Dimension(0, 150);
        filter_info.setMinimumSize(filter_info_size);
        filter_info.setPreferredSize(filter_info_size);
        filter_info.setMaximumSize(filter_info_size);
        filter_details.add(filter_scroll, BorderLayout.CENTER);
        filter_details.add(filter_info, BorderLayout.SOUTH);

        JPanel entry_details = new JPanel(new BorderLayout());
        JScrollPane joined_entry_scroll = new JScrollPane(joined_entry_list);
        joined_entry_scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        Dimension joined_entry_scroll_size = new Dimension(250, 0);
        joined_entry_scroll.setMinimumSize(joined_entry_scroll_size);
        joined_entry_scroll.setPreferredSize(joined_entry_scroll_size);
        joined_entry_scroll.setMaximumSize(joined_entry_scroll_size);
        JScrollPane scoped_entry_scroll = new JScrollPane(scoped_entry_list);
        scoped_entry_scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        entry_info.setMinimumSize(filter_info_size);
        entry_info.setPreferredSize(filter_info_size);
        entry_info.setMaximumSize(filter_info_size);
        entry_details.add(joined_entry_scroll, BorderLayout.WEST);
        entry_details.add(entry_info, BorderLayout.SOUTH);
        JList entry_list = new JList();
        JScrollPane entry_scroll = new JScrollPane(entry_list);
        entry_scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        entry_details.add(entry_scroll, BorderLayout.CENTER);
        // Both the entry list scroll pane and the scoped entry pane are placed at CENTER, and the
        // later add is the one the BorderLayout lays out.
        entry_details.add(scoped_entry_scroll, BorderLayout.CENTER);
        filter_details.setBorder(BorderFactory.createTitledBorder("Filter Info"));
        entry_details.setBorder(BorderFactory.createTitledBorder("Entry Info"));
        cache_details.add(filter_details, BorderLayout.WEST);
        cache_details.add(entry_details, BorderLayout.CENTER);

        cacheTable.setOpaque(false);
        content_pane.add(cache_list, BorderLayout.NORTH);
        content_pane.add(cache_details, BorderLayout.CENTER);

        main.add(embedded_toolbar, BorderLayout.NORTH);
        main.add(content_pane, BorderLayout.CENTER);

        //============================================================
        //================== WIRING THE EVENT ========================
        //============================================================
        refreshButton.addActionListener(this);
        clearCacheButton.addActionListener(this);
        clearAllButton.addActionListener(this);
        // getSelectedRow is the currently selected row; negative values are ignored
        // by setCacheDetails.
        cacheTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                int val = cacheTable.getSelectedRow();
                setCacheDetails(val);
            }
        });

        // Filter selection depends on filter_list having been filled by setCacheDetails for the
        // selected cache.
        filter_list.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                int val = filter_list.getSelectedIndex();
                setFilterInfo(val);
            }
        });

        // Fires when a prefix group is chosen; the group's full keys then appear in
        // scoped_entry_list.
        joined_entry_list.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                setScopedEntries();
            }
        });

        add(new JScrollPane(panel), BorderLayout.CENTER);
        panel.add(main);

        // The inherited toolbar and menu bar are hidden because this window uses its own embedded
        // toolbar.
        toolbar.setVisible(false);
        menuBar.setVisible(false);
        addAppFocus(panel, true);
    }

    /**
     * Each button is tested separately; one event comes from one source, so at most one branch
     * runs.
     */
    public void actionPerformed(ActionEvent event) {
        if (event.getSource().equals(refreshButton)) {
            refresh();
        }
        if (event.getSource().equals(clearCacheButton)) {
            flushSelectedCache();
        }
        if (event.getSource().equals(clearAllButton)) {
            flushAllCaches();
        }
    }

    /**
     * Snapshots each cache into a row map: id, size and hit ratio wrapped as Double, and the Cache
     * object itself under CT_CACHE. The returned model is not linked to the caches, so later
     * changes show only after refresh.
     */
    private AxxTableModel getAllCaches() {
        AxxTableModel mdl = new AxxTableModel();
        Collection col = getCacheFactory().getAllCaches();
        Iterator iter = col.iterator();
        while (iter.hasNext()) {
            Cache cache = (Cache) iter.next();
            Map row = new HashMap();
            row.put(CT_CACHE_ID, cache.getCacheId());
            row.put(CT_CACHE_SIZE, new Double(cache.getCacheSize()));
            row.put(CT_HIT_RATIO, new Double(cache.hitRatio()));
            row.put(CT_CACHE, cache);
            mdl.add(row);
        }
        return mdl;
    }


    /**
     * Finds the column whose name equals CT_CACHE_ID, reads the id from the selected row, asks the
     * factory for the cache with that id and flushes it. With no selection (row -1) or no such
     * column nothing is flushed, but the filter text is still cleared and the table is still
     * rebuilt.
     */
    private void flushSelectedCache() {
        int selectedRow = cacheTable.getSelectedRow();
        int cacheIdCol = -1;
        if (selectedRow != -1) {
            int columnCount = cacheTable.getColumnCount();
            for (int i = 0; i < columnCount && cacheIdCol == -1; i++) {
                String colName = cacheTable.getColumnName(i);
                if (CT_CACHE_ID.equals(colName)) {
                    cacheIdCol = i;
                }
            }
        }
        if (cacheIdCol != -1) {
            Object cacheId = cacheTable.getValueAt(selectedRow, cacheIdCol);
            getCacheFactory().getCache((String) cacheId).flush();
        }
        filter_info.setText("");
        refresh();
    }

    /**
     * Flushes every cache listed in the table by reading each row's id from the CT_CACHE_ID column
     * and resolving it through the factory, then clears the filter text and rebuilds the table.
     * With zero rows the loop does not run.
     */
    private void flushAllCaches() {
        int rowCount = cacheTable.getRowCount();
        int cacheIdCol = -1;
        if (rowCount != -1) {
            int columnCount = cacheTable.getColumnCount();
            for (int i = 0; i < columnCount && cacheIdCol == -1; i++) {
                String colName = cacheTable.getColumnName(i);
                if (CT_CACHE_ID.equals(colName)) {
                    cacheIdCol = i;
                }
            }
        }
        if (cacheIdCol != -1) {
            for (int i = 0; i < rowCount; i++) {
                Object cacheId = cacheTable.getValueAt(i, cacheIdCol);
                getCacheFactory().getCache((String) cacheId).flush();
            }
        }
        filter_info.setText("");
        refresh();
    }

    /**
     * Looks the factory up through the ServiceLocator on every call rather than holding a
     * reference, so each caller gets whatever the locator returns at that time.
     */
    public CacheFactory getCacheFactory() {
        ServiceLocator locator = ServiceLocator.getInstance();
        return (CacheFactory) locator.lookup("CacheFactory", false);
    }

    /**
     * Resetting current_cache_details lets a later selection of the same row index load details
     * again from the new model. The field cacheModel is swapped too, because getSelectedCache
     * reads cacheModel and must see the same rows as the table.
     */
    private void refresh() {
        current_cache_details = -1;
        AxxTableModel newModel = getAllCaches();
        cacheTable.setModel(newModel);
        cacheModel = newModel;
        // Moves the three display columns to positions 0, 1 and 2 in that order; each move looks
        // up the column's current index first, since earlier moves shift the others. The moves run
        // only when the model has rows.
        if (newModel.getRowCount() > 0) {
            cacheTable.moveColumn(cacheTable.getColumnModel().getColumnIndex(CT_CACHE_ID), 0);
            cacheTable.moveColumn(cacheTable.getColumnModel().getColumnIndex(CT_CACHE_SIZE), 1);
            cacheTable.moveColumn(cacheTable.getColumnModel().getColumnIndex(CT_HIT_RATIO), 2);
        }
    }

    /**
     * Ignores negative indexes, which come from a cleared selection, and repeats of the row
     * already shown.
     */
    private synchronized void setCacheDetails(int val) {
        if (val != current_cache_details && val >= 0) {
            current_cache_details = val;
            Cache c = getSelectedCache(val);
            if (c != null) {
                Map filters = getSelectedCache(val).getFilters();
                filter_list.setListData(filters.keySet().toArray());
                // The filter list was just replaced, so resetting this index lets the first pick
                // in the new list show its info even if it has the same index as before.
                current_filter_info = -1;

                // group entries by the part of the key before the first ':'
                Map entries = getSelectedCache(val).getEntries();
                ordered_entries = new HashMap();
                Iterator iter = entries.keySet().iterator();
                while (iter.hasNext()) {
                    String next_key = (String) iter.next();
                    String ordered_key = next_key;
                    // Example: key "Person:42" goes into group "Person" and "Person:43" joins it,
                    // while a key "misc" with no ':' forms its own group "misc".
                    int col_idx = next_key.indexOf(":");
                    if (col_idx != -1) {
                        ordered_key = ordered_key.substring(0, col_idx);
                    }
                    Map ordered_map = (Map) ordered_entries.get(ordered_key);
                    if (ordered_map == null) {
                        ordered_map = new HashMap();
                        ordered_entries.put(ordered_key, ordered_map);
                    }
                    ordered_map.put(next_key, entries.get(next_key));
                }

                joined_entry_list.setListData(ordered_entries.keySet().toArray());
            }
        }
    }

    /**
     * Skips negative indexes and the filter already shown; the displayed value is the selected key
     * of the cache's filter map, cast to AxxCacheFilter.
     */
    private synchronized void setFilterInfo(int val) {
        if (val != current_filter_info && val >= 0) {
            current_filter_info = val;
            AxxCacheFilter value = (AxxCacheFilter) filter_list.getSelectedValue();
            if (value != null) {
                StringBuffer info = new StringBuffer("\nFilter Info:\n\n");
                info.append("Filter Key :").append(value.getFilter()).append("\n");
                info.append("Class Id:").append(value.getClassId()).append("\n");
                info.append("Pattern:").append(value.getPattern()).append("\n");
                info.append("Is Complete:").append(value.isComplete()).append("\n");

                filter_info.setText(info.toString());
            } else {
                filter_info.setText("");
            }
        }
    }

    /**
     * Lists the full keys held under the selected prefix group in ordered_entries; with no group
     * selected the list is left as it was.
     */
    private synchronized void setScopedEntries() {
        Object selected_joined = joined_entry_list.getSelectedValue();
        if (selected_joined != null) {
            Map scoped_map = (Map) ordered_entries.get(selected_joined);
            Object[] listdata = scoped_map.keySet().toArray();
            scoped_entry_list.setListData(listdata);
        }
    }

    /**
     * Scans the model row column by column and returns the first value that is a Cache, so it does
     * not depend on which column index CT_CACHE ended up in; returns null if the row holds none.
     */
    private Cache getSelectedCache(int row) {
        Cache rc = null;
        int cols = cacheModel.getColumnCount();
        for (int i = 0; i < cols && rc == null; i++) {
            Object next = cacheModel.getValueAt(row, i);
            if (next instanceof Cache) {
                rc = (Cache)next;
            }
        }
        return rc;
    }
}
