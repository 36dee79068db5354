/*
 * Swing table model that shows objects side by side: each row is an attribute name, and table
 * column c reads colData.get(c-1) by that name. setMOID makes a proxy for a management table MO
 * and looks up the business rule for its row class. load walks that MO's row iterator in batches,
 * turns each row into a name-to-value map, appends it with add and posts progress to the
 * DesktopWindow through invokeLater. The first map added fixes the row order, using TableManager's
 * saved order and hidden lists for tableConfigId. Edits made through setValueAt update the map and
 * are recorded in editedCols, except values written back by the business-rule listener.
 */
package no.dravivio.client.appl.attributes;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.table.PropertyConstraint;
import no.dravivio.client.gui.table.TableManager;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.Logger;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.rule.event.AttributeValueChangeEvent;
import no.dravivio.mgt.rule.inf.IBusinessRule;

/**
 * Flipped table: each row is an attribute. Column 0 contains the attribute
 * names, every further column contains the attribute values of one object.
 */

public class FlippedTableModel extends AbstractTableModel {
  static final long serialVersionUID = -2383618453335400727L;

  /**
   * Column indices: NAME is the attribute-name column and VALUE is the first object's column, the
   * only one the rule listener writes to.
   */
  protected static final int NAME = 0;
  protected static final int VALUE = 1;

  /**
   * One map per object, from attribute name to value; list index plus one is the table column.
   */
  protected ArrayList<HashMap> colData = new ArrayList<HashMap>();
  /**
   * Attribute names in display order, filled by the first add; an empty list means the rows are
   * not set up yet.
   */
  protected ArrayList<String> rowNames = new ArrayList<String>();
  private Map constraints = null;
  /**
   * load checks this once per batch and stop clears it to end loading early; volatile makes a
   * write from another thread visible to the loop.
   */
  volatile boolean inProgress = false;

  protected static final String ID = "Id";

  public static final String READY = "$READY";

  /**
   * Keyed by an object's map; each value maps attribute name to the edited value.
   */
  protected HashMap editedCols = new HashMap();

  private IBusinessRule rule;
  /**
   * When false, setValueAt stores the value without recording it as an edit.
   */
  private boolean monitorAdd = true;
  protected AxxMBTableMBean mbtable;

  private ApplicationContext appContext;
  private String tableConfigId;

  private PropertyChangeListener ruleListener = new PropertyChangeListener() {
    public void propertyChange(PropertyChangeEvent e) {
      String attr = e.getPropertyName();
      for (int i=0; i<getRowCount(); i++) {
        Object val = getValueAt(i, NAME);
        // Each rule-driven value is written into column VALUE with monitorAdd off, so it is not
        // marked as a user edit.
        if (val.equals(attr)) {
          if (e instanceof AttributeValueChangeEvent) {
            monitorAdd = false;
            setValueAt(e.getNewValue(), i, VALUE);
            monitorAdd = true;
          }
        }
      }
    }
  };

  public FlippedTableModel() {
  }

  public String getColumnName(int col) {
    if (col==NAME)
      return "Name";
    // Object columns are headed by their index, for example "2".
    return ""+col;
  }

  public int getColumnCount() {
    // One column per loaded object plus the name column.
    return colData.size()+1;
  }

  public int getRowCount() {
    return rowNames.size();
  }

  /**
   * Example: names {A,B,C,D}, saved order [C,X,A], hidden [B]: B is dropped, C and A follow the
   * saved order, X is skipped because it is absent, and D is appended, giving C, A, D.
   */
  private void initRowNames(Set names) {
    ArrayList<String> in = new ArrayList<String>(names);
    ArrayList<String> al = TableManager.getInstance().getOrder(tableConfigId);
    ArrayList<String> hidden = TableManager.getInstance().getHidden(tableConfigId);
    for (String s : hidden) {
      in.remove(s);
      al.remove(s);
    }
    for (String s : al) {
      if (in.contains(s)) {
        rowNames.add(s);
        in.remove(s);
      }
    }
    for (String s : in) {
      rowNames.add(s);
    }
  }


  public void add(HashMap map, boolean fireRefresh) {
    // Only the first map's keys become rows, so a key that appears only in later maps is never
    // shown.
    if (rowNames.size()==0) {
      initRowNames(map.keySet());
    }
    colData.add(map);
    if (fireRefresh)
      fireTableStructureChanged();
  }

  public Object getValueAt(int row, int col) {
    // Any out-of-range index or missing key yields null, because every Throwable is caught.
    try {
      if (col==NAME) {
        return rowNames.get(row);
      } else {
        return colData.get(col-1).get(rowNames.get(row));
      }
    } catch (Throwable t) {
      return null;
    }
  }

  /**
   * col is the zero-based index into colData; the cell event is fired for col+1.
   */
  public void markColumnAsEdited(int col, String rowId, Object value) {
    Map m = colData.get(col);
    // The keys are the object maps, whose hashes change as their cells are written.
    HashMap current = new HashMap(editedCols);
    editedCols.clear();
    editedCols.putAll(current);
    Map rowMap = (Map)editedCols.get(m);
    if (rowMap==null) {
      rowMap = new HashMap();
      editedCols.put(m, rowMap);
    }
    rowMap.put(rowId, value);
    fireTableCellUpdated(rowNames.indexOf(rowId), col+1);
  }

  public void setValueAt(Object value, int row, int column) {
    System.out.println("setValueAt: row:"+row+" col:"+column+" val:"+value);
    Object prevValue = getValueAt(row, column);
    // The previous value is read first; a null value is ignored, so this path never clears a cell.
    if (value==null)
      return;
    if (colData.size()>column-1) {
      // Equal values are skipped, so they produce no event and no edit mark.
      if (prevValue==null || !prevValue.equals(value)) {
        System.out.println("prev:"+prevValue);
        HashMap m = colData.get(column-1);
        m.put(rowNames.get(row), value);
        fireTableCellUpdated(row, column);
        if (monitorAdd) {
          markColumnAsEdited(column-1, rowNames.get(row), value);
        }
      }
    }
  }

  public void evaluateBusinessRule() {
  }

  public boolean isCellEditable(int row, int col) {
    return (col!=NAME);
  }

  public Class getColumnClass(int col) {
    if (col==NAME)
      return String.class;
    return Object.class;
  }

  public void removeAll() {
    colData.clear();
    rowNames.clear();
    fireTableDataChanged();
  }

  public Object getRowId(int row) {
    return rowNames.get(row);
  }

  public IBusinessRule getBusinessRule() {
    return rule;
  }

  public void setBusinessRule(IBusinessRule rule) {
    this.rule = rule;
    // A null rule is stored but no listener is registered.
    if (rule!=null) {
      rule.addPropertyChangeListener(ruleListener);
    }
  }

  /**
   * The context must already be a MOID; it is only cast.
   */
  public MOID getMOID(Object context) {
    return (MOID)context;
  }

  /**
   * @param moid MOID of the table MO whose rows are loaded into this model.
   */

  public void setMOID(MOID moid) {
    if (moid!=null) {
      try {
        mbtable = (AxxMBTableMBean)MBeanProxy.createInstance(moid, MgtUtil.getInstance().getMgtService());
        // Any failure while fetching the row class or its rule is swallowed, so the rule and its
        // listener may stay unset.
        try {
          String cls = mbtable.getRowClassname();
          // MOID for the row class, in the same resource as the table.
          MOID rowClassMoid = new MOID(cls, null, moid.getResourceId());
          rule = MgtUtil.getInstance().getBusinessRule(rowClassMoid);
          rule.addPropertyChangeListener(ruleListener);
        } catch (Throwable t) {
        }
      } catch (ClassNotFoundException e) {
        mbtable = null;
        Logger.getLogger().error("Unable set table MOID");
      }
    }
  }

  public void load(DesktopWindow app) throws Exception {
    AxxIterator iter = mbtable.getRowIterator(null);
    int num = iter.size();
    int soFar = 0;
    // Rows are fetched in batches of the iterator's preferred size.
    int batch = iter.getPreferredBatchSize();
    appContext = null;
    if (app!=null) {
      appContext = app.getApplicationContext();
      SwingUtilities.invokeLater(new StatusRunnable(app, 5));
    }
    this.inProgress = true;
    try {
    while(iter.hasNext() && inProgress) {
      Object[] rows = iter.next_n(batch);
      // -2: size not yet known, -1: size not available
      if (num==-2) {
        // The size is asked for again after the first batch; a negative result switches the status
        // bar to the -2 progress value.
        num = iter.size();
        if (app!=null && num<0)
          SwingUtilities.invokeLater(new StatusRunnable(app, -2));
      }
      for (int i=0; i<rows.length; i++) {
        MoAttributeList row = (MoAttributeList)rows[i];
        AttributeList list = row.getAttributeList();
        int size = list.size();
        HashMap line = new HashMap();
        MOID moid = null;
        for (int j=0; j<size; j++) {
          Attribute att = list.getAttribute(j);
          String name = att.getName();
          Object value = att.getValue();
          if (value instanceof MOID) {
            value = GUIMOID.getInstance((MOID)value);
          }
          if (name.equals(ID)) {
            moid = (MOID)value;
          }
          line.put(name, value);
        }
        // fireRefresh is false here; the structure change is fired once after the loop.
        add(line, false);
      }
      // Example: with 250 rows and 100 loaded so far, progress is 40; soFar is advanced inside the
      // expression.
      if (app!=null && num>=0) {
        SwingUtilities.invokeLater(new StatusRunnable(app,
              (int)(((double)(soFar+=rows.length)/(double)num)*100)));
      }
    }
    } finally {
      // The iterator is closed even when a batch throws.
      iter.close();
    }
    inProgress = false;
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        // With no window, no structure change is fired at all.
        if (app!=null) {
          fireTableStructureChanged();
          app.setStatusProgress(100);
          app.setStatusText(READY);
        }
      }
    });
  }

  protected class StatusRunnable implements Runnable {
    private DesktopWindow app;
    private int value;
    public StatusRunnable(DesktopWindow app, int value) {
      this.app = app;
      this.value = value;
    }
    public void run() {
      app.setStatusProgress(value);
    }
  }

  public void setConstraints(Map constraints) {
    this.constraints = constraints;
  }

  public PropertyConstraint getPropertyConstraint(int row) {
    // Needs setConstraints first; the constraint is found by the row's attribute name.
    return (PropertyConstraint)constraints.get(rowNames.get(row));
  }

  public void stop() {
    this.inProgress = false;
  }

  public void setTableConfigId(String id) {
    this.tableConfigId = id;
  }

}
