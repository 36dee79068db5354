package no.dravivio.client.gui.table;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import no.dravivio.client.gui.ISortable;
import no.dravivio.client.gui.table.xml.XmlTableHandler;
import no.dravivio.client.util.Filter;
import no.dravivio.client.util.StringUtil;
import no.dravivio.common.Logger;
import no.dravivio.common.OrderedMap;
import no.dravivio.common.msg.ApplicationException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.ByteArray;
import no.dravivio.common.xml.DefaultXmlParser;
import no.dravivio.common.xml.ISAXParser;
import no.dravivio.common.xml.IXmlOperations;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.notification.Severity;
import no.dravivio.mgt.rule.event.AccessibilityStateChangeEvent;
import no.dravivio.mgt.rule.event.AttributeStateChangeEvent;
import no.dravivio.mgt.rule.event.AttributeValueChangeEvent;
import no.dravivio.mgt.rule.inf.IBusinessRule;
import no.dravivio.mgt.rule.inf.IContextProvider;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implements behavior regarding structure and data for an enhanced JTable,
 * {@link AxxTable}. <br>
 * The model is initialized by simply adding table columns and rows of data.
 * Actually the model creates an internal representation of the data which is
 * not visible to the outside (see {@link AxxTable}). <br>
 * Instances of {@link Map} are added as rows. Each property in the map,
 * {@link Object#toString()}, is used as a column header. The same property (the
 * key) is used to extract the attributed value from another map representing a
 * row. <br>
 * A map can contain properties that are not interpreted to become columns,
 * visible data or being edited. These are called hidden properties and the
 * collection of these is called hidden data. Hidden data is carried along in
 * the model and added to any (non-null) map returned. This functionality is
 * NOT complete with respect to thinking of the model as having a ISortable
 * interface etc.
 * <p>
 * Sorting is done by comparator objects chosen from the type of the values in
 * the sort column.
 */
public class AxxTableModel extends AbstractTableModel implements ISortable,
		IAxxTableModel,IXmlOperations,IContextProvider {
	/***************************************************************************
	 * static class fields
	 **************************************************************************/

	/**
	 * Log delegate.
	 */
	private static final Logger log = Logger.getLogger();

	private static final String ROW = "row";

	private static final String CELL = "cell";

	/**
	 * Attribute holding the property key of a cell in getDOM.
	 */
	private static final String KEY = "name";

	private static final String TYPE = "type";

	/**
	 * The attribute id used in mfm. Default means of obtaining the Id from a row.
	 */
	protected static final String ID = "Id";
	/***************************************************************************
	 * instance fields
	 **************************************************************************/

	/**
	 * Column id table.
	 */
	private Vector columns = new Vector();

	/**
	 * Rows of data, each representing a map between values associated by the same
	 * id as the columns.
	 */
	protected Vector data = new Vector();
	
	
	/**
	 * Data not shown.
	 */
	protected Vector hiddenData = new Vector();

	/**
	 * If set to true, any row added will also add new columns to the table.
	 */
	private boolean autoAdd = true;

	/**
	 * The column used for sorting.
	 */
	private int sortColumn = -1;

	/**
	 * The sort id. I.e. here a column header or alternative attributes. That is,
	 * the one used to determine sort. *
	 */
	private String sortId = null;

	/**
	 * Will be ascending sorted if true.
	 */
	private boolean ascending = true;

	/**
	 * What sort type we have. *
	 */
	private Comparator sortComparator;

	/**
	 * If true, the table will be sorted as soon as possible (event handling).
	 */
	private boolean delayedSort = true;

	/**
	 * Map of edited row data. Mapping row -> column:newvalue*
	 */
	private HashMap editedRows = new HashMap();

	/**
	 * Map with deleted rows. *
	 */
	private HashMap deletedRows = new HashMap();

	/**
	 * Map of rows recently added. *
	 */
	private HashMap addedRows = new HashMap();

	/**
	 * When monitoring add rows, added rows and edited values are recorded as
	 * changes. You should usually only monitor when you intend to add the rows
	 * to storage. *
	 */
	private boolean monitorAdd = false;

	/**
	 * The comparators. *
	 */
	private Comparators comparators = new Comparators();

	/**
	 * The global constraints. Only constraints orderedmapped by property id are
	 * accepted. The constraint thus has the same id as the column, used as property
	 * id for the attribute.
	 */
	private Map constraints = null;

	/**
	 * The row constraints. I.e. where constraints have been individually set.
	 */
	private Map<Map, Map> rowConstraints = new HashMap<Map, Map>();

	/**
	 * The columns a table can filter on. *
	 */
	protected Filter filter = null;

	/**
	 * An informative name of this model
	 */
	private String tag = null;

	/**
	 * Business logic applied to this model. *
	 */
	protected IBusinessRule rule;

	/**
	 * The column id used to filter rows. *
	 */
	private String col;

	/**
	 * The expression used to filter rows
	 */
	private String expr;

	/**
	 * Rows filtered
	 */
	private ArrayList filtered;

	/**
	 * The search pattern.
	 */
	private java.util.regex.Pattern pattern;

	/**
	 * How the table model listens to property changes from the contexts it
	 * provides. *
	 */
	protected PropertyChangeListener ruleListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent e) {
			String name = e.getPropertyName();
			Object id = e.getSource();
			int index = -1;
			// The event source identifies the row in one of three ways: a MOID matched against the
			// row's Id value, an Integer row index, or the row map itself. Any other source leaves
			// index at -1.
			if (id instanceof MOID) {
				index = indexOf((MOID) id);
			} else if (id instanceof Integer) {
				index = ((Integer) id).intValue();
			} else if (id instanceof Map) {
				index = data.indexOf(id);
			}
			// Row constraints are keyed by the row map itself.
			if (index != -1) {
				id = data.get(index);
			}
			Object newValue = e.getNewValue();
			if (e instanceof AttributeValueChangeEvent) {
				if (index != -1) {
					// Monitoring is switched off so that values pushed by the business rule are
					// not recorded as user edits in editedRows. The previous state is restored
					// afterwards.
					boolean wasMonitoringAdd = AxxTableModel.this.isMonitoringAdd();
					AxxTableModel.this.setMonitorAdd(false);
					AxxTableModel.this.setValueAt(newValue, name, index);
					AxxTableModel.this.setMonitorAdd(wasMonitoringAdd);
				}
			} else if (e instanceof AttributeStateChangeEvent) {
				PropertyConstraint pc = getPropertyConstraint(id, name);
				if (pc != null) {
					// The constraint is cloned before it is changed, because the lookup may return
					// the global constraint for the column, which every other row shares.
					pc = pc.clone();
					boolean nv = ((Boolean) newValue).booleanValue();
					// The row constraint is stored only when the enabled state really changes.
					if (nv != pc.isEnabled()) {
						pc.setEnabled(nv);
						setRowConstraints(id, e.getPropertyName(), pc);
					}
				}
			} else if (e instanceof AccessibilityStateChangeEvent) {
				PropertyConstraint pc = getPropertyConstraint(id, name);
				if (pc != null) {
					try {
						pc = pc.clone();
						boolean nv = true;
						// An Integer value of 0 or 1 makes the cell read-only and a Boolean is
						// used as is. Any other value makes the cell editable.
						if (newValue instanceof Integer
								&& (newValue.equals(new Integer(0))
										|| newValue.equals(new Integer(1)))) {
							nv = false;
						} else if (newValue instanceof Boolean) {
							nv = ((Boolean) newValue).booleanValue();
						}
						if (nv != pc.isEditable()) {
							pc.setEditable(nv);
							setRowConstraints(id, e.getPropertyName(), pc);
						}
					} catch (Throwable t) {
						String msg = "could not set edit state of cell on row with id "
								+ id + " in column " + name;
						Logger.getLogger().error(msg, new ApplicationException(msg, t));
					}
				}
			}
		}
	};

	
	/***************************************************************************
	 * constructors
	 **************************************************************************/

	/**
	 * PUBLIC: Creates a default instance.
	 */
	public AxxTableModel() {
		super();
		// Until a sort column is set, rows are compared as lexical strings.
		sortComparator = comparators.lexStringComparator;
	}

	/***************************************************************************
	 * instance methods
	 **************************************************************************/

	/**
	 * Sets the flag that indicates monitoring of table add events.
	 * 
	 * @param enable
	 *            - enables logging of row add events if enable is true.
	 */
	public void setMonitorAdd(boolean enable) {
		monitorAdd = enable;
	}

	/**
	 * Adds a map as a model row.
	 * 
	 * @param row
	 *            - the Map representing a row.
	 * @return the index where the row inserted.
	 */
	public int add(Map row) {
		int index = data.size();
		if (sortColumn != -1) {
			try {
				// binarySearch returns -(insertionPoint) - 1 when the row has no equal, e.g. -3
				// means insert at 2. If the comparator throws, index keeps data.size() and the row
				// is appended.
				index = Collections.binarySearch(data, row, sortComparator);
			} catch (Exception e) {
			}
			if (index < 0) {
				index = -index - 1;
			}
		}
		return add(row, index);
	}

	/**
	 * Adds a map as a model row at a specified index.
	 * 
	 * @param row
	 *            - the Map representing a row.
	 * @param i -
	 *            the index of the row.
	 * @return the index where the row inserted.
	 */
	public int add(Map row, int i) {
		int index = i;
		// Hidden data must be taken before visible data, because getVisibleData removes the
		// filtered-out keys from the caller's map in place; in the other order the hidden map
		// would always come out empty.
		Map hidden = getHiddenData(row);
		Map visible = getVisibleData(row);
		if (autoAdd) {
			addColumns(visible);
		}
		if (monitorAdd) {
			addedRows.put(visible, null);
		}
		// data and hiddenData are parallel vectors: index i in one belongs to index i in the
		// other. getRow merges them by index, so every insert and removal must touch both at the
		// same position.
		data.insertElementAt(visible, index);
		hiddenData.insertElementAt(hidden, index);
		fireTableRowsInserted(index, index);
		// delayedSort stays true while setSortColumn has found no non-null value to choose a
		// comparator from, so each insert retries the sort until one is found.
		if (delayedSort) {
			setSortColumn(sortId, ascending);
		}
		return index;
	}

	
	/**
	 * Removes from the row all attributes not represented as columns, i.e. if
	 * there is a filter, all properties not in the filter, and returns the row.
	 * Otherwise the row is returned unchanged.
	 */
	protected Map getVisibleData(Map row) {
		String key;
		Iterator iterKey;
		if (row != null) {
			// Keys are collected first and removed afterwards, because removing through the map
			// while iterating its key set would throw ConcurrentModificationException.
			ArrayList attrToRemove = new ArrayList();
			Set set = row.keySet();
			iterKey = set.iterator();
			// Without a filter the row is returned unchanged. A null row returns null.
			if (filter != null) {
				while (iterKey.hasNext()) {
					key = (String) iterKey.next();
					if (!filter.containsKey(key)) {
						attrToRemove.add(key);
					}
				}
			}
			Object[] removeKey = attrToRemove.toArray();
			for (int i = 0; i < removeKey.length; i++) {
				row.remove(removeKey[i]);
			}
		}
		return row;
	}

	/**
	 * Creates and returns a row containing only the attributes that are not
	 * represented as columns. If there is a filter, these are the attributes
	 * not listed in it; otherwise the returned row is empty.
	 */
	protected Map getHiddenData(Map row) {
		Iterator iterKey;
		String key;

		// A new map is always returned. It is empty when the row is null or there is no filter.
		Map m = new OrderedMap();
		if (row != null) {
			Set set = row.keySet();
			iterKey = set.iterator();
			while (iterKey.hasNext()) {
				key = (String) iterKey.next();
				Object value = row.get(key);
				if ((filter != null) && (!filter.containsKey(key))) {
					m.put(key, value);
				}
			}
		}
		return m;
	}

	/**
	 * Adds a map as a model row. Default: a map key is equal to the column id
	 * meaning to which column a table value is to be added.
	 * 
	 * @param row
	 *            - the Map representing a row.
	 * @return the index where the row inserted.
	 */
	public int addLast(Map row) {
		int pos = 0;
		if (autoAdd) {
			addColumns(row);
		}
		data.add(row);
		hiddenData.add(getHiddenData(row));
		pos = data.size() - 1;
		if (monitorAdd) {
			addedRows.put(row, null);
		}
		fireTableRowsInserted(pos, pos);
		return pos;
	}

	/**
	 * Adds a column name to the table model.
	 * 
	 * @param columnId
	 *            - the name of the column [attribute name].
	 */
	public void addColumn(String columnId) {
		columns.addElement(columnId);
	}

	/**
	 * Removes a column name from the table model.
	 * 
	 * @param id
	 *            - the name of the column which data should be removed.
	 */
	public void removeColumn(String id) {
		columns.removeElement(id);
		fireTableStructureChanged();
	}

	/**
	 * Sets whether adding rows also adds columns for keys not yet in the model.
	 * 
	 * @param autoAdd
	 *            - adds missing columns on row add if true.
	 * @see #add(java.util.Map)
	 */
	public void setAutoAddColumns(boolean autoAdd) {
		this.autoAdd = autoAdd;
	}

	/**
	 * Remove all rows of data. *
	 */
	public void removeAll() {
		// An empty model fires no deletion event, since the range 0..-1 would not be a valid row
		// range. The change records are cleared in every case.
		int cnt = data.size();
		if (cnt > 0) {
			data = new Vector();
			hiddenData = new Vector();
			fireTableRowsDeleted(0, cnt - 1);
		}
		editedRows.clear();
		addedRows.clear();
		deletedRows.clear();
		if (filtered != null) {
			filtered.clear();
		}
	}

	/**
	 * Looks in the row map and retrieves any object id not present as column in
	 * the model and adds is as such. Keys whose constraint is not visible are
	 * skipped.
	 * 
	 * @param mapData
	 *            - raw data that is inserted into the table. Currently assuming
	 *            string Maps.
	 */
	public void addColumns(Map mapData) {
		int cnt = columns.size();
		Iterator it = mapData.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			// A key equal to an existing column is nulled to mark it as already present.
			for (int i = 0; i < columns.size(); i++) {
				String col = (String) columns.elementAt(i);
				if (key.equals(col)) {
					key = null;
					break;
				}
			}
			if (key != null) {
				PropertyConstraint pc = (constraints != null ? (PropertyConstraint) constraints
						.get(key)
						: null);
				// skip invisible properties
				if (pc != null && !pc.isVisible()) {
					continue;
				}
				columns.add(key);
			}
		}
		// A structure event fires only when at least one column was added.
		if (cnt < columns.size()) {
			fireTableStructureChanged();
		}
	}

	/**
	 * Returns the index of the column id in the table model.
	 * 
	 * @param name -
	 *            the name of the column.
	 * @return the postion of the column in the model. Returns -1 if column is not
	 *         found.
	 */
	public int getColumnIndex(String name) {
		// A null name never matches and gives -1.
		for (int i = 0; i < columns.size(); i++) {
			if (columns.elementAt(i).equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the column id at the specified column index.
	 * 
	 * @param column -
	 *            the model column index for which to get the column name.
	 * @return the text associated with the column at index column.
	 */
	public String getColumnName(int column) {
		if (column >= 0 && column < columns.size()) {
			return (String) columns.elementAt(column);
		}
		return null;
	}

	/**
	 * Removes all columns. *
	 */
	public void removeAllColumns() {
		columns.removeAllElements();
		fireTableStructureChanged();
	}

	/**
	 * Returns true if the table has a column with the specified id.
	 * 
	 * @param id -
	 *            the id of the column.
	 */
	public boolean hasColumn(String id) {
		return getColumnIndex(id) != -1;
	}

	/**
	 * Layer for custom rendering model. Returns the number of columns in the
	 * table.
	 * 
	 * @return the number of columns in the model.
	 */
	public int getColumnCount() {
		return columns.size();
	}

	/**
	 * Returns the value thats stored in the table model at row-column index.
	 * 
	 * @param row -
	 *            the row index.
	 * @param col -
	 *            the column index.
	 * @return the value in the position in the row-column index.
	 */
	public Object getValueAt(int row, int col) {
		String key = null;
		// A column or row beyond the end yields null.
		if (col >= 0 && col < columns.size()) {
			key = (String) columns.elementAt(col);
		}
		if (key != null && row < data.size()) {
			return ((Map) data.get(row)).get(key);
		}
		return null;
	}

	/**
	 * Get the value stored at the key value on any table row.
	 * 
	 * @param row
	 *            - the map containing keys and values.
	 * @param col -
	 *            the column index.
	 * @return the value in the map.
	 */
	public Object getValueAt(Map row, int col) {
		String key = null;
		if (col < columns.size()) {
			key = (String) columns.elementAt(col);
		}
		if ((key != null) && (row != null)) {
			return row.get(key);
		}
		return null;
	}

	/**
	 * Sets the value specified in the row-column position. Stores data in a Map.
	 * 
	 * @param value
	 *            - the value.
	 * @param row -
	 *            the row index.
	 * @param column -
	 *            the column index.
	 */
	public void setValueAt(Object value, int row, int column) {
		// filter null values and not necessary updates
		// when a value really has changed...
		Object prevValue = getValueAt(row, column);
		// Null values and unchanged values are skipped, so no edit is recorded and no event fires
		// for them. Rows beyond the end are ignored.
		if (value != null && data.size() > row
				&& (prevValue == null || !(prevValue.equals(value)))) {
			String columnId = getColumnName(column);
			setValueAt(value, columnId, row);
		}
	}

	/**
	 * Set the value specified in a row and on a certain column, i.e. a property
	 * name [determined from the ColumnName]. Stores data in a Map.
	 * 
	 * @param value
	 *            The value to be set
	 * @param columnId
	 *            The column, property name or attribute name, the value is
	 *            associated with
	 * @param row
	 *            The table row index
	 * @return true if successful (can be overridden).
	 */
	public boolean setValueAt(Object value, String columnId, int row) {
		Map m = (Map) data.get(row);
		// The value is stored even if columnId is not a shown column. An edit is recorded only
		// while monitoring is on.
		m.put(columnId, value);
		rehashMarkedRows();
		if (monitorAdd) {
			markRowAsEdited(row, columnId, value);
		}
		fireTableCellUpdated(row, getColumnIndex(columnId));
		return true;
	}

	/**
	 * Returns the number of rows in the model.
	 * 
	 * @return the number of rows in the model.
	 */
	public int getRowCount() {
		return data.size();
	}

	/**
	 * Returns the row at position pos with its hidden data merged into it.
	 * 
	 * @param pos -
	 *            the row index.
	 * @return the entire row as an Map.
	 */
	public Map getRow(int pos) {
		if (pos != -1) {
			Map hiddenMap = (Map) hiddenData.elementAt(pos);
			// The hidden values are merged into the stored visible map itself, so the returned map
			// is the live row. Changes to it change the model, and after this call the stored row
			// also holds the hidden keys.
			Map dataMap = (Map) data.elementAt(pos);
			dataMap.putAll(hiddenMap);
			return dataMap;
		}
		return null;
	}

	/**
	 * Returns all rows in the data model, each as returned by getRow.
	 * 
	 * @return the entire row set as an Map[].
	 */
	public Map[] getRows() {
		Map[] rows = new Map[getRowCount()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = getRow(i);
		}
		return rows;
	}

	/**
	 * Return the index of the row in the table on which the map is placed.
	 */
	public int indexOf(Map row) {
		return data.indexOf(row);
	}

	/**
	 * Set a value in the "TO"-column of every row whose value in the
	 * "WHERE"-column equals the given value.
	 * 
	 * @param whereId -
	 *            the name of the where column.
	 * @param whereValue -
	 *            the value in the where column.
	 * @param toId -
	 *            the name of the to column.
	 * @param toValue -
	 *            the value to set in the to column.
	 */
	public void setValueWhere(String whereId, String whereValue, String toId,
			String toValue) {
		for (int i = 0; i < data.size(); i++) {
			int whereColumn = getColumnIndex(whereId);
			Object o = getValueAt(i, whereColumn);
			if ((o != null) && (o.toString().equals(whereValue))) {
				int toColumn = getColumnIndex(toId);
				setValueAt(toValue, i, toColumn);
			}
		}
	}

	/**
	 * Retrieves the index of the first row whose value in the given column
	 * equals the given value. Returns -1 if no match is found.
	 * 
	 * @param columnId
	 * @param value
	 */
	public int getRowIndex(String columnId, String value) {
		for (int i = 0; i < data.size(); i++) {
			int whereColumn = getColumnIndex(columnId);
			Object o = getValueAt(i, whereColumn);
			if ((o != null) && (o.toString().equals(value))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Removes a row from the table model.
	 * 
	 * @param map
	 *            Map to be deleted from model.
	 */
	public void removeRow(Map map) {
		// The map itself is stripped of filtered-out keys before the lookup. The lookup compares
		// by map content, and a row not found gives -1, which is ignored.
		Map visible = getVisibleData(map);
		removeRow(data.indexOf(visible));
	}

	/**
	 * Removes a row from the table model.
	 * 
	 * @param row -
	 *            the number of the row to be deleted.
	 */
	public void removeRow(int row) {
		if (row != -1) {
			data.removeElementAt(row);
			hiddenData.removeElementAt(row);
			fireTableRowsDeleted(row, row);
		}
	}

	/**
	 * Removes rows from the table model.
	 * 
	 * @param rows -
	 *            the array of rows to be deleted.
	 */
	public void removeRows(int[] rows) {
		// This sorts the caller's array in place. Rows are then removed from the highest index
		// down, so each removal leaves the lower indexes valid: for [3, 1], row 3 goes first, then
		// row 1.
		Arrays.sort(rows);
		for (int i = rows.length - 1; i >= 0; i--) {
			removeRow(rows[i]);
		}
	}

	/**
	 * Returns the column id used for sorting.
	 * 
	 * @return the column used for sorting.
	 */
	public String getSortColumn() {
		return this.sortId;
	}

	/**
	 * Clients interested in models implementing IContextProvider might set up so
	 * the evaluations rules is applied to the data.
	 */
	public void evaluateBusinessRules() {
		evaluateBusinessRules(null);
	}

	/**
	 * Clients interested in models implementing the IContextProvider might set up
	 * so the evaluations rules is applied to the data.
	 */
	public void evaluateBusinessRules(Object userData) {
		Map[] m = getRows();
		for (int i = 0; i < m.length; i++) {
			evaluateBusinessRule(m[i], m[i], userData);
		}
	}

	/**
	 * Every table is interested in evaluating it's rows if the values of the map
	 * row contains changes.
	 */
	public void evaluateBusinessRule(Map row, Object id) {
		evaluateBusinessRule(row, id, null);
	}

	/**
	 * Every table is interested in evaluating it's rows if the values of the map
	 * row contains changes while allowing to pass a client object.
	 */
	public void evaluateBusinessRule(Map row, Object id, Object userData) {
		if (rule != null) {
			// Every property of the row, hidden ones included once merged, is passed to the rule
			// as an attribute.
			Iterator iter = row.keySet().iterator();
			AttributeList list = new AttributeList();
			while (iter.hasNext()) {
				String name = (String) iter.next();
				list.add(new Attribute(name, row.get(name)));
			}
			rule.evaluate(id, list, this, userData);
		}
	}

	/**
	 * The IBusinessRule is still a global nature and that maintenance is
	 * responsibility of this table, i.e. this gets the rules for every context.
	 */
	public IBusinessRule getBusinessRule() {
		return rule;
	}

	/**
	 * The IBusinessRule is set on the table and added in a listener role for
	 * every context.
	 */
	public void setBusinessRule(IBusinessRule rule) {
		this.rule = rule;
		if (rule != null) {
			// The table listens to the rule so that rule-driven value and state changes reach the
			// cells.
			rule.addPropertyChangeListener(ruleListener);
		}
	}

	/**
	 * Returns the index in the table model that corresponds to the object with
	 * the provided MOID. Returns -1 if object not found.
	 * 
	 * @param moid
	 *            the moid of the object to be located.
	 * @return the index at which the object is located.
	 */
	protected int indexOf(MOID moid) {
		Map row;
		Object id;
		int num = data.size();
		for (int i = 0; i < num; i++) {
			row = (Map) data.get(i);
			id = row.get(ID);
			// This is an identity comparison: only the same MOID instance stored under Id matches,
			// not an equal one.
			if (id == moid) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Signals whether the table model is sorted ascending.
	 * 
	 * @return <code>true</code> if model is sorted ascending.
	 */
	public boolean isSortAscending() {
		return this.ascending;
	}

	/**
	 * Sets the column id used for sorting.
	 * 
	 * @param col -
	 *            the column id that the model is sorted on.
	 * @param sortAscending -
	 *            <code>true</code> if model should be sorted ascending.
	 */
	public void setSortColumn(String col, boolean sortAscending) {
		sortId = col;
		this.ascending = sortAscending;
		if (col != null) {
			delayedSort = true;
			comparators.setSort(sortAscending, col);
			// The index is -1 when the id is not a shown column. The model then keeps its current
			// order and comparator.
			sortColumn = getColumnIndex(col);
			if (sortColumn != -1) {
				// get the first non-null value type in the column and set comparator
				// assuming all values in the column are of same type...
				try {
					if (this.getRowCount() > 0) {
						for (int i = 0; i < this.getRowCount(); i++) {
							Object v = getValueAt(i, sortColumn);
							if (v != null) {
								if (v instanceof Integer) {
									sortComparator = comparators.integerComparator;
								} else if (v instanceof Long) {
									sortComparator = comparators.longComparator;
								} else if (v instanceof MOID) {
									sortComparator = comparators.moidComparator;
								} else if (v instanceof Date) {
									sortComparator = comparators.dateComparator;
								} else if (v instanceof AxxEnum) {
									sortComparator = comparators.axxEnumComparator;
								} else if (v instanceof Severity) {
									sortComparator = comparators.comparableComparator;
								} else if ( v instanceof ByteArray) {
									sortComparator = comparators.stringComparator;
								} else {
									sortComparator = comparators.lexStringComparator;
								}
								sortRows();
								delayedSort = false;
								break;
							}
						}
					}
				} catch (Exception e) {
				}
			}
		} else {
			// A null column means no sort is pending.
			delayedSort = false;
		}
	}

	/**
	 * Sorts the rows by the sort comparator, keeping each row's hidden data at
	 * the same index as the row.
	 */
	private void sortRows() {
		final Object[] rows = data.toArray();
		Object[] hidden = hiddenData.toArray();
		Integer[] order = new Integer[rows.length];
		for (int i = 0; i < order.length; i++) {
			order[i] = Integer.valueOf(i);
		}
		Arrays.sort(order, new Comparator() {
			public int compare(Object a, Object b) {
				return sortComparator.compare(rows[((Integer) a).intValue()],
						rows[((Integer) b).intValue()]);
			}
		});
		for (int i = 0; i < order.length; i++) {
			data.set(i, rows[order[i].intValue()]);
			hiddenData.set(i, hidden[order[i].intValue()]);
		}
		fireTableDataChanged();
	}

	/**
	 * Returns <code>true</code> if the cell specified with the provided row and
	 * column index is editable. A cell can be edited when it's set as editable in
	 * the constraints map and it's value is mutable regardless of type.
	 * 
	 * @param row -
	 *            the number of the row.
	 * @param col -
	 *            the column index.
	 * @return <code>true</code> if cell is editable.
	 */
	public boolean isCellEditable(int row, int col) {
		PropertyConstraint pc = getPropertyConstraint(row, col);
		if (pc != null) {
			// A newly added row may set creatable properties even when they are not editable. A
			// column with no constraint is always editable.
			if (isRowAdded(row) && pc.isCreatable()) {
				return true;
			} else {
				return pc.isEditable();
			}
		} else {
			return true;
		}
	}

	/**
	 * Gets the property constraints for a table row.
	 * 
	 * @param row
	 *            the number of the row about to be edited.
	 * @param col
	 *            the column which property constraints to get.
	 * @return the associated property constraint.
	 */
	public PropertyConstraint getPropertyConstraint(int row, int col) {
		PropertyConstraint pc = null;
		// The row map itself is the key for row constraints.
		Object id = data.get(row);
		pc = getPropertyConstraint(id, col);
		return pc;
	}

	/**
	 * Gets the property constraints for a table row.
	 * 
	 * @param rowId
	 *            the id value of the row about to be edited.
	 * @param colname
	 *            the property name for which to get constraints
	 * @return the associated property constraint.
	 */
	public PropertyConstraint getPropertyConstraint(Object rowId, String colname) {
		int colindex = getColumnIndex(colname);
		return getPropertyConstraint(rowId, colindex);
	}

	/**
	 * Gets the property constraints for a table row.
	 * 
	 * @param rowId
	 *            the id value of the row about to be edited.
	 * @param col
	 *            the property index for which to get constraints
	 * @return the associated property constraint.
	 */
	public PropertyConstraint getPropertyConstraint(Object rowId, int col) {
		// Row-specific constraints win. When there are none, the global constraint for the column
		// is used. An unknown column (-1) yields null.
		Map m = rowConstraints.get(rowId);
		PropertyConstraint pc = null;
		if (col != -1) {
			String colname = getColumnName(col);
			if (m != null) {
				pc = (PropertyConstraint) m.get(colname);
			}
			if ((pc == null) && (constraints != null)) {
				pc = (PropertyConstraint) constraints.get(colname);
			}
		}
		return pc;
	}

	/**
	 * Get the organized map of edited rows and associated changes.
	 */
	public Map getEditedRows() {
		return editedRows;
	}

	/**
	 * Set the organized map of edited rows and associated changes.
	 */
	public void setEditedRows(Map editedRows) {
		this.editedRows = (HashMap) editedRows;
	}

	/**
	 * Returns true if there is any edited data stored that have not been
	 * committed.
	 * 
	 * @return <code>true</code> if not committed edited data exists.
	 */
	public boolean isEdited() {
		return (editedRows.size() > 0);
	}

	/**
	 * Returns <code>true</code> if the row is edited and still not committed.
	 * 
	 * @return <code>true</code> if not committed edited row data exists.
	 */
	public boolean isRowEdited(int row) {
		if (row < data.size()) {
			return editedRows.containsKey(data.get(row));
		}
		return false;
	}

	/**
	 * Returns <code>true</code> if the row is edited and still not committed.
	 * 
	 * @param row
	 *            The map of data representing the row being tested.
	 * @return <code>true</code> if not committed edited row data exists.
	 */
	public boolean isRowEdited(Map row) {
		return editedRows.containsKey(row);
	}

	/**
	 * Clears all edited, added and deleted data rows. This would be the concern of
	 * a storage layer facade, implementing commit actions.
	 */
	public void clearMarkedRows() {
		editedRows.clear();
		addedRows.clear();
		deletedRows.clear();
		fireTableDataChanged();
	}

	/**
	 * Remove edited data map for row
	 * 
	 * @param row
	 *            - the index of the row.
	 */
	private void clearEditedData(int row) {
		if (isRowEdited(row)) {
			// The index is resolved to the row map, because the change maps are keyed by row maps.
			editedRows.remove(data.get(row));
		}
	}

	/**
	 * Remove edited data map for row
	 * 
	 * @param row
	 *            - the map of data representing the row.
	 */
	private void clearEditedData(Map row) {
		if (isRowEdited(row)) {
			editedRows.remove(row);
		}
	}

	/**
	 * Remove deleted data map for row
	 * 
	 * @param row
	 *            - the index of the row.
	 */
	private void clearDeletedData(int row) {
		if (isRowDeleted(row)) {
			deletedRows.remove(data.get(row));
		}
	}

	/**
	 * Remove deleted data map for row
	 * 
	 * @param row
	 *            - the map of data representing the row.
	 */
	private void clearDeletedData(Map row) {
		if (isRowDeleted(row)) {
			deletedRows.remove(row);
		}
	}

	/**
	 * Remove added data map for row.
	 * 
	 * @param row
	 *            - the index of the row in the table model.
	 */
	private void clearAddedData(int row) {
		if (isRowAdded(row)) {
			addedRows.remove(data.get(row));
		}
	}

	/**
	 * Remove added data map for row.
	 * 
	 * @param row
	 *            - the map of data representing the row.
	 */
	private void clearAddedData(Map row) {
		// Removing an absent key does nothing, so no check is needed.
		addedRows.remove(row);
	}
	/**
	 * Removes edited, added and deleted data overhead for the row. In particular
	 * to be used after a commit.
	 * 
	 * @param row -
	 *            the row index in the table model.
	 */
	public void clearAllDataOverhead(int row) {
		clearEditedData(row);
		clearDeletedData(row);
		clearAddedData(row);
	}

	/**
	 * Removes edited, added and deleted data overhead for the row. In particular
	 * to be used after a commit.
	 * 
	 * @param row -
	 *            the map of data representing the row.
	 */
	public void clearAllDataOverhead(Map row) {
		clearEditedData(row);
		clearDeletedData(row);
		clearAddedData(row);
	}

	/**
	 * Set the state of marked-as-deleted to the row and notify listeners that
	 * the table data changed.
	 * 
	 * @param row -
	 *            the index of the row in the table model.
	 */
	public void markRowAsDeleted(int row, boolean deleted) {
		if (deleted) {
			deletedRows.put(data.get(row), data.get(row));
		} else {
			deletedRows.remove(data.get(row));
		}
		fireTableDataChanged();
	}

	/**
	 * Set the state of marked-as-edited to the row and notify listeners that
	 * the table data changed.
	 * 
	 * @param row -
	 *            the index of the row in the table model.
	 */
	public void markRowAsEdited(int row, boolean deleted) {
		if (deleted) {
			// In this form the row map itself is stored as the value, not a map of column changes.
			editedRows.put(data.get(row), data.get(row));
		} else {
			editedRows.remove(data.get(row));
		}
		fireTableDataChanged();
	}

	/**
	 * Set the state of marked-as-edited to the row.
	 * 
	 * @param row -
	 *            the index of the row in the table model.
	 * @param column -
	 *            the column index added or edited.
	 * @param value -
	 *            the new value added or edited.
	 */
	public void markRowAsEdited(int row, int column, Object value) {
		markRowAsEdited(row, getColumnName(column), value);
	}

	/**
	 * Set the state of marked-as-edited to the row.
	 * 
	 * @param row -
	 *            the index of the row in the table model.
	 * @param columnId -
	 *            the column id added or edited.
	 * @param value -
	 *            the new value added or edited.
	 */
	public void markRowAsEdited(int row, String columnId, Object value) {
		// The edit is keyed by the row map after getRow merges its hidden data into it. Each entry
		// holds column id to new value.
		Map m = getRow(row);
		rehashMarkedRows();
		Map columnMap = (Map) editedRows.get(m);
		if (columnMap == null) {
			columnMap = new HashMap();
			editedRows.put(m, columnMap);
		}
		columnMap.put(columnId, value);
		fireTableCellUpdated(row, getColumnIndex(columnId));
	}

	/**
	 * Re-enters the keys of the edited, added and deleted row maps and of the row
	 * constraints, so that rows whose content has changed are found by their
	 * current content.
	 */
	private void rehashMarkedRows() {
		Map[] marked = { editedRows, addedRows, deletedRows, rowConstraints };
		for (int i = 0; i < marked.length; i++) {
			HashMap copy = new HashMap(marked[i]);
			marked[i].clear();
			marked[i].putAll(copy);
		}
	}

	/**
	 * Returns true if the Map row is deleted.
	 * 
	 * @param row
	 *            the row of data to be tested.
	 * @return <code>true</code> if the row is deleted.
	 */
	public boolean isRowDeleted(Map row) {
		return deletedRows.containsKey(row);
	}

	/**
	 * Returns true if the Map row is added.
	 * 
	 * @param row
	 *            the row of data to be tested.
	 * @return <code>true</code> if the row is added.
	 */
	public boolean isRowAdded(Map row) {
		return addedRows.containsKey(row);
	}

	/**
	 * Tests whether the model contains rows marked as deleted.
	 * 
	 * @return <code>true</code> if the model has deleted rows.
	 */
	public boolean hasDeletedRows() {
		return deletedRows.size() > 0;
	}

	/**
	 * Gets the Map of rows marked as deleted.
	 * 
	 * @return the Map of deleted rows.
	 */
	public Map getDeletedRows() {
		return deletedRows;
	}

	/**
	 * Gets the Map of added rows that hasn't been committed.
	 * 
	 * @return the Map of added rows.
	 */
	public Map getAddedRows() {
		return addedRows;
	}

	/**
	 * Removes edited, rows where no mutations have occured.
	 * 
	 */
	public void removeEmptyEditedRows() {
		ArrayList list = new ArrayList();
		Iterator iter = editedRows.keySet().iterator();
		while (iter.hasNext()) {
			Object key = iter.next();
			Map edited = (Map) editedRows.get(key);
			if (edited.size() == 0) {
				list.add(key);
			}
		}
		int num = list.size();
		for (int i = 0; i < num; i++) {
			// Empty entries are collected first and removed afterwards, to avoid modifying the map
			// while iterating it.
			editedRows.remove(list.get(i));
		}
	}

	/**
	 * Tests whether the model has edited rows that haven't been committed.
	 * 
	 * @return <code>true</code> if the table has edited rows.
	 */
	public boolean hasEditedRows() {
		return (editedRows.size() > 0);
	}

	/**
	 * Returns true if there is any applied changes to the data content.
	 */
	public boolean hasChanges() {
		return hasAddedRows() || hasDeletedRows() || hasEditedRows();
	}

	/**
	 * Tests whether the model has added rows that haven't been committed.
	 * 
	 * @return <code>true</code> if the table has added rows.
	 */
	public boolean hasAddedRows() {
		return addedRows.size() > 0;
	}

	/**
	 * Returns <code>true</code> if the row is added and still not committed.
	 * 
	 * @return <code>true</code> if not committed added row data exists.
	 */
	public boolean isRowAdded(int row) {
		if (row < data.size()) {
			return addedRows.containsKey(data.get(row));
		}
		return false;
	}

	/**
	 * Returns true if the row is requested for deletion.
	 * 
	 * @param row -
	 *            the row index of the table model.
	 * @return <code>true</code> if the row is marked for deletion.
	 */
	public boolean isRowDeleted(int row) {
		if (row < data.size()) {
			return deletedRows.containsKey(data.get(row));
		}
		return false;
	}

	/**
	 * Returns the values represented in the table model at the columnName. If
	 * there is no such column, the array returned holds only nulls.
	 * 
	 * @param name -
	 *            the column id.
	 * @return an Object[] with extracted values in the column.
	 */
	public Object[] getColumnArray(String name) {
		int col = getColumnIndex(name);
		Object[] values = new Object[getRowCount()];
		if (col > -1) {
			for (int i = 0; i < values.length; i++) {
				values[i] = getValueAt(i, col);
			}
		}
		return values;
	}

	/**
	 * Returns a DOM structure representing the rows from this table. The
	 * returned element is named by the tag and holds a row element per row,
	 * each holding a cell element per property with name and type attributes
	 * and the value as text.
	 */
	public Element getDOM(Document document, String tag) {
		Map row;
		Element cell, rowElement;
		Element root = null;
		Iterator iter;
		String key, sval, cls;
		Object value;
		try {
			int rows = this.getRowCount();
			// Spaces are replaced by underscores because XML element names cannot contain spaces.
			tag = tag.replace(' ', '_');
			root = document.createElement(tag);
			for (int i = 0; i < rows; i++) {
				rowElement = document.createElement(ROW);
				root.appendChild(rowElement);
				row = getRow(i);
				iter = row.keySet().iterator();
				while (iter.hasNext()) {
					String rowKey = (String) iter.next();
					key = rowKey.replace(' ', '_');
					value = row.get(rowKey);
					// The type attribute records the value's own class name, taken before any
					// conversion to text. A null value gives an empty type and a cell with no
					// text.
					cls = (value != null ? value.getClass().getName() : "");
					// A Throwable is written as its full stack trace text.
					if (value instanceof Throwable) {
						StringWriter out = new StringWriter();
						PrintWriter io = new PrintWriter(out, true);
						((Throwable) value).printStackTrace(io);
						value = out.getBuffer().toString();
						out.close();
					}
					cell = document.createElement(CELL);
					cell.setAttribute(KEY, key);
					cell.setAttribute(TYPE, cls);
					if (value != null) {
						sval = null;
						if (value instanceof AxxEnum) {
							// An AxxEnum is written as its value(), and a Date as milliseconds
							// since the epoch.
							sval = String.valueOf(((AxxEnum) value).value());
						} else if (value instanceof java.util.Date) {
							sval = String.valueOf(((java.util.Date) value).getTime());
						} else {
							sval = value.toString();
						}
						if (sval != null) {
							cell.appendChild(document.createTextNode(sval));
						}
					}
					rowElement.appendChild(cell);
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return root;
	}

	/**
	 * Reads XML data into the table model. The data is cleared before including
	 * the new
	 * 
	 * @param tag
	 *            the name of the tag containing table data.
	 * @param is
	 *            the InputStram
	 */
	public void readXML(String tag, InputStream is) throws Exception {
		DefaultXmlParser parser = new DefaultXmlParser();
		// Existing rows are removed before parsing, so the XML replaces the contents instead of
		// appending to them. The handler comes from getXmlHandler, so subclasses can supply their
		// own.
		removeAll();
		parser.addHandler(getXmlHandler(tag));
		parser.parseDocument(is);
	}

	/**
	 * Reads XML data into the table model. The data is cleared before including
	 * the new
	 * 
	 * @param tag
	 *            the name of the tag containing table data.
	 * @param file
	 *            the name of the XML file.
	 */
	public void readXML(String tag, String file) throws Exception {
		DefaultXmlParser parser = new DefaultXmlParser();
		removeAll();
		parser.addHandler(getXmlHandler(tag));
		parser.parseDocument(file);
	}

	/**
	 * Reads XML data into the table model. The data is cleared before including
	 * the new
	 * 
	 * @param tag
	 *            the name of the tag containing table data.
	 * @param file
	 *            the name of the XML file.
	 * @param simpleSAXParser
	 *            alternative parser.
	 */
	public void readXML(String tag, String file, ISAXParser simpleSAXParser) throws Exception {
		DefaultXmlParser parser = new DefaultXmlParser();
		removeAll();
		parser.addHandler(getXmlHandler(tag));
		parser.parseDocument(simpleSAXParser, file);
	}

	/**
	 * Override to get a custom table xml handler. *
	 */
	public XmlTagHandler getXmlHandler(String tag) {
		return new XmlTableHandler(tag, this);
	}

	/**
	 * Returns a new model holding the rows of this model. Monitoring of added
	 * rows on this model is switched on afterwards.
	 */
	public Object clone() {
		AxxTableModel model = new AxxTableModel();
		int num = getRowCount();
		// Copying through getRow merges this model's hidden data into each row. The new model has
		// no filter, so every key becomes visible there. Monitoring on this model is set to true
		// afterwards whatever it was before.
		setMonitorAdd(false);
		for (int i = 0; i < num; i++) {
			model.add(getRow(i));
		}
		setMonitorAdd(true);
		return model;
	}

	/**
	 * Sets the consraints for the table model properties.
	 * 
	 * @param constraints -
	 *            contraints for the columnular values.
	 */
	public void setConstraints(Map constraints) {
		this.constraints = constraints;
	}

	/**
	 * Returns the consraints set for the columns.
	 * 
	 * @return the constraints set.
	 */
	public Map getConstraints() {
		return constraints;
	}

	/**
	 * Returns the consraints set for a row.
	 * 
	 * @param rowId -
	 *            the primary key value associated with the row.
	 * @return the constraints set.
	 */
	public Map getConstraints(Object rowId) {
		// An Integer is taken as a row index and replaced by that row's map before the
		// lookup. With no row constraints the global constraints are returned.
		if (rowId instanceof Integer) {
			rowId = data.get(((Integer) rowId).intValue());
		}
		Map m = rowConstraints.get(rowId);
		return m != null ? m : getConstraints();
	}

	/**
	 * Set the row constraints. *
	 */
	public void setRowConstraints(Object id, String propertyName,
			PropertyConstraint pc) {
		Map m = rowConstraints.get(id);
		if (m == null) {
			m = new OrderedMap();
		}
		m.put(propertyName, pc);
		// The id must be a row map; any other type fails the cast. The per-row map is created on
		// first use and keeps insertion order.
		rowConstraints.put((Map) id, m);
	}

	/**
	 * Returns descriptive name for the contents represented by the model.
	 * 
	 * @return the table header.
	 */
	public String getTag() {
		return tag;
	}

	/**
	 * Sets table header name for the contents represented by the model.
	 * 
	 * @param tag -
	 *            the descriptive name for the model contents.
	 */
	public void setTag(String tag) {
		this.tag = tag;
	}

	/**
	 * Returns index of first row that is equal to the map param. Return -1 if map
	 * not found.
	 */
	public int indexOfEqualMap(Map map) {
		int num = data.size();
		Map row;
		for (int i = 0; i < num; i++) {
			// Comparison is by map content, including the hidden data that getRow merges into the
			// row.
			row = getRow(i);
			if (row.equals(map)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Merges the rows from specified model into this model. That is:<br>
	 * 1. If this array is empty, overtake all data from the model. <br>
	 * 2. Otherwise, rows not found in the model are deleted, and rows of the
	 * model that differ from the row at the same index here are inserted and
	 * marked as added.
	 * 
	 * @param model
	 *            - the model from which data are to be merged into this model.
	 */
	public void merge(AxxTableModel model) {
		int rowIndex;
		boolean wasMonitoringAdd = monitorAdd;
		int num = model.getRowCount();
		// An empty model takes over every row of the other model without marking them as added.
		if (getRowCount() == 0) {
			setMonitorAdd(false);
			for (int i = 0; i < num; i++) {
				add(model.getRow(i));
			}
		} else {
			for (int i = 0; i < data.size(); i++) {
				Map row1 = getRow(i);
				if (model.indexOfEqualMap(row1) == -1) {
					rowIndex = i;
					// Stepping back one keeps i on the same position, which after removal holds
					// the next row.
					i--;
					removeRow(rowIndex);
				}
			}
			for (int i = 0; i < num; i++) {
				Map row1 = (i < data.size() ? getRow(i) : null);
				Map row2 = model.getRow(i);
				// Rows are compared by position. A differing or missing row is inserted directly
				// and marked as added whether or not monitoring is on.
				if (row1 == null || !row1.equals(row2)) {
					data.add(i, row2);
					hiddenData.add(i, getHiddenData(row2));
					fireTableRowsInserted(i, i);
					addedRows.put(row2, null);
				}
			}
		}
		setMonitorAdd(wasMonitoringAdd);
	}

	/**
	 * Returns true if monitoring of table add events are enabled.
	 * 
	 * @return true if add events is logged.
	 * @see #setMonitorAdd(boolean)
	 * @see #add(java.util.Map)
	 */
	public boolean isMonitoringAdd() {
		return monitorAdd;
	}

	/**
	 * Sets a filter used to limit amount of instance attributes to expose for
	 * reading and writing.
	 *
	 * @param filter
	 *            the collection of property names used to filter the collection
	 *            of attributes.
	 */
	public void setFilter(final Filter filter) {
		this.filter = filter;
	}

	/**
	 * Adds a temporary row based on the model constraints and the filter.
	 *
	 * @return the row added
	 */
	public Map addTemporaryRow() {
		return addTemporaryRow(getConstraints(), filter);
	}

	/**
	 * Adds a temporary row based on the given constraints and the filter. Each
	 * visible property passing the filter gets its constraint value.
	 *
	 * @return the row added
	 */
	public Map addTemporaryRow(Map constraints, Filter filter) {
		OrderedMap map = new OrderedMap();
		if (constraints != null) {
			Iterator iter = constraints.keySet().iterator();
			while (iter.hasNext()) {
				String columnId = (String) iter.next();
				PropertyConstraint pc;
				// && binds tighter than ||. A property is skipped if the filter rejects it, if it
				// has no constraint, or if it is invisible. pc is assigned only when the filter
				// test passes.
				if (filter != null && !filter.isValid(columnId)
						|| (pc = (PropertyConstraint) constraints.get(columnId)) == null
						|| !pc.isVisible()) {
					continue;
				}
				Object value = PropertyConstraint.getConstraintValue(pc);
				map.put(columnId, value);
			}
			this.addLast(map);
		} else {
			// Without constraints nothing is added to the model, and an empty map is returned.
			log.error("Missing constraints. Unable to add row!");
		}
		return map;
	}

	/**
	 * Sets the column id for filtering rows.
	 *
	 * @param col
	 */
	public void setRowFilterColumn(String col) {
		this.col = col;
	}

	/**
	 * Sets the expression to filter rows on.
	 *
	 * @param expr
	 */
	public void setRowFilterExpression(String expr) {
		this.expr = expr;
	}

	/**
	 * Removes rows that do not fit a certain expression.
	 */
	public void filterRows() {
		if (filtered == null) {
			filtered = new ArrayList();
		}
		// Previously filtered rows are put back first, so successive filters do not stack; each
		// call filters the full set of rows.
		removeRowFilter();
		if ((expr != null) && !expr.equals("")) {
			java.util.regex.Matcher m;
			String find = expr;
			String c;
			Map[] rows = getRows();
			// The expression becomes a regular expression. Dots are escaped, and each '*' becomes
			// ".*". Without a '*', ".*" is appended, making it a prefix match: "eth0.1" becomes
			// "eth0\.1.*" and matches "eth0.12". "*port" becomes ".*port" and matches only values
			// ending in "port". Other regex characters keep their regex meaning.
			find = StringUtil.replace(expr, ".", "\\.");
			if (find.indexOf('*') == -1) {
				find = find + ".*";
			} else {
				find = StringUtil.replace(find, "*", ".*");
			}
			try {
				pattern = java.util.regex.Pattern.compile(find,
						java.util.regex.Pattern.CASE_INSENSITIVE);
				for (int i = 0; i < rows.length; i++) {
					Object cellValue = rows[i].get(col);
					c = (cellValue != null) ? cellValue.toString() : null;
					// Rows with no value in the filter column are always kept.
					if (c != null) {
						m = pattern.matcher(c);
						// matches() tests the whole cell text, case-insensitively.
						if (!m.matches()) {
							removeRow(indexOf(rows[i]));
							filtered.add(rows[i]);
						}
					}
				}
			} catch (java.util.regex.PatternSyntaxException t) {
				java.awt.Toolkit.getDefaultToolkit().beep();
			}
		}
	}

	/**
	 * Restores the original filtered model.
	 */
	public void removeRowFilter() {
		if (filtered == null) {
			return;
		}
		int num = filtered.size();
		for (int i = 0; i < num; i++) {
			// Rows come back through add(), so they are placed by the current sort rather than at
			// their former positions.
			add((Map) filtered.get(i));
		}
		filtered.clear();
	}

	/**
	 * Finds all unique values for a certain column, including rows filtered out.
	 */
	public ArrayList getUniqueColumnValues(String column) {
		java.util.ArrayList list = new java.util.ArrayList();
		Object o2;
		int whereColumn = getColumnIndex(column);
		for (int i = 0; i < data.size(); i++) {
			Object o = getValueAt(i, whereColumn);
			// Duplicates are found by a linear equals scan, and nulls are never added. Values of
			// rows removed by filterRows are included below.
			Iterator j = list.iterator();
			while (j.hasNext()) {
				o2 = j.next();
				if (o2.equals(o)) {
					o = null;
					break;
				}
			}
			if (o != null) {
				list.add(o);
			}
		}
		if (filtered != null) {
			for (int i = 0; i < filtered.size(); i++) {
				String key = null;
				if (whereColumn >= 0 && whereColumn < columns.size()) {
					key = (String) columns.elementAt(whereColumn);
				}
				if (key != null) {
					Object o = ((java.util.Map) filtered.get(i)).get(key);
					Iterator j = list.iterator();
					while (j.hasNext()) {
						o2 = j.next();
						if (o2.equals(o)) {
							o = null;
							break;
						}
					}
					if (o != null) {
						list.add(o);
					}
				}
			}
		}
		return list;
	}
	
	/***IContextProvider implementation***/
	
	/**
	 * Get all context objects.
	 */
	public Object[] getContexts(){
		// Visible rows come first, then the hidden maps, so the result holds twice as many entries
		// as there are rows.
		Vector v = new Vector(data);
		v.addAll(hiddenData);
		return v.toArray();
	} 
	
	/**
	 * Get the value stored for a context. Interpretation of id is sole specification
	 * of IContextProvider implementor.
	 */
	public Object getValue(Object context,String id){
		return ((Map)context).get(id);
	}
	
	/**
	 * Get the objecy id. Interpretation of id is sole
	 * specification of IContextProvider implementor.
	 */
	public MOID getMOID(Object context){
		// The row's Id value must be a MOID or null; any other type fails the cast.
		return (MOID)((Map)context).get(ID);	
	}
}
