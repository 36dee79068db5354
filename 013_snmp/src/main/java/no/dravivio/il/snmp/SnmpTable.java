/*
 * Column-oriented table that maps each column name to a list of cells, with a separate ordered
 * list of names for access by index. Every column list is padded with an empty-string filler up to
 * rowCount, so adding a column or writing past the last row keeps all columns the same length.
 * Writing to an unknown column name creates the column, and another table can be attached as an
 * index table.
 */
package no.dravivio.il.snmp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SnmpTable
{
  /**
   * A LinkedHashMap keeps the columns in insertion order. Its keys must stay in step with the
   * columns list, which setColumnName maintains.
   */
  private Map<String,List<Object>> data;
  private List<String> columns;
  private int rowCount                      = 0;
  /**
   * Filler for padded cells, so unwritten cells read as "" rather than null.
   */
  private String empty                      = "";
  private SnmpTable indexTable              = null;

  public SnmpTable()
  {
    this.data                               = new LinkedHashMap<String,List<Object>>();
    this.columns                            = new ArrayList<String>();
  }

  public SnmpTable(String[] cols)
  {
    this.data                               = new LinkedHashMap<String,List<Object>>();
    this.columns                            = new ArrayList<String>();
    if (cols != null)
    {
      for (int i                            = 0; i<cols.length; ++i)
	    {
        addColumn(cols[i]);
      }
    }
  }

  public SnmpTable(List<String> cols)
  {
    this.data                               = new LinkedHashMap<String,List<Object>>();
    this.columns                            = new ArrayList<String>();
    if (cols != null)
    {
      for (int i                            = 0; i<cols.size(); ++i)
	    {
        addColumn(cols.get(i));
      }
    }
  }

  public List<Object> addColumn(String name)
  {

    // A name that already exists is added to columns a second time, and its old value list is
    // replaced by a new padded one.
    columns.add(name);
    List<Object> values                     = new ArrayList<Object>(rowCount);
    data.put(name, values);
    // Pads the new column to the current height; with rowCount 3 it starts as ["", "", ""].
    while (values.size() < rowCount)
    {
	    values.add(empty);
    }
    return values;
  }

  public int getColumnCount()
  {
    return columns.size();
  }

  public String getColumnName(int idx)
  {
    return columns.get(idx);
  }

  public List<String> getColumnNames()
  {
    return columns;
  }

  public int getRowCount()
  {
    return rowCount;
  }

  public Object getValueAt(int row, int column)
  {
      String columnName = getColumnName(column);
      return getValueAt(row, columnName);
  }

  public Object getValueAt(int row, String column)
  {
    // An unknown column name makes values null, and the next call throws NullPointerException. A
    // row past the list's size throws IndexOutOfBoundsException.
    List<?> values                            = data.get(column);
    return values.get(row);
  }

  public void setValueAt(int row, int column, Object value)
  {
      // getColumnName throws for an index out of range, so the else branch is reached only when
      // the name stored at this index is null.
      String columnName = getColumnName(column);
      if(columnName != null)
      {
          setValueAt(row, columnName, value);
      }
      else
      {
          System.err.println("No such column index! (set value using name instead)");
      }
  }

  public void growTo(int rows)
  {
    // Pads each column up to rows. rowCount is set to rows even when that is smaller, and the
    // lists are never shortened.
    Iterator<List<Object>> iter               = data.values().iterator();
    while (iter.hasNext())
    {
      List<Object> values                   = iter.next();
      while (values.size() < rows)
        values.add(empty);
    }
    rowCount                                = rows;
  }

  public void setValueAt(int row, String column, Object value)
  {
    List<Object> values                       = data.get(column);
    if (values == null)
    {
      values                                  = addColumn(column);
    }
    // For example, with rowCount 2, writing row 4 calls growTo(5): every column is padded to five
    // cells and then cell 4 is set.
    if(rowCount <= row)
    {
      growTo(row + 1);
    }
    values.set(row, value);
  }

  public List<Object> getColumn(int column)
  {
      String columnName = getColumnName(column);
      if (columnName != null)
      {
        return getColumn(columnName);
      }
      return null;
  }

  public List<Object> getColumn(String column)
  {
    return data.get(column);
  }


  public List<Object> getRow(int row)
  {
    // Builds a new list each call, in column-index order, so changing it does not change the
    // table.
    List<Object> rowData                         = new ArrayList<Object>();
    int cols                                     = getColumnCount();
    for(int i                                    = 0; i<cols; i++)
    {
      rowData.add(getValueAt(row, i));
    }
    return rowData;
  }


  public void setIndexTable(SnmpTable st)
  {
    this.indexTable                         = st;
  }

  public SnmpTable getIndexTable()
  {
    return indexTable;
  }

  public void setColumnName(int i, String name)
  {
    if (name != null)
      {
        // Renames the column in both structures. The map entry is removed and added again, so it
        // moves to the end of the map's order, while its position in columns stays the same.
        String oldName                    = getColumnName(i);
        List<Object> list                 = data.get(oldName);
        columns.set(i, name);
        data.remove(oldName);
        data.put(name, list);
    }
  }

  public String print_table()
    {
        StringBuffer sb                   = new StringBuffer();
        // The header starts with a tab so that the names line up past the row-number column
        // printed at the start of each row.
        StringBuffer headings               = new StringBuffer("\t");
        for (int c                        = 0; c < getColumnCount(); c++) {
            headings.append(getColumnName(c));
            headings.append("\t");
        }
        sb.append(headings);
        sb.append("\n");
        for (int i                        = 0; i < getRowCount(); i++)
        {
            String row                    = new String();
            row                           = row + i + "\t";
            for (int c                    = 0; c < getColumnCount(); c++)
            {

              row                         = row + getValueAt(i, c);
              row                         = row + "\t";
            }
            sb.append(row);
            sb.append("\n");
        }

        return sb.toString();
    }
}
