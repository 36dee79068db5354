/*
 * Commits pending changes from the attribute viewer's tables to the provider named in the
 * QueryEvent and reports progress and errors to AttributesViewer. In Selected mode, vTable's
 * edited attributes go out in one setProperties call. For table queries, hTable's model saves
 * itself. Otherwise hTable's deleted rows, then its added rows, then its edited rows are sent one
 * by one. Each failure is collected instead of stopping the run; at the end the errors are shown
 * and logged, or, if there were none, the view is refreshed after a save.
 */
package no.dravivio.client.appl.attributes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.SwingUtilities;

import no.dravivio.client.gui.table.AxxAttributeTableModel;
import no.dravivio.client.gui.table.AxxMBTableModel;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.gui.template.cmd.RefreshAction;
import no.dravivio.common.Logger;
import no.dravivio.common.Operation;
import no.dravivio.common.msg.AxxRuntimeException;
import no.dravivio.common.msg.ValidationException;
import no.dravivio.mgt.Attribute;

public class SaveOperation extends Operation {

  private AttributesViewer app;
  private String mode;
  private AxxTable vTable;
  private AxxTable hTable;
  private QueryEvent event;
  /**
   * Maps each row map to the query string used to update that row; rows created by add are entered
   * here.
   */
  private Map rowMap;

  private AxxTableModel model = null;
  private ArrayList exceptions = new ArrayList();

  public SaveOperation(AttributesViewer app, QueryEvent event, String mode, AxxTable vTable,
                        AxxTable hTable, Map rowMap) {
    this.app = app;
    this.mode = mode;
    this.vTable = vTable;
    this.hTable = hTable;
    this.event = event;
    this.rowMap = rowMap;
  }

  /**
   * Removes only the rows that were processed, so failed rows stay pending for the next save.
   */
  private void removeInMap(Map map, ArrayList items) {
    for (int i=items.size()-1;i>=0; i--) {
      map.remove(items.get(i));
    }
  }

  public Object execute() {
    boolean refresh = false;
    // Reset so that each run reports only its own failures.
    exceptions = new ArrayList();
    app.getApplicationContext().setActionEnabled(RefreshAction.class, false);
    app.setStatusText("Saving...", 1);
    app.setSaving(true);
    try {
      if (mode.equals("Selected")) {
        AxxAttributeTableModel model = (AxxAttributeTableModel)vTable.getModel();
        Map editedRows = model.getEditedRows();
        Map attributes = new HashMap();
        // The keys are Attribute objects; a later attribute with the same name overwrites an
        // earlier one.
        Iterator iter = editedRows.keySet().iterator();
        boolean preventRefresh = false;
        while(iter.hasNext()) {
          Attribute attr = (Attribute)iter.next();
          String name = attr.getName();
          attributes.put(name, attr.getValue());
        }
        if (attributes.size()>0) {
          try {
            event.provider.setProperties(event.query, attributes);
            if (!preventRefresh)
              refresh = true;
            ((AxxAttributeTableModel)vTable.getModel()).clearMarkedRows();
          } catch (Exception e) {
            exceptions.add(e);
          }
        }
      } else if (event.isTable) {
        ((AxxMBTableModel)hTable.getModel()).save(app);
      } else {
        this.model = (AxxTableModel)hTable.getModel();
        Map editedRows = model.getEditedRows();
        ArrayList doneRows = new ArrayList();
        int soFar = 0;
        int num = editedRows.size();
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            app.setStatusProgress(0);
          }
        });

        if (model.hasAddedRows() || model.hasDeletedRows()) {

          AxxTableModel hModel = (AxxTableModel)hTable.getModel();

          Iterator iter = model.getDeletedRows().keySet().iterator();
          Map addedRows = model.getAddedRows();
          Map deletedRows = model.getDeletedRows();
          // num counts each row once: with 3 edited, 1 added and 2 deleted rows, one of them also
          // edited, num is 6 and then 5.
          num +=addedRows.size()+deletedRows.size();
          while(iter.hasNext()) {
            Map row = (Map)iter.next();
            // A deleted row is dropped from the added and edited maps so that it is not sent
            // again.
            if (addedRows.containsKey(row)) {
              addedRows.remove(row);
              num--;
            }
            if (editedRows.containsKey(row)) {
              editedRows.remove(row);
              num--;
            }
            try {
              event.provider.delete(event.query, row);
              hModel.removeRow(row);
              doneRows.add(row);
              app.setStatusProgress((int)(((double)(++soFar)/(double)num)*100));
            } catch (Exception e) {
              exceptions.add(e);
            }
          }
          // Done rows are removed after the loop because the map is being iterated by key.
          removeInMap(deletedRows, doneRows);

          iter = model.getAddedRows().keySet().iterator();
          hModel.setMonitorAdd(false);
          doneRows.clear();
          while(iter.hasNext()) {
            Map row = (Map)iter.next();
            try {
              Map newRow = event.provider.add(event.query, row);
              newRow.remove(event.groupBy);
              hModel.removeRow(row);
              hModel.add(newRow);
              doneRows.add(row);
              Object id = newRow.get("Id");
              // Entering the new row lets the edit loop below find its query.
              if (id!=null)
                rowMap.put(newRow, id.toString());
              final int prog = (int)(((double)(++soFar)/(double)num)*100);
              SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                  SaveOperation.this.app.setStatusProgress(prog);
                }
              });
              /*TODO: The original row should be replaced!
               * Currently, the new row is just added at the end of the table
               */
            } catch (Exception e) {
              exceptions.add(e);
            }
            // Edits to an added row are not sent separately, whether or not the add succeeded.
            if (editedRows.containsKey(row)) {
              editedRows.remove(row);
              num--;
            }
          }
          removeInMap(addedRows, doneRows);
          hModel.setMonitorAdd(true);
          refresh = true;
        }
        doneRows.clear();
        Iterator iter = editedRows.keySet().iterator();
        while(iter.hasNext()) {
          Map row = (Map)iter.next();
          // Each edited row is updated through the query stored for it in rowMap.
          String query = (String)rowMap.get(row);
          try {
            event.provider.setProperties(query, (Map)editedRows.get(row));
            doneRows.add(row);
            final int prog = (int)(((double)(++soFar)/(double)num)*100);
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                SaveOperation.this.app.setStatusProgress(prog);
              }
            });
          } catch (Exception e) {
            exceptions.add(e);
          }
        }
        removeInMap(editedRows, doneRows);
      }
      hTable.repaint();
    } catch (Exception e) {
      exceptions.add(e);
    }
    // Reached after both success and failure, because exceptions are caught above.
    app.setSaving(false);
    app.getApplicationContext().setActionEnabled(RefreshAction.class, true);
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        SaveOperation.this.app.setStatusProgress(100);
      }
    });
    app.setStatusText("$READY", 2);
    // All errors go to one dialog; ValidationExceptions are logged only at debug level, and others
    // as errors with the AxxRuntimeException message or "Commit failed".
    if (exceptions.size()>0) {
      app.getApplicationContext().showExceptionDialog(null,
          (Throwable[])exceptions.toArray(new Throwable[0]));
      for (int i=0; i<exceptions.size(); i++) {
        String msg = "Commit failed";
        Throwable t = (Throwable)exceptions.get(i);
        if (t instanceof AxxRuntimeException) {
          msg = ((AxxRuntimeException)t).getMessage();
        }
        if (t instanceof ValidationException) {
          if (Logger.getLogger().isDebugEnabled())
            Logger.getLogger().debug(msg, t);
        } else
          Logger.getLogger().error(msg, t);
      }
    } else if (refresh) {
      app.refresh();
    }
    // SUCCESS is returned even when errors were collected.
    return SUCCESS;
  }

}
