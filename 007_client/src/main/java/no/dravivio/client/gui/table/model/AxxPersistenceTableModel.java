/*
 * Writes a table's pending changes to the registered row listeners, then clears what was written
 * from the change maps. save runs three passes in a fixed order: deletions, then additions, then
 * attribute edits. Each pass asks the listeners through one of the fire methods. A deleted row is
 * handled only by the delete pass, and an added row is not also sent as an edit. Progress goes to
 * the window's status bar as a percentage, and all failures are shown together in one dialog at
 * the end.
 */
package no.dravivio.client.gui.table.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.swing.SwingUtilities;

import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.ExceptionDialog;
import no.dravivio.client.gui.table.AxxTableRowListener;
import no.dravivio.client.gui.table.AxxUserDataTableModel;
import no.dravivio.client.util.Filter;

public class AxxPersistenceTableModel extends AxxUserDataTableModel {

  private static final String ADD_FAILED = "Add operation failed";
  private static final String DEL_FAILED = "Delete operation failed";
  private static final String SET_FAILED = "Set operation failed";

  /**
   * Row listeners in registration order; each fire method calls them in that order, and a listener
   * added twice is called twice.
   */
  private ArrayList listeners = new ArrayList();

  protected ApplicationContext appContext;

  public AxxPersistenceTableModel() {
    this(null);
  }

  /**
   * Creates a table model by using attributes found in the specified filter.
   */
  public AxxPersistenceTableModel(Filter filter) {
    super();
    setFilter(filter);
  }

  public void addRowListener(AxxTableRowListener l) {
    listeners.add(l);
  }

  public void removeRowListener(AxxTableRowListener l) {
    listeners.remove(l);
  }

  /**
   * save collects processed rows in a list and removes them here after each pass, because removing
   * keys from the map while iterating its key set would break the iterator.
   */
  protected void removeInMap(Map map, ArrayList items) {
    for (int i = items.size() - 1; i >= 0; i--) {
      map.remove(items.get(i));
    }
  }

  public boolean save(final DesktopWindow app) {
    boolean noError = true;

    ArrayList exceptions = new ArrayList();

    boolean addFailed = false;
    boolean delFailed = false;
    boolean setFailed = false;

    ArrayList tmp = new ArrayList();

    Map editedRows = getEditedRows();

    int soFar = 0;
    // num is the total step count for the progress bar. It starts with the edit count, grows by
    // the added and deleted counts, and shrinks by one for each row counted twice. Example: 3
    // edits, 1 add and 1 delete where the deleted row is also the added row gives 5 - 1 = 4 steps,
    // so the first finished step shows 25.
    int num = editedRows.size();

    appContext = app.getApplicationContext();

    // Switched off for the whole save and on again just before returning, so the add calls made
    // when rows are replaced happen with it off.
    setMonitorAdd(false);

    // Progress values are posted to the Swing event thread; each one is copied to a final local so
    // the anonymous Runnable can capture it.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        app.setStatusProgress(0);
      }
    });

    if (hasAddedRows() || hasDeletedRows()) {
      Iterator iter = getDeleteIterator(getDeletedRows());
      Map addedRows = getAddedRows();
      Map deletedRows = getDeletedRows();
      num += addedRows.size() + deletedRows.size();
      while (iter.hasNext()) {
        Map row = (Map)iter.next();
        // A deleted row is not created or updated as well, so it is dropped from the added and
        // edited maps and taken out of the step count.
        if (addedRows.containsKey(row)) {
          addedRows.remove(row);
          num--;
        }

        if (editedRows.containsKey(row)) {
          editedRows.remove(row);
          num--;
        }

        try {
          // The row leaves the model only when fireRowDeleted returns true, but either way it
          // counts as processed and leaves the deleted map.
          if (fireRowDeleted(row)) {
            removeRow(row);
          }
          tmp.add(row);
          soFar++;
          final int stprog = (int)(((double)soFar / (double)num) * 100);
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              app.setStatusProgress(stprog);
            }
          });
        } catch (Exception e) {
          exceptions.add(e);
          delFailed = true;
        }
      }

      // Rows whose listener call threw never reach tmp, so they stay pending for the next save.
      removeInMap(deletedRows, tmp);

      iter = getAddIterator(getAddedRows());
      tmp.clear();

      Map newRow = null;
      Map row = null;
      while (iter.hasNext()) {
        try {
          newRow = null;
          row = (Map)iter.next();
          // The create call covers an added row, so its pending edits are dropped rather than sent
          // as a separate set.
          if (editedRows.containsKey(row)) {
            editedRows.remove(row);
            num--;
          }

          // Each non-null entry replaces the original row in the model and is announced through
          // fireRowReplaced; null entries leave the row as is.
          ArrayList list = fireCreateRow(row);
          if (list != null) {
            int listNum = list.size();
            for (int i = 0; i < listNum; i++) {
              if ((newRow = (Map)list.get(i)) != null) {
                removeRow(row);
                add(newRow);

                fireRowReplaced(row, newRow);
              }
            }
          }

          tmp.add(row);
          soFar++;
          final int stprog = (int)(((double)soFar / (double)num) * 100);
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              app.setStatusProgress(stprog);
            }
          });
        } catch (Exception e) {
          // newRow is reset at the start of each row, so it holds a replacement only when the
          // failure came after one was added.
          removeRow(newRow);
          exceptions.add(e);
          addFailed = true;
        }

      }

      removeInMap(addedRows, tmp);
      removeInMap(editedRows, tmp);
    }

    tmp.clear();

    Iterator iter = getSetIterator(editedRows);
    while (iter.hasNext()) {
      try {
        Map row = (Map)iter.next();
        // The edited map's value for a row is the attribute map handed to the listeners.
        fireSetAttributes(row, (Map)editedRows.get(row));

        tmp.add(row);
        soFar++;
        final int stprog = (int)(((double)soFar / (double)num) * 100);
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            app.setStatusProgress(stprog);
          }
        });
      } catch (Exception e) {
        exceptions.add(e);
        setFailed = true;
      }
    }

    removeInMap(editedRows, tmp);

    fireTableDataChanged();

    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        app.setStatusProgress(100);
      }
    });

    // Example: failed add and set passes give "Add operation failed" and "Set operation failed" on
    // two lines, always in that order.
    if (addFailed || delFailed || setFailed) {
      String msg = "";
      if (addFailed) {
        msg = ADD_FAILED;
      }
      if (delFailed) {
        msg += (msg.equals("") ? DEL_FAILED : '\n' + DEL_FAILED);
      }
      if (setFailed) {
        msg += (msg.equals("") ? SET_FAILED : '\n' + SET_FAILED);
      }
      ExceptionDialog.showDialog(app.getContentPane(), app.getTitle(), msg, exceptions);
    } else {
      app.setStatusText("$READY");
    }

    setMonitorAdd(true);

    // Failures are reported only through the dialog; the returned value stays true in every path.
    return noError;
  }

  /**
   * Subclasses can override these to choose the order in which save visits rows; by default each
   * returns the map's key-set order.
   */
  protected Iterator getAddIterator(Map map) {
    return map.keySet().iterator();
  }

  protected Iterator getSetIterator(Map map) {
    return map.keySet().iterator();
  }

  protected Iterator getDeleteIterator(Map map) {
    return map.keySet().iterator();
  }

  protected ArrayList fireCreateRow(Map row) throws Exception {
    ArrayList list = new ArrayList();
    int num = listeners.size();
    for (int i = 0; i < num; i++) {
      // One entry per listener, nulls included; with no listeners the list is empty and save keeps
      // the row unchanged.
      list.add(((AxxTableRowListener)listeners.get(i)).createRow(row));
    }
    return list;
  }

  protected void fireRowReplaced(Map oldRow, Map newRow) throws Exception {
    int num = listeners.size();
    for (int i = 0; i < num; i++) {
      ((AxxTableRowListener)listeners.get(i)).rowReplaced(oldRow, newRow);
    }
  }

  protected boolean fireRowDeleted(Map row) throws Exception {
    int num = listeners.size();
    boolean delete = true;
    for (int i = 0; i < num; i++) {
      // Every listener is asked, but only the last one's answer is returned; with no listeners the
      // row is deleted.
      delete = ((AxxTableRowListener)listeners.get(i)).rowDeleted(row);
    }
    return delete;
  }

  protected void fireSetAttributes(Map row, Map attributes) throws Exception {
    int num = listeners.size();
    for (int i = 0; i < num; i++) {
      ((AxxTableRowListener)listeners.get(i)).setAttributes(row, attributes);
    }
  }
}
