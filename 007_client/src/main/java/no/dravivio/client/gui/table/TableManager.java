/*
 * Keeps layout settings per table in a map of TableData keyed by a normalised table id: column
 * order, hidden columns, widths, sort column and direction, and flipped-table widths. create makes
 * the single shared instance. getInstance reads the stored config on first use, preferring the
 * user's saved file over the default one. storeTableSettings captures a live JTable into the map,
 * and readTableSettings applies saved data back to a table. storeConfig, which cleanUp also runs,
 * writes the map to the user config only when something changed.
 */
package no.dravivio.client.gui.table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import no.dravivio.client.gui.ClientUtil;
import no.dravivio.client.gui.ISortable;
import no.dravivio.client.util.UserMgtUtil;
import no.dravivio.common.Env;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.IEnvParam;
import no.dravivio.common.Logger;

/**
 * the table manager keeps state of tables
 */
public class TableManager implements ICleanUp {

	private static Logger log = Logger.getLogger(TableManager.class);

	/**
	 * Keys inside each table's Env entry; setParams and getParams must use the same names.
	 */
	private static final String FLIPPED = "flipped";
	private static final String FLIPPEDCOLWIDTH = "colwidth";
	private static final String FLIPPEDNAMEWIDTH = "namewidth";
	private static final String HIDDEN = "hidden";
	private static final String ORDER = "order";
	private static final String COLUMNINFO = "columnInfo";
	private static final String NAME = "name";
	private static final String WIDTH = "width";
	private static final String SORTNAME = "sorting.name";
	private static final String ASCENDING = "sorting.ascending";

	/**
	 * Width given to a saved column whose width entry is null.
	 */
	private static final int DEF_WIDTH = 75;

	private static TableManager instance;

	private HashMap<String, TableData> tables = new HashMap<String, TableData>();
	private Env config;
	private String configFile = "TableConfig.xml";

	/**
	 * Set by setConfig and storeTableSettings and cleared by readConfig; storeConfig writes
	 * nothing while it is false.
	 */
	private boolean changed = false;

	private TableManager() {
	}

	/**
	 * read config from the user config, falling back to the default config file
	 */
	public void readConfig() {

		if (log.isDebugEnabled()) {
			log.debug("readConfig: " + configFile);
		}

		config = new Env();
		UserMgtUtil.getInstance().getUserConfig(configFile, config);
		// The default file under ClientUtil.configRoot is loaded only when the user has no saved table
		// config.
		if (config.size() == 0) {
			config.load(ClientUtil.configRoot + configFile);
		}
		// Each top-level key of the config is a table id, and its nested Env becomes that table's
		// TableData.
		Iterator<String> i = config.keyIterator();
		while (i.hasNext()) {
			String key = i.next();
			Env data = config.getEnv(key);
			TableData td = new TableData(key, data);
			tables.put(key, td);
		}
		changed = false;
	}

	/**
	 * store config to the user config
	 */
	public void storeConfig() {
		if (changed) {
			Env cfg = new Env();
			Iterator<String> i = tables.keySet().iterator();

			while (i.hasNext()) {
				String name = i.next();
				TableData td = tables.get(name);
				// Every table is serialised afresh from its TableData, so the written config
				// reflects the in-memory map rather than what was read.
				cfg.set(name, td.getParams(null));
			}

			if (log.isDebugEnabled()) {
				log.debug("storeConfig: " + configFile);
			}

			UserMgtUtil.getInstance().setUserConfig(configFile, cfg);
		}
	}

	public static TableManager create() {
		if (instance == null) {
			instance = new TableManager();
		}
		return instance;
	}

	/**
	 * Returns null until create has been called; the first call after create loads the config.
	 */
	public static TableManager getInstance() {
		if ((instance != null) && (instance.config == null)) {
			instance.readConfig();
		}
		return instance;
	}

	/**
	 * Saves pending changes and drops the shared instance, so a later create builds an empty
	 * manager that reads the config again through getInstance.
	 */
	public void cleanUp() {
		storeConfig();
		instance = null;
	}

	/**
	 * Replaces any settings held for this id with ones parsed from configData, and marks the map
	 * changed.
	 */
	public void setConfig(String id, Env configData) {
		TableData td = new TableData(id, configData);
		tables.put(id, td);
		changed = true;
	}

	/**
	 * store settings for a table using a specific id for it
	 *
	 * @param id
	 * @param table
	 * @param merge
	 */
	public void storeTableSettings(String id, JTable table, boolean merge) {

		if (log.isDebugEnabled()) {
			log.debug("storeTableSettings: " + id);
		}

		// Ids are normalised by turning dots into dashes and spaces into underscores, so
		// "Alarms.Current list" becomes "Alarms-Current_list". All id lookups do this except
		// setConfig and getConfig.
		id = id.replace('.', '-');
		id = id.replace(' ', '_');

		TableData td = tables.get(id);
		if (td == null) {
			td = new TableData(id);
		}

		TableModel model = table.getModel();

		TableColumnModel tcm = table.getColumnModel();

		if (tcm instanceof AxxTableColumnModel) {
			ArrayList<String> oldOrder = td.order;
			// Order and hidden are rebuilt from the current table. Saved widths stay
			// in columns and are overwritten only for columns present now.
			td.order = new ArrayList<String>();
			td.hidden = new ArrayList<String>();

			AxxTableColumnModel atcm = (AxxTableColumnModel) tcm;
			Object[] list = atcm.getColumnInfo();
			int cnt = list.length;
			for (int i = 0; i < cnt; i++) {
				AxxTableColumnModel.ColumnInfo ti = (AxxTableColumnModel.ColumnInfo) list[i];
				String name = ti.name;
				int w = ti.column.getWidth();
				td.order.add(name);
				if (!ti.visible) {
					td.hidden.add(name);
				}
				td.columns.put(name, new Integer(w));
			}

			// Make sure old order is kept and columns not in the new order,
			// which contains all current table columns, are put in the
			// correct position with regard to the old order.
			if (merge) {
				// Each old name missing from the new order is inserted right after its old
				// predecessor. It goes to the front if it was first, or to the end if its
				// predecessor is not found. Example: old [A,B,C], current [A,C]; B is missing and
				// A sits at 0, so B is inserted at index 1, giving [A,B,C].
				for (int i = 0; i < oldOrder.size(); i++) {
					String name = oldOrder.get(i);
					int j;
					boolean found = false;
					for (j = 0; j < td.order.size(); j++) {
						if (td.order.get(j).equals(name)) {
							found = true;
							break;
						}
					}
					if (!found) {
						if (i != 0) {
							String nameInFront = oldOrder.get(i - 1);
							for (j = 0; j < td.order.size(); j++) {
								if (td.order.get(j).equals(nameInFront)) {
									j++;
									break;
								}
							}
						} else {
							j = 0;
						}
						td.order.add(j, name);
					}
				}
			}
		} else {
			// Plain column models are saved in view order under the model's column names; hidden
			// is left as it was.
			td.order = new ArrayList<String>();
			int cnt = tcm.getColumnCount();
			for (int i = 0; i < cnt; i++) {
				TableColumn tc = tcm.getColumn(i);
				int idx = tc.getModelIndex();
				int w = tc.getWidth();
				String name = model.getColumnName(idx);
				td.order.add(name);
				td.columns.put(name, new Integer(w));
			}
		}

		if (table instanceof AxxTable) {
			AxxTable axxTable = (AxxTable) table;
			td.sortName = axxTable.getSortColumn();
			td.ascending = axxTable.isSortAscending();
		}
		tables.put(id, td);
		changed = true;
	}

	/**
	 * check is a specific table is flipped
	 *
	 * @param id
	 * @return true if the table is fliped
	 */
	public boolean isTableFlipped(String id) {
		id = id.replace('.', '-');
		id = id.replace(' ', '_');
		TableData td = tables.get(id);
		if (td != null) {
			return td.flipped;
		} else {
			return false;
		}
	}

	/**
	 * read settings for a flipped table
	 *
	 * @param id
	 * @param table
	 */
	public void readFlippedTableSettings(String id, JTable table) {
		id = id.replace('.', '-');
		id = id.replace(' ', '_');

		TableData td = tables.get(id);
		// The fallback TableData is not put in the map, so an unknown id gets widths of 250 for
		// the first column and 75 for the others.
		if (td == null) {
			td = new TableData(id);
			td.flipped = true;
		}

		TableColumnModel tcm = table.getColumnModel();
		TableColumn col = tcm.getColumn(0);
		col.setWidth(td.flippedNameWidth);
		col.setPreferredWidth(td.flippedNameWidth);
		for (int i = 1; i < table.getColumnCount(); i++) {
			col = tcm.getColumn(i);
			col.setWidth(td.flippedColWidth);
			col.setPreferredWidth(td.flippedColWidth);
		}
	}

	/**
	 * read settings for a table and configure it
	 *
	 * @param id
	 * @param columns
	 * @param table
	 * @param addMissing
	 */
	public void readTableSettings(String id, List<String> columns, JTable table, boolean addMissing) {

		if (log.isDebugEnabled()) {
			log.debug("readTableSettings: " + id);
		}

		id = id.replace('.', '-');
		id = id.replace(' ', '_');
		TableData td = tables.get(id);
		if (td == null) {
			td = new TableData(id);
		}
		TableColumnModel tcm = table.getColumnModel();
		TableModel model = table.getModel();
		if (model instanceof AxxTableModel) {
			AxxTableModel em = (AxxTableModel) model;
			boolean hasChanged = false;
			// Names come from the explicit column list if one is given, otherwise from the saved
			// order. getColumnIndex throws IllegalArgumentException for an unknown name, and that
			// is the cue to add the column to the model.
			Iterator<String> i = columns != null ? columns.iterator() : td.order.iterator();
			while (i.hasNext()) {
				String name = i.next();
				try {
					tcm.getColumnIndex(name);
				} catch (IllegalArgumentException t) {
					em.addColumn(name);
					hasChanged = true;
				}
			}
			if (columns != null) {
				TableColumnModel cm = table.getColumnModel();
				int i1 = 0;
				// i1 advances only when a column is kept, because removing one shifts the
				// following columns down.
				while (i1 < table.getColumnCount()) {
					String cName = table.getColumnName(i1);
					if (!columns.contains(cName)) {
						int pos = cm.getColumnIndex(cName);
						TableColumn col = cm.getColumn(pos);
						cm.removeColumn(col);
						em.removeColumn(cName);
						hasChanged = true;
					} else {
						i1++;
					}
				}
			}
			if (hasChanged) {
				em.fireTableStructureChanged();
			}
		}
		// idx counts only saved names present in the table, so missing names leave no gap.
		// Example: saved [C,A], view [A,B,C]; C moves from 2 to 0, giving [C,A,B], and A is
		// already at 1.
		int idx = 0;
		Iterator<String> i = td.order.iterator();
		while (i.hasNext()) {
			String name = i.next();
			TableColumn tc = null;
			try {
				tc = table.getColumn(name);
			} catch (Exception ex) {
			}
			if (tc != null) {
				int oldIdx = tcm.getColumnIndex(name);
				if (oldIdx != idx) {
					table.moveColumn(oldIdx, idx);
				}
				idx++;
			}
		}
		// Widths are applied by name; a name no longer in the table makes getColumn throw, and
		// that is ignored.
		Iterator<String> i1 = td.columns.keySet().iterator();
		while (i1.hasNext()) {
			String name = i1.next();
			Integer width = td.columns.get(name);
			if (width == null) {
				width = new Integer(DEF_WIDTH);
			}

			try {
				TableColumn tc = table.getColumn(name);
				if (tc != null) {
					tc.setWidth(width.intValue());
					tc.setPreferredWidth(width.intValue());
				}
			} catch (Exception ex) {
			}
		}

		if (table.getColumnModel() instanceof AxxTableColumnModel) {
			Iterator<String> i2 = td.hidden.iterator();
			while (i2.hasNext()) {
				String name = i2.next();
				AxxTableColumnModel atcm = (AxxTableColumnModel) table.getColumnModel();
				atcm.setVisible(name, false, false);
			}
		}

		// A table with no saved entry gets a null sort name and ascending false.
		if (table instanceof ISortable) {
			ISortable axxTable = (ISortable) table;
			axxTable.setSortColumn(td.sortName, td.ascending);
		}

		if (tcm instanceof AxxTableColumnModel) {
			((AxxTableColumnModel) tcm).updateIndexes(td.order);
		}
	}

	/**
	 * Looks the id up as given and returns a newly built Env, or null for an unknown id.
	 */
	public Env getConfig(String id) {
		TableData td = tables.get(id);
		if (td != null) {
			return td.getParams(null);
		} else {
			return null;
		}
	}

	public static void main(String args[]) {
		TableManager tm = create();
		tm.readConfig();

		Env e = tm.getConfig("Alarms-Current");
		e.saveLocal("TableManagerTest.xml");
	}

	/**
	 * Defaults for flipped tables: the first column's width and the width of each other column.
	 */
	static int DEFAULT_NAMEWIDTH = 250;
	static int DEFAULT_WIDTH = 75;

	class TableData implements IEnvParam {

		boolean flipped = false;
		int flippedNameWidth = DEFAULT_NAMEWIDTH;
		int flippedColWidth = DEFAULT_WIDTH;

		String name;
		ArrayList<String> order = new ArrayList<String>();
		ArrayList<String> hidden = new ArrayList<String>();
		HashMap<String, Integer> columns = new HashMap<String, Integer>();

		String sortName;
		boolean ascending;

		public TableData(String name) {
			this.name = name;
		}

		public TableData(String name, Env data) {
			this.name = name;
			setParams(data);
		}

		/**
		 * Called from the two-argument constructor, so the lists start empty. order and hidden are
		 * comma-separated strings, and columnInfo is a list of name/width entries.
		 */
		public void setParams(Env env) {
			flipped = env.getBoolean(FLIPPED, false);
			flippedColWidth = env.getInt(FLIPPEDCOLWIDTH, DEFAULT_WIDTH);
			flippedNameWidth = env.getInt(FLIPPEDNAMEWIDTH, DEFAULT_NAMEWIDTH);

			String o = env.getString(ORDER);

			ArrayList<Env> ci = env.getList(COLUMNINFO);
			Iterator<Env> i = ci.iterator();
			while (i.hasNext()) {
				Env c = i.next();
				String cname = c.getString(NAME);
				int w = c.getInt(WIDTH);
				columns.put(cname, new Integer(w));
			}
			StringTokenizer st = new StringTokenizer(o, ",");
			while (st.hasMoreTokens()) {
				order.add(st.nextToken());
			}

			String h = env.getString(HIDDEN);
			st = new StringTokenizer(h, ",");
			while (st.hasMoreTokens()) {
				hidden.add(st.nextToken());
			}

			sortName = env.getString(SORTNAME);
			ascending = env.getBoolean(ASCENDING);
		}

		/**
		 * Inverse of setParams, so order [A,B,C] is written as "A,B,C". A new Env is created when
		 * env is null.
		 */
		public Env getParams(Env env) {

			if (env == null) {
				env = new Env();
			}
			StringBuffer sb = new StringBuffer();

			Iterator<String> i = order.iterator();
			while (i.hasNext()) {
				String c = i.next();
				sb.append(c);
				if (i.hasNext()) {
					sb.append(",");
				}
			}
			env.set(ORDER, sb.toString());
			sb = new StringBuffer();

			Iterator<String> i1 = hidden.iterator();
			while (i1.hasNext()) {
				String c = i1.next();
				sb.append(c);
				if (i1.hasNext()) {
					sb.append(",");
				}
			}
			env.set(HIDDEN, sb.toString());

			env.set(SORTNAME, sortName);
			env.set(FLIPPEDCOLWIDTH, flippedColWidth);
			env.set(FLIPPEDNAMEWIDTH, flippedNameWidth);
			env.set(ASCENDING, new Boolean(ascending));

			ArrayList<Env> ci = new ArrayList<Env>();
			Iterator<String> i2 = columns.keySet().iterator();
			while (i2.hasNext()) {
				String next_name = i2.next();
				Integer next_width = columns.get(next_name);
				Env item = new Env();
				item.set(NAME, next_name);
				item.set(WIDTH, next_width);
				ci.add(item);
			}
			env.set(COLUMNINFO, ci);

			return env;
		}
	}

	/**
	 * Returns the stored list itself, so a caller's changes alter the settings saved later.
	 * Returns null for an unknown id.
	 */
	public ArrayList<String> getOrder(String id) {
		id = id.replace('.', '-');
		id = id.replace(' ', '_');

		TableData td = tables.get(id);
		if (td != null) {
			return td.order;
		} else {
			return null;
		}
	}

	public ArrayList<String> getHidden(String id) {
		id = id.replace('.', '-');
		id = id.replace(' ', '_');

		TableData td = tables.get(id);
		if (td != null) {
			return td.hidden;
		} else {
			return null;
		}
	}
}
