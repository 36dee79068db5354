/*
 * Picks the number for a new filter row by reading an existing filter table from the agent and
 * returning the lowest positive number not yet used by filters of the same type. Subclasses pass
 * the table name and two column OIDs, the filter number first and the filter type second, to
 * findFirstFreeFilterNumber from their init. The private resolveValue turns each table cell into
 * an int, whether the agent returned it as a String or an Integer.
 */
package no.dravivio.im.AXXEDGE.ip;

import java.util.Iterator;
import java.util.TreeSet;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.il.snmp.strategy.RowCreateAndGoStrategy;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;

import org.apache.log4j.Category;

/**
 * <p>Title: AbstractFilterRowCreateStrategy.java</p>
 * <p>Description: Common strategies for decide the filter number.</p>
 */
public abstract class AbstractFilterRowCreateStrategy extends RowCreateAndGoStrategy {
  private static Category cat = Category.getInstance("im.AXXEDGE.ip.AbstractFilterRowCreateStrategy");

  /**
   * The "Type" attribute must be present with an AxxEnum value, because it is read before the try
   * block. Any failure inside the try, such as a read error or a cell that Integer.parseInt
   * rejects, is logged, and 1 is returned. The TreeSet keeps the matching numbers in ascending
   * order with duplicates dropped, which the gap search below relies on.
   */
  protected Integer findFirstFreeFilterNumber(SnmpAdapter adapter, AttributeList atts, String tableName, String[] colOids) {
    TreeSet sorted = new TreeSet();
    Attribute att = atts.getAttribute("Type");
    int filterType = ((AxxEnum)att.getValue()).value();
    try {
      SnmpTable indexTable = adapter.getTable(tableName, colOids, -1,null);

      //first check if index table
      //is empty
      if(indexTable.getRowCount() > 0) {
        for(int i=0; i<indexTable.getRowCount(); i++){
          // Column 0 holds the filter number and column 1 holds the filter type, matching the
          // order of colOids.
          int indexValue = resolveValue(indexTable.getValueAt(i,0));
          int filterTypeVal = resolveValue(indexTable.getValueAt(i,1));
          if(filterType == filterTypeVal) {
            sorted.add(new Integer(indexValue));
          }
        }
        // Walks the sorted numbers upward from 1 and stops at the first gap. For example, {1,2,4}
        // gives 3, {1,2,3} gives 4, {2,3} gives 1, and an empty set, where no row has this type,
        // gives 1.
        int freeIndex = 1;
        boolean found = false;
        Integer nextVal;
        for (Iterator iter = sorted.iterator(); iter.hasNext() && !found; ) {
          nextVal = (Integer)iter.next();
          if(nextVal.intValue() != freeIndex) {
            found = true;
          }
          else {
            freeIndex++;
          }
        }
        return new Integer(freeIndex);
      }
    }
    catch (Exception ex) {
      cat.error("init caught " + ex.getClass().getName() + ":" + ex.getMessage(), ex);
    }
    // Reached when the table has no rows or when reading it failed.
    return new Integer(1);

  }

  /**
   * Returns 1 for any type other than String or Integer, after logging the class name.
   */
  private int resolveValue(Object obj) {
    int retval = 1;
    if(obj instanceof String) {
      retval = Integer.parseInt((String)obj);
    }
    else if(obj instanceof Integer) {
      retval = ((Integer)obj).intValue();
    }
    else {
      cat.error("IndexValue was :" + obj.getClass().getName());
    }
    return retval;
  }

}
