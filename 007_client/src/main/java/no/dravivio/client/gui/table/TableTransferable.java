/*
 * Packages the selected cells of an AxxTable for the clipboard and pastes them back.
 * TableTransferable offers two flavors, plain text and the TableData object itself, and takes a
 * snapshot of the selection into TableData when it is built. TableData either copies the visible
 * selected cells or, in model mode, whole row maps with every key of the model rows, selected
 * columns first. On paste, columnMatch compares the stored data with the target table's selection
 * and constraints to choose a paste by value, a paste by column id, or an error dialog. Both paste
 * paths repeat the copied block across a larger selection.
 */
package no.dravivio.client.gui.table;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxValue;

/**
 * A transferable which can hold table data.
 */

public class TableTransferable implements Transferable {
    /**
     * Flavor whose transfer data is the TableData instance itself, so a paste inside the
     * application gets the typed cell objects and column names rather than text.
     */
    public static DataFlavor tableFlavor = new DataFlavor(TableData.class,"Table");
    /**
     * Listed in order of preference, as Transferable expects: plain text first, then the table
     * flavor.
     */
    protected static DataFlavor[] flavors = { DataFlavor.stringFlavor, tableFlavor };
    protected TableData data;

    public TableTransferable(AxxTable table) {
      // Model mode is used only for a row selection, not a cell selection, and only when
      // getDirection() returns 0; every other case copies just the selected cells.
      data = new TableData(table,!table.isCellSelection()&&table.getDirection()==0);
    }

    public TableTransferable(AxxTable table,boolean useModel) {
      data = new TableData(table,useModel);
    }

    public DataFlavor[] getTransferDataFlavors() {
      return flavors;
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
      return Arrays.asList(flavors).contains(flavor);
    }

    /**
     * String requests get the delimited text built by TableData.toString; table requests get the
     * held TableData itself, not a copy.
     */
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
      if (flavor.equals(DataFlavor.stringFlavor))
        return data.toString();
      else if (flavor.equals(tableFlavor))
        return data;
      else
        throw new UnsupportedFlavorException(flavor);
    }

    public static class TableData {
      /**
       * Results of columnMatch: NONE means no paste is possible, VALUES pastes by position, and
       * IDS and PARTIAL_IDS paste by column name when all or only some copied column names have a
       * constraint in the target table.
       */
      private static final int NONE = 0;
      private static final int VALUES = 1;
      private static final int IDS = 2;
      private static final int PARTIAL_IDS = 3;
      protected String[] columns; // my column names
      protected Object[] [] data; // all my data
      /**
       * Cache for toString; it is built on the first call and never rebuilt.
       */
      protected String text = null; // the data as a string
      /**
       * Separator between cells in the text form; the constructor replaces it with the table's
       * delimiter.
       */
      protected char delim = '\t';
      /**
       * True when whole row maps were copied, so pasteIDs targets columns by their position in the
       * copied data and may write ids the table does not show.
       */
      protected boolean useModel;

      public TableData(AxxTable table) {
        this(table,false);
      }

      public TableData(AxxTable table,boolean useModel) {
        this.useModel = useModel;
        TableModel model = table.getModel();
        int[] rows = table.getSelectedRows();
        int[] cols = table.getSelectedColumns();
        TableColumnModel colModel = table.getColumnModel();
        delim = table.getDelimiter();
        if (useModel) {
          // Model mode needs an AxxTableModel with at least one row: row 0 supplies the full key
          // set, and its size fixes the number of stored columns.
          AxxTableModel m = (AxxTableModel)model;
          Map row = m.getRow(0);
          columns = new String[row.size()];
          data = new Object[rows.length] [columns.length];
          int j = 0;
          // Column order is the names of the selected view columns first, in selection order, then
          // the other keys of row 0 in map iteration order, without duplicates. Example: selected
          // columns B, A and row keys A, B, C, D give B, A, C, D.
          ArrayList list = new ArrayList();
          for (int i = 0; i < cols.length; i++) {
            list.add(model.getColumnName(colModel.getColumn(cols[i]).getModelIndex()));
          }
          Iterator iter = row.keySet().iterator();
          while (iter.hasNext()) {
            Object id = iter.next();
            if (!list.contains(id))
              list.add(id);
          }
          // Only the first columns.length names are kept; the list is longer than that only when a
          // selected column name is not a key of row 0.
          for (int i = 0; i < columns.length; i++) {
            columns[i] = (String)list.get(i);
          }
          for (int i = 0; i < rows.length; i++) {
            // Each key of a selected row is stored under the column with the same name via
            // getIndex, so values line up by name even if a row's map orders its keys differently.
            row = m.getRow(rows[i]);
            Iterator iter1 = row.keySet().iterator();
            while (iter1.hasNext()) {
              String id = (String)iter1.next();
              j = getIndex(id);
              Object val = row.get(id);
              data[i] [j] = val;
            }
          }
        } else {
          // View mode has one column per selected view column, named from the model column behind
          // it.
          columns = new String[cols.length];
          data = new Object[rows.length] [columns.length];
          for (int i = 0; i < columns.length; i++)
            columns[i] = model.getColumnName(colModel.getColumn(cols[i]).getModelIndex());

          for (int i = 0; i < rows.length; i++)
          for (int j = 0; j < cols.length; j++) {
            // getValueAt takes view row and column indexes, so the copied values follow the column
            // order the user sees.
            data[i] [j] = table.getValueAt(rows[i], cols[j]);
          }
        }
      }

      /**
       * Linear search of columns by name; it returns 0 when no name matches.
       */
      private int getIndex(String id) {
        for (int i = 0; i < columns.length; i++) {
          if (columns[i].equals(id))
            return i;
        }
        return 0;
      }

      /**
       * Builds the text once, with cells joined by delim and each row ended by a newline; null
       * cells become empty. Example: rows {1, null, 3} and {4, 5, 6} give 1, two delimiters, 3,
       * newline, then 4, delimiter, 5, delimiter, 6, newline.
       */
      public String toString() {
        if (text == null) {
          StringBuffer buf = new StringBuffer(1000);
          Object value;
          buf.setLength(0);
          for (int i = 0; i < data.length; i++) {
            // data[0].length equals columns.length in both constructor branches, so no separator
            // follows the last cell of a row.
            for (int j = 0; j < data[0].length; j++) {
              value = data[i] [j];
              if (value != null)
                buf.append(value.toString());

              if (j != columns.length - 1)
                buf.append(delim);
            }
            buf.append('\n');
          }
          text = buf.toString();
        }
        return text;
      }

      /**
       * Returns an array of the combined columns.
       */
      public String[] getColumns() {
        return columns;
      }

      /**
       * Returns the 2D data represented by this TableData.
       */
      public Object[] [] getData() {
        return data;
      }

      /**
       * Copy the data into the table
       */
      public void paste(AxxTable table) {
        // The match is judged against the target table's current selection, not the one recorded
        // at copy time.
        int type = columnMatch(table);
        if (type == VALUES)
          pasteValues(table);
        else if (type == IDS||type == PARTIAL_IDS)
          pasteIDs(table);
        else {
          DesktopWindow.getDesktopWindow(table).showErrorDialog("Could not paste data into table.\n\nEither the table data is not of the same type,\nor the same column IDs were not found.");
        }
      }

      /**
       * Determine how this data matches the selection in the table.
       */
      private int columnMatch(AxxTable table) {
        // When the target table has no constraints the result is NONE, and paste shows the error
        // dialog.
        Map constraints = table.getConstraints();
        int[] rows = table.getSelectedRows();
        int[] cols = table.getSelectedColumns();
        TableModel model = table.getModel();
        TableColumnModel colModel = table.getColumnModel();
        int type = NONE;
        if (constraints != null) {
          // VALUES needs a non-null value in the last selected column of the first selected row.
          // It also needs each non-null target value to have the same class as the clipboard value
          // at the same position (the copied columns repeated across a wider selection), with no
          // conflicting constraint ids. Null targets are skipped rather than rejected. At least one
          // selected row and one copied row are needed.
          for (int i = 0; i < cols.length&&type == NONE; i++) {
            Object value = model.getValueAt(rows[0], colModel.getColumn(cols[i]).getModelIndex());
            Object value2 = data[0] [i % data[0].length];
            if (value != null) {
              if (value instanceof AxxValue && value2 instanceof AxxValue) {
                String cid1 = ((AxxValue)value).getConstraintId();
                String cid2 = ((AxxValue)value2).getConstraintId();
                if (cid1 != null && cid2 != null && !cid1.equals(cid2))
                  break;
              }
              if (value2 == null || !value.getClass().equals(value2.getClass()))
                break;
              else if (i == cols.length - 1) {
                type = VALUES;
              }
            }
          }
          // IDS is chosen only when every copied column name has a constraint: the loop condition
          // stops at the first name without one, and type is set only on reaching the last index.
          for (int i = 0; i < columns.length&&type == NONE&&constraints.get(columns[i]) != null; i++) {
            if (i == columns.length - 1)
              type = IDS;
          }

          // Otherwise the result is PARTIAL_IDS if at least one name has a constraint. Example:
          // names A, B, C with constraints for A and C make the IDS loop stop at B, and this loop
          // sets PARTIAL_IDS at A.
          for (int i = 0; i < columns.length&&type == NONE; i++) {
            if (constraints.get(columns[i]) != null)
              type = PARTIAL_IDS;
          }
          return type;
        } else {
          return type;
        }
      }

      /**
       * Paste data based on values only.
       */
      private void pasteValues(AxxTable table) {
        int[] rows = table.getSelectedRows();
        int[] cols = table.getSelectedColumns();
        TableModel model = table.getModel();
        TableColumnModel colModel = table.getColumnModel();
        CustomEditor customEditor = table.getCustomEditor();
        for (int i = 0; i < rows.length; i++)
        for (int j = 0; j < cols.length; j++) {
          // The clipboard block is tiled over the selection by modulo. Example: copied data of 1
          // by 2 pasted on a 3 by 4 selection gives every row data[0][0], data[0][1], data[0][0],
          // data[0][1].
          Object value = data[i % data.length] [j % data[0].length];
          TableCellEditor ed = customEditor.getEditor(table, value, rows[i], cols[j]);
          // Writes only non-null values, and only into cells for which the custom editor supplies
          // an editor; other cells keep their value.
          if (value != null && ed != null)
            model.setValueAt(value, rows[i], colModel.getColumn(cols[j]).getModelIndex());
        }
      }

      /**
       * Paste data based on column Ids
       */
      private void pasteIDs(AxxTable table) {
        int[] rows = table.getSelectedRows();
        // In model mode the target columns are positions 0..columns.length-1 of the copied data,
        // not the current selection. Otherwise the copied columns repeat across a wider selection.
        int[] cols = useModel?new int[columns.length]:table.getSelectedColumns();
        AxxTableModel model = (AxxTableModel)table.getModel();
        CustomEditor customEditor = table.getCustomEditor();
        TableColumnModel colModel = table.getColumnModel();
        boolean ok = true;
        if (useModel)
          for (int i = 0; i < cols.length; i++)
            cols[i] = i;

        if (table.isCellSelection()) {
          // A cell selection asks the user first; any answer but yes leaves the table unchanged.
          ok = DesktopWindow.getDesktopWindow(table).showWarningDialog("Selection was not of same type as the clipboard contents.\nPaste data based on column IDs instead?", JOptionPane.YES_NO_OPTION)==JOptionPane.OK_OPTION;
        }
        if (ok)
        for (int i = 0; i < rows.length; i++)
        for (int j = 0; j < cols.length; j++) {
          // Name and value are taken at the same position modulo the copied size, so in view mode
          // the copied columns repeat across a wider selection.
          String id = columns[j % columns.length];
          Object value = data[i % data.length] [j % data[0].length];
          // Enum values with constraint id NAEnum are not pasted, so the target cell keeps its
          // value.
          if (value instanceof AxxEnum) {
            String cid;
            if ((cid = ((AxxEnum)value).getConstraintId())!=null) {
              if (cid.equals("NAEnum"))
                continue;
            }
          }
          boolean inModel = false;
          try {
            // getColumnIndex throws when no column has this identifier; the empty catch leaves
            // inModel false in that case.
            inModel = colModel.getColumnIndex(id)!=-1;
          } catch (Throwable t) {
          }

          // In model mode, ids with no table column are written straight into the row map,
          // bypassing editors and setValueAt. Ids that have a column go through the same editor
          // check as pasteValues and are set by id.
          if (useModel&&!inModel) {
            Map row = model.getRow(rows[i]);
            row.put(id,value);
          } else {
            TableCellEditor ed = customEditor.getEditor(table, value, rows[i], cols[j]);
            if (value != null && ed != null)
              model.setValueAt(value, id, rows[i]);
          }
        }
      }
    }
}
