/*
 * Base table panel for fabric views. It fills its table model from a query on the model's fabric
 * manager, and it fills port and NE columns of selected rows from tree nodes. load builds its
 * select list from getSelect plus "Id" and its filter from getWhere, so subclasses shape the query
 * by overriding those two. Rows arrive in batches of ten, and load stops adding them once
 * queryInProgress is cleared. setItems and setSelectedRows expect each item to be a MOIDTreeNode
 * whose parent is an NeTreeNode; they write the node's MOID into the port column and the parent's
 * MOID into the NE column.
 */
package no.dravivio.client.gui.template.fabric;

import java.awt.Cursor;
import java.util.ArrayList;
import java.util.Map;

import no.dravivio.client.appl.topologyeditor.nodes.NeTreeNode;
import no.dravivio.client.gui.AxxViewport;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.gui.table.model.AxxPersistenceTableModel;
import no.dravivio.client.gui.table.model.FabricTableModel;
import no.dravivio.client.gui.template.TablePanel;
import no.dravivio.client.gui.template.cmd.StopAction;
import no.dravivio.client.gui.tree.MOIDTreeNode;
import no.dravivio.client.util.ConvUtil;
import no.dravivio.common.AxxIterator;
import no.dravivio.im.common.fabric.IEntityDomainManager;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

/**
 * Parent class to all Fabric panels.
 *
 * - automatically installs default cells renders and editors and shows cell focus
 */
public class FabricPanel extends TablePanel implements IFabricPanel
{
  public FabricPanel()
  {
  	table.installDefaultCells();
  	table.setShowCellFocus(true);
  	updateOperations();
  }

  public void load(Object source)
  {
		DesktopWindow   app     = DesktopWindow.getDesktopWindow(getComponent());
    IEntityDomainManager fabric  = ((FabricTableModel) model).getFabric();
		// getSelect returns null in this class, so any subclass used with load must override it
		// and return a list that can take the added "Id" entry.
		ArrayList       selectList     = getSelect();
		selectList.add("Id");
    String[]        select  = ConvUtil.toStringArray(selectList);
    AttributeList   where   = getWhere();

    this.source = source;

    // Set cursor
  	((AxxViewport) table.getParent()).setText(AxxViewport.WAITTEXT);
    app.setStatusProgress(-2);
    app.setCursor(Cursor.WAIT_CURSOR);
    // The Stop action is enabled only while the query runs, and it is disabled again at the end of
    // load.
    app.getApplicationContext().getAction(StopAction.class).setEnabled(true);

    // Add monitoring stays off for the whole bulk load and is switched back on only after the loop
    // ends.
    model.setMonitorAdd(false);

		// Do query
		queryInProgress = true;
		AxxIterator iter = fabric.query((short) 4, select, where);
		// Both loops recheck queryInProgress, so clearing it mid-query stops adding rows after the
		// current item. Rows already added stay in the table.
		while (iter.hasNext() && queryInProgress)
		{
			// Get next objects
			Object[] items = iter.next_n(10);
			for (int i = 0; i < items.length && queryInProgress; i++)
			{
				// Add object to table
      	((FabricTableModel) model).add((AttributeList) items[i]);
			}
		}

    queryInProgress = false;
    model.setMonitorAdd(true);

    // Set cursor
    app.setStatusProgress(100);
    app.setCursor(null);
  	((AxxViewport) table.getParent()).setText(null);
    app.getApplicationContext().getAction(StopAction.class).setEnabled(false);
  }

  public void save()
  {
  	if (model != null)
  	{
  		((AxxPersistenceTableModel) model).save(DesktopWindow.getDesktopWindow(getComponent()));
  	}
  }

  /**
   * Callback from component that the page is going to be selected.
   * Sets this panel as the active fabric panel.
   */
  public void pageWillBecomeVisible(Object source)
  {
    super.pageWillBecomeVisible(source);
    appContext.setActive(IFabricPanel.class, this);
  }

  public ArrayList getSelect()
  {
		return null;
  }

  public AttributeList getWhere()
  {
  	return new AttributeList();
  }

	/**
	 * Walks the selected rows in the order getSelectedRows gives them and returns the first row
	 * whose value in col is null. Returns null when every selected row has a value or nothing is
	 * selected.
	 */
	protected Map getFirstFreeCellInColumn(String col)
	{
	  int[] rows = table.getSelectedRows();
	  for (int i = 0; i < rows.length; i++)
	  {
	  	Map row = model.getRow(rows[i]);
	  	if (row.get(col) == null)
	  	{
	  		return row;
	  	}
	  }

	  return null;
	}

	protected Object[] getSelectedFreeObjects()
	{
    // TODO -this is ugly.
    DesktopWindow app = DesktopWindow.getDesktopWindow(getComponent());
		// The enclosing desktop window must implement IFabricWindow, otherwise the cast throws
		// ClassCastException.
		return ((IFabricWindow) app).getSelectedFreeObjects();
	}

	public void setA() {}
	public void setZ() {}

  protected void setSelectedRows(String portColumn, String neColumn, Object[] items)
  {
  	int[] rows = table.getSelectedRows();
  	// Rows and items are paired by index up to the shorter of the two lists. With 3 selected rows
  	// and 2 items, only the first two rows are touched.
  	int   num  = Math.min(rows.length, items.length);
  	for (int i = 0; i < num; i++)
  	{
    	Map row = model.getRow(rows[i]);

    	// Only rows the model reports as added are written. Other paired rows are skipped, and
    	// their item is not used for any other row.
    	if (model.isRowAdded(rows[i]))
    	{
	    	MOID moid   = ((MOIDTreeNode) items[i]).getMOID();
	    	MOID neMOID = ((NeTreeNode) ((MOIDTreeNode) items[i]).getParent()).getMOID();
	    	row.put(portColumn, moid);
	    	row.put(neColumn, neMOID);
    	}
  	}

  	table.repaint();
  }

  protected void setItems(String portColumn, String neColumn, Object[] items)
  {
  	int[] rows = table.getSelectedRows();
  	int   num  = Math.min(rows.length, items.length);
  	// Each pass looks up the next free row. Writing a MOID into the port column makes that row
  	// non-free, so with selected rows A (port set), B and C and two items, B gets the first item
  	// and C the second.
  	for (int i = 0; i < num; i++)
  	{
    	Map row = getFirstFreeCellInColumn(portColumn);
    	if (row == null)
    	{
    		// No selected row has an empty port cell left, so the remaining items are dropped.
    		break;
    	}
    	MOID moid   = ((MOIDTreeNode) items[i]).getMOID();
    	MOID neMOID = ((NeTreeNode) ((MOIDTreeNode) items[i]).getParent()).getMOID();
    	row.put(portColumn, moid);
    	row.put(neColumn, neMOID);
  	}

  	table.repaint();
  }

  /**
   * Set model. Also set the constraint indicator from the model on the
   * table object.
   */
  public void setModel(AxxTableModel model)
  {
    table.setConstraints(model.getConstraints());
  	super.setModel(model);
  }
}
