/*
 * Writes a table's pending row changes through registered row listeners and brings the local rows
 * in line with the results. save deletes first, then creates added rows, then sends edited rows,
 * each through processIterator. processIterator groups rows into batches, calls the listeners and
 * reads back one result per row, in order. Created and edited rows are replaced at the same
 * position by rows built from the returned attributes, and listeners are told of each replacement.
 * Errors are collected rather than thrown, so a failing batch does not stop later ones; rows not
 * processed stay pending and are reported at the end, and the inProgress flag shared with stop can
 * cut a run short.
 */
package no.dravivio.client.gui.table.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.swing.SwingUtilities;

import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.table.AxxMultiTableRowListener;
import no.dravivio.client.gui.table.AxxUserDataTableModel;
import no.dravivio.client.util.ConvUtil;
import no.dravivio.client.util.Filter;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.Logger;
import no.dravivio.common.msg.AxxRuntimeException;
import no.dravivio.common.msg.ValidationException;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

/**
  * Generic implementation of persistence support for AxxTableModel.
  * See {@link #save} and {@link #evaluateBusinessRules}.
  */
public class AxxMultiPersistenceTableModel extends AxxUserDataTableModel {
    /**
     * Status text set once saving finishes.
     */
    public final static String READY = "$READY";
    /**
     * Modes passed to processIterator.
     */
    private static final int DELETE = 0;
    private static final int CREATE = 1;
    private static final int SET = 2;

    protected ApplicationContext appContext;

    /**
     * Row listeners that do the remote work; the fire methods show how their results are combined.
     */
    private ArrayList listeners = new ArrayList();

    /**
     * Throwables gathered during one save; cleared when it starts and read by save and
     * getExceptions.
     */
    private ArrayList exceptions = new ArrayList();

    /** The rows which are edited but not added.  */
    private Map editedRows;

    /** True when saving is in process.  */
    protected volatile boolean inProgress;

    /** Flag used to determine whether rows should be deleted when saving.  */
    protected boolean deleteRows = true;

    /** Number of objects pr. batch request.  */
    private int batchSize = 1;

    /** Used to update progress bar.  */
    private DesktopWindow app;

    /** Progress variable.  */
    private int soFar;

    /** Progress variable.  */
    private int maxNum;

    /**
     * Outcome of one processIterator run: success drops to false on any error, soFar is the
     * running progress count, processed holds the original rows that got a result, and newRows
     * holds the rows built from create results.
     */
    public class Result {
        public boolean success = true;
        public int soFar;
        public ArrayList processed = new ArrayList();
        public ArrayList newRows = new ArrayList();
    }

    public AxxMultiPersistenceTableModel() {
        this(null);
    }

    public AxxMultiPersistenceTableModel(Filter filter) {
        setFilter(filter);
    }

    /**
      * Add a table row listener.
      */
    public void addRowListener(AxxMultiTableRowListener l) {
        listeners.add(l);
    }

    /**
      * Remove a registered table row listener.
      */
    public void removeRowListener(AxxMultiTableRowListener l) {
        listeners.remove(l);
    }

    /**
     * Drops processed rows from a pending map, so rows that failed or were never reached remain
     * for the next save.
     */
    protected void removeInMap(Map map,ArrayList items) {
        for (int i = items.size()-1;i>=0;i--){
            map.remove(items.get(i));
        }
    }

    /**
      * Save pending changes.
      */
    public boolean save(DesktopWindow application) {
        Result result = null;
    // Empty exception list.
        exceptions.clear();
    // Assign values
        editedRows = getEditedRows();
        // maxNum starts as the number of edited rows and grows by the added and deleted rows
        // below; it is the denominator of the progress percentage.
        soFar = 0;
        maxNum = editedRows.size();
        batchSize = getBatchSize();
        app = application;
        if (app!=null)
          appContext=app.getApplicationContext();

        // Add monitoring is off for the whole save, during which create and set results are
        // re-added with add; it is restored after the business rules run.
        setMonitorAdd(false);
        inProgress = true;
        if (hasAddedRows()||hasDeletedRows()) {
          Iterator iter = getDeleteIterator(getDeletedRows());
          Map addedRows = getAddedRows();
          Map deletedRows = getDeletedRows();
          maxNum+=addedRows.size()+deletedRows.size();
          // A deleted row is not also created or updated, so it is taken out of the added and
          // edited maps and out of the total. Example: 2 edited rows, 1 added row and 1 deleted
          // row that was also edited give maxNum 4, then 3.
          while (iter.hasNext()) {
            Map row = (Map)iter.next();
            if (addedRows.containsKey(row)) {
              addedRows.remove(row);
              maxNum--;
            }
            if (editedRows.containsKey(row)) {
              editedRows.remove(row);
              maxNum--;
            }
          }
          // All deleted rows go in one batch, because the batch size passed is the number of
          // deleted rows.
          result = processIterator(app,getDeleteIterator(getDeletedRows()),DELETE,getDeletedRows().size(),soFar,maxNum);
          soFar = result.soFar;
          removeInMap(deletedRows,result.processed);
          // Creates run after the deletes and continue from the progress count the deletes
          // reached.
          result = create(getAddedRows());
          soFar = result.soFar;
        }
    // Process the edited rows
        result = processIterator(app, getSetIterator(editedRows), SET,
                batchSize, soFar, maxNum);

        removeInMap(editedRows,result.processed);
        removeEmptyEditedRows();
    // Update GUI progress bar.
        if (maxNum > 0 && app != null)
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              app.setStatusProgress(100);
              app.setStatusText(READY);
            }
          });
    // Evaluate rules
        evaluateBusinessRules("save");
        setMonitorAdd(true);
    // Show the exceptions
        if (exceptions.size() > 0) {
          if (application!=null) {
            try {
                // SwingUtilities.invokeAndWait throws an Error when called from the event dispatch
                // thread, so a save with a window that records errors must run on another thread.
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        application.getApplicationContext().showExceptionDialog(null,(Throwable[])exceptions.
                                toArray(new Throwable[0]));
                    }
                });
            } catch (Exception e) {
                Logger.getLogger().error("Commit failed", e);
            }
          } else {
            // Without a window each error is logged, using the exception's own message for
            // AxxRuntimeException.
            for (int i=0;i<exceptions.size();i++) {
                String msg = "Commit failed";
                Throwable t = (Throwable)exceptions.get(i);
                if (t instanceof AxxRuntimeException)
                    msg = ((AxxRuntimeException) t).getMessage();
                Logger.getLogger().error(msg, t);
            }
          }
      }
      // Success means no error was recorded in any phase, including failures to close result
      // iterators.
      boolean success = exceptions.size()==0;
        inProgress = false;
        return success;
    }

    /**
      * Iterate through the set items and process the "batch" items.
      */
    private Result processIterator(DesktopWindow app, Iterator iter, int mode,
            int batchSize, int soFar, int num) {
        Result result = new Result();
        ArrayList batch = new ArrayList();
        result.soFar = soFar;
        int i = 1;
        // inProgress is checked before each row, so after stop() a partly filled batch is never
        // sent and its rows stay pending.
        while (iter.hasNext()&&inProgress) {
            batch.add(iter.next());
            // A batch is sent when it holds batchSize rows or the iterator is empty. Example: 7
            // rows with batch size 3 are sent as 3, 3 and 1.
            if (i % batchSize == 0 || !iter.hasNext()) {
                int j = 0;
                AxxIterator rIter = null;
                try {
                    if (mode == DELETE) {
                        rIter = fireDeleteRows(batch);
                        while (rIter != null && rIter.hasNext()) {
                            // Results are read in chunks and matched to batch rows by position
                            // through j, so listeners must return them in the order of the rows
                            // they received.
                            Object[] data = rIter.next_n(batchSize);
                            Map row;
                            for (int k = 0; k < data.length; k++) {
                                row = (Map)batch.get(j++);
                                result.processed.add(row);
                                // With deleteRows false the row is kept and only repainted, until
                                // the table is refreshed.
                                if (deleteRows)
                                    removeRow(row);
                                else {
                                    // Update the local row to reflect changes on host..
                                    int index = indexOf(row);
                                    fireTableRowsUpdated(index, index);
                                }
                            }
                        }
                    } else if (mode == CREATE) {
                        rIter = fireCreateRows(batch);
                        AttributeList list;
                        while (rIter != null && rIter.hasNext()) {
                            Object[] data = rIter.next_n(batchSize);
                            Map oldRow, newRow;
                            MOID moid;
                            int pos;
                            for (int k = 0; k < data.length; k++) {
                                list = (AttributeList)data[k];
                                oldRow = (Map)batch.get(j++);
                                newRow = ConvUtil.toMap(list);
                                result.processed.add(oldRow);
                                result.newRows.add(newRow);
                                // The new row's key is the MOID stored under Id in the returned
                                // attributes; the new row is inserted where the old one was, so
                                // the table order is kept.
                                moid = (MOID)newRow.get("Id");
                                // Replace the row.
                                pos = indexOf(oldRow);
                                removeRow(oldRow);
                                add(newRow, GUIMOID.getInstance(moid), pos);
                                // Update user row reference.
                                fireRowReplaced(oldRow,newRow);
                            }
                        }
                    } else if (mode == SET) {
                        int size = batch.size();
                        ArrayList attrs = new ArrayList(batchSize);
                        for (int k = 0; k < size; k++) {
                            // Attribute changes are gathered in batch order, one entry per row,
                            // from the edited-row map.
                            attrs.add(editedRows.get(batch.get(k)));
                        }
                        rIter = fireSetRows(batch, attrs);
                        Map oldRow,newRow;
                        MOID moid;
                        int pos;
                        AttributeList list;
                        while (rIter != null && rIter.hasNext()) {
                            Object[] data = rIter.next_n(batchSize);
                            for (int k = 0; k < data.length; k++) {
                                list = (AttributeList)data[k];
                                oldRow = (Map)batch.get(j++);
                                newRow = ConvUtil.toMap(list);
                                result.processed.add(oldRow);
                                pos = indexOf(oldRow);
                                moid = (MOID)newRow.get("Id");
                                removeRow(oldRow);
                                add(newRow, GUIMOID.getInstance(moid), pos);
                                fireRowReplaced(oldRow,newRow);
                            }
                        }
                    }
                    // Update GUI progress bar if any.
                    if (app != null) {
                        // soFar grows by the batch size only here, so it advances only when a
                        // window is present. Example: 3 rows done out of 12 gives 25 percent.
                        final int prog = (int) ((double) (result.soFar += batch.size()) /
                                num * 100);
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                app.setStatusProgress(prog);
                            }
                        });
                    }

                } catch (Throwable e) {
                    // Log validation exceptions only at debug level
                    exceptions.add(e);
                    // Any Throwable ends this batch. Rows handled before the failure stay in
                    // processed, the rest stay pending, and the next batch is still tried.
                    if (e instanceof ValidationException) {
                        if (Logger.getLogger().isDebugEnabled())
                            Logger.getLogger().debug("Exception during commit",e);
                    } else {
                        Logger.getLogger().error("Exception during commit",e);
                    }
                    result.success = false;
                } finally {
                    // Close the remote iterator
                    if (rIter != null) {
                        try {
                            // Closing runs after success or failure, and a close error also counts
                            // as a failure of the save.
                            rIter.close();
                        } catch (Throwable ce) {
                            exceptions.add(ce);
                            Logger.getLogger().error("Exception during commit",ce);
                            result.success = false;
                        }
                    }
                }
                // A new list, rather than clearing the old one, leaves the list handed to the
                // listeners unchanged.
                batch = new ArrayList();
            }
            i++;
        }
        return result;
    }

    /**
      * Get iterator for added rows.
      */
    protected Iterator getAddIterator(Map map) {
        return map.keySet().iterator();
    }

    /**
      * Get iterator for edited rows.
      */
    protected Iterator getSetIterator(Map map) {
        return map.keySet().iterator();
    }

    /**
      * Get iterator for deleted rows.
      */
    protected Iterator getDeleteIterator(Map map) {
        return map.keySet().iterator();
    }

    /**
      * Fire the rows to be created. Return attributelist iterator.
      */
    protected AxxIterator fireCreateRows(ArrayList rows) throws Exception {
        // Every listener is called, but only the last one's iterator is returned. With no
        // listeners the result is null, and processIterator marks no row processed.
        int num = listeners.size();
        AxxIterator iter = null;
        for (int i = 0; i < num; i++) {
            iter = ((AxxMultiTableRowListener)listeners.get(i)).createRows(rows);
        }
        return iter;
    }

    /**
      * Replace the old row with the new result row.
      */
    protected void fireRowReplaced(Map oldRow, Map newRow) {
        int num = listeners.size();
        for (int i = 0; i < num; i++) {
            ((AxxMultiTableRowListener)listeners.get(i)).rowReplaced(oldRow, newRow);
        }
    }

    /**
      * Fire the rows to be deleted. Return result iterator.
      */
    protected AxxIterator fireDeleteRows(ArrayList rows) throws Exception {
        // Same combination as fireCreateRows: only the last listener's result iterator is used.
        int num = listeners.size();
        AxxIterator iter = null;
        for (int i = 0; i < num; i++) {
            iter = ((AxxMultiTableRowListener)listeners.get(i)).deleteRows(rows);
        }
        return iter;
    }

    /**
      * Fire the rows to be updated. Return attributelist iterator.
      */
    protected AxxIterator fireSetRows(ArrayList rows, ArrayList attributes) throws Exception {
        // Rows and attributes are parallel lists, and again only the last listener's iterator is
        // returned.
        int num = listeners.size();
        AxxIterator iter = null;
        for (int i = 0; i < num; i++) {
            iter = ((AxxMultiTableRowListener)listeners.get(i)).setRows(rows,
                                                                        attributes);
        }
        return iter;
    }

    /**
      * Return the number of objects to send pr. request. Default is 1.
      */
    public int getBatchSize() {
        // Overriding this sets the batch size for creates and edits; deletes always go in a single
        // batch.
        return 1;
    }

    /**
      * Stop processing requests.
      */
    public void stop() {
        // May be called from another thread; inProgress is volatile, so processIterator sees the
        // change before taking its next row.
        inProgress = false;
    }

    /**
      * Set whether delete will remove the row or just update the row.
      * @param allowDeletion Set false to leave the row until the table is
      * refreshed.
      */
    protected void setDeleteRows(boolean allowDeletion) {
        deleteRows = allowDeletion;
    }

    /**
     * Send the newly added rows to the server.
     */
    protected Result create(Map rows) {
        // An added row is sent only by create, so it is first removed from the edited rows and
        // from maxNum.
        Iterator iter = getAddIterator(rows);
        Map editedRows = getEditedRows();
        while (iter.hasNext()) {
            Map row = (Map)iter.next();
            if (editedRows.containsKey(row)) {
                editedRows.remove(row);
                maxNum--;
            }
        }
        Result result = processIterator(app,
                                        getAddIterator(rows), CREATE,
                                        batchSize, soFar, maxNum);
        removeInMap(rows,result.processed);
        return result;
    }

    /**
     * Wraps any Throwable that is not an Exception, such as an Error, so callers get an array of
     * Exceptions only.
     */
    public Exception[] getExceptions() {
        ArrayList list = new ArrayList();
        for (int i = 0; i < exceptions.size(); i++) {
            Throwable t = (Throwable)exceptions.get(i);
            list.add(t instanceof Exception ? t : new Exception(t));
        }
        return (Exception[])list.toArray(new Exception[0]);
    }

}
