/*
 * Binds a form table to a management table attribute of a live object and links its selection to
 * other form elements. On the first getFormComponent call for a node with a MOID, it loads column
 * constraints, visible columns, cell renderers, filters, add/delete access and a property
 * listener. Every call then swaps in the given model and rereads stored column settings. A
 * selection change updates the status bar and pushes the selected row map to each target's
 * handleEvent. This table's own handleEvent writes values from other elements back into the
 * selected row. The constructor wires the right-click popup, header clicks and column changes.
 */
package no.dravivio.client.gui.forms.elements;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import no.dravivio.client.appl.viewer.Viewer;
import no.dravivio.client.gui.AppThread;
import no.dravivio.client.gui.AxxPopupMenu;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.IOpenLinks;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.addressing.Address;
import no.dravivio.client.gui.addressing.IAddressable;
import no.dravivio.client.gui.addressing.MOIDPath;
import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;
import no.dravivio.client.gui.forms.AxxFormTable;
import no.dravivio.client.gui.forms.FormUtil;
import no.dravivio.client.gui.forms.IFormElement;
import no.dravivio.client.gui.forms.ITargetable;
import no.dravivio.client.gui.forms.cmd.OpenLinkAction;
import no.dravivio.client.gui.forms.cmd.OpenLinkInNewWindowAction;
import no.dravivio.client.gui.table.AxxAttRefCell;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.AxxTableColumnModel;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.gui.table.PropertyConstraint;
import no.dravivio.client.gui.table.TableManager;
import no.dravivio.client.gui.table.cmd.ClearSelection;
import no.dravivio.client.gui.table.cmd.InvertSelection;
import no.dravivio.client.gui.table.cmd.SelectAll;
import no.dravivio.client.gui.template.cmd.CopyAction;
import no.dravivio.client.gui.template.cmd.PasteAction;
import no.dravivio.client.util.Filter;
import no.dravivio.client.util.GUIAttRef;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.IContextProvider;
import no.dravivio.common.Logger;
import no.dravivio.common.OpThread;
import no.dravivio.common.lang.TranslationManager;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.TableRef;

public class Table
        extends AxxFormTable
        implements IFormElement, IContextProvider, ITargetable
{

    /**
     * Prefix for getContext ids: "selected.Name" returns the Name value of the selected row as a
     * string.
     */
    public static final String SELECTED = "selected.";
    /**
     * Stays true until the setup in getFormComponent completes, so a failed setup is tried again
     * on the next call.
     */
    private boolean initialize = true;
    private Map<String, PropertyConstraint> constraints;
    private AxxFormNode node;
    private Address address;
    /**
     * Row index last pushed to targets; handleTargets does nothing while the selection stays on
     * this row, and -1 means no row.
     */
    private int lastSelectedRow = -1;
    private AxxAttRefCell cell;
    /**
     * Column names from "triggerColumn"; only a model change in one of these columns makes the
     * selected row reselect.
     */
    private String[] targetUpdate;
    /**
     * Row remembered while "Table.saving" is true and restored when it turns false.
     */
    private int selectedRow = -1;
    /**
     * Names of the visible columns, handed to TableManager when settings are read.
     */
    private List<String> columns;
    /**
     * Key for stored table settings, "AV-" plus the row class name; while null, no settings are
     * read or stored.
     */
    private String tableId;
    /**
     * Reselects the current row when a change hits a trigger column, so the selection listener
     * fires again and targets receive the refreshed row.
     */
    private TableModelListener tableModelListener = new TableModelListener()
    {
        public void tableChanged(TableModelEvent e)
        {
            AxxTable tbl = getTable();
            int updateRow = tbl.getSelectedRow();
            int c = e.getColumn();
            AxxTableModel model = (AxxTableModel) tbl.getModel();
            // With no row selected, col is null, no trigger name matches, and nothing happens.
            String col = updateRow != -1 ? model.getColumnName(c) : null;
            if (targetUpdate != null)
            {
                boolean found = false;
                for (int i = 0; i < targetUpdate.length; i++)
                {
                    if (targetUpdate[i].equals(col))
                    {
                        found = true;
                        break;
                    }
                }
                if (!found)
                {
                    updateRow = -1;
                }
            } else
            {
                updateRow = -1;
            }
            if (updateRow != -1)
            {
                final int row = updateRow;
                // Clearing first lets the deferred reselect count as a new selection instead of
                // being skipped as unchanged.
                tbl.clearSelection();
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        getTable().setSelectedRows(new int[]{row});
                    }
                });
            }
        }
    };
    /**
     * Any column model change saves the table layout at once.
     */
    private ChangeListener tableColumnChangeListener = new ChangeListener()
    {
        public void stateChanged(ChangeEvent e)
        {
            storeTableSettings();
        }
    };
    private PropertyChangeListener changeListener = new PropertyChangeListener()
    {
        public void propertyChange(PropertyChangeEvent e)
        {
            String name = e.getPropertyName();
            // On an OpThread or AppThread, editingStopped is run on the Swing event thread with
            // invokeAndWait, which blocks until it is done; any failure there is dropped.
            if (name.equals("editingStopped"))
            {
                Thread t = Thread.currentThread();
                if (t instanceof OpThread || t instanceof AppThread)
                {
                    try
                    {
                        SwingUtilities.invokeAndWait(new Runnable()
                        {
                            public void run()
                            {
                                getTable().editingStopped(null);
                            }
                        });
                    } catch (Exception ee)
                    {
                    }
                } else
                {
                    getTable().editingStopped(null);
                }
            } else if (name.equals("selected"))
            {
                // The "selected" property is parsed as a row index with default 0 and ignored when
                // out of range; e.g. "3" on a 10-row model selects and focuses row 3 later on the
                // event thread.
                final int row = FormUtil.getInt((String) node.getProperty("selected"), 0);
                if (row > -1 && row < table.getModel().getRowCount())
                {
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            table.setSelectedRows(new int[]{row});
                            table.requestFocus();
                        }
                    });
                }
            } else if (name.equals("value"))
            {
                ((AxxTableModel) node.getValue()).removeTableModelListener(tableModelListener);
                ((AxxTableModel) node.getValue()).addTableModelListener(tableModelListener);
            } else if (name.equals("Table.saving"))
            {
                // true stores the current selection and false restores it, both on the event
                // thread; a failed restore, for example with no stored row, is ignored.
                final boolean saving = ((Boolean) e.getNewValue()).booleanValue();
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        if (saving)
                        {
                            selectedRow = table.getSelectedRow();
                        } else
                        {
                            try
                            {
                                table.setSelectedRows(new int[]{selectedRow});
                            } catch (Throwable t)
                            {
                            }
                        }
                    }
                });
            }
        }
    };

    public Table()
    {
        // The default popup is removed; the mouse listener below builds its own menu on each right
        // click.
        getTable().setPopupMenu(null);
        getTable().addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                // Button 3 is the right mouse button.
                if (e.getButton() == 3)
                {
                    DesktopWindow dw = DesktopWindow.getDesktopWindow(table);
                    if (dw instanceof Viewer)
                    {
                        // A Viewer hands over its current window, which then supplies the link
                        // actions.
                        dw = ((Viewer) dw).getCurrent();
                    }
                    AxxTable localTable = getTable();
                    Point p = e.getPoint();
                    int row = localTable.rowAtPoint(p);
                    int col = localTable.columnAtPoint(p);
                    AxxPopupMenu popup = new AxxPopupMenu(true);
                    // The column is mapped to its model index because view columns may be moved or
                    // filtered.
                    Object popupCell = localTable.getModel().getValueAt(row, localTable.getColumnModel().getColumn(col).getModelIndex());
                    // Link entries are added only for an AttRef cell with a MOID, in a window that
                    // implements IOpenLinks.
                    if (popupCell instanceof AttRef && dw instanceof IOpenLinks)
                    {
                        MOID moid = ((AttRef) popupCell).getMoid();
                        if (moid != null)
                        {
                            localTable.requestFocus();
                            // Calculate new Address
                            // Current MOIDPath
                            MOIDPath moidPath = address.getMOIDPath().getClone();
                            int c = ((AxxTableModel) table.getModel()).getColumnIndex("Id");
                            MOID rowMoid = (MOID) ((AxxTableModel) table.getModel()).getValueAt(row, c);
                            moidPath.add(GUIMOID.getInstance(rowMoid));
                            Address adr = AxxAttRefCell.getAddress(localTable, popupCell, row, col, moidPath);
                            // The address is stored in the application context under
                            // "OPENLINK_ADDRESS" before the two link actions are added to the
                            // menu.
                            dw.getApplicationContext().add("OPENLINK_ADDRESS", adr);
                            popup.add(dw.getApplicationContext().getAction(OpenLinkAction.class));
                            popup.add(dw.getApplicationContext().getAction(OpenLinkInNewWindowAction.class));
                            popup.addSeparator();
                        }
                    }
                    // Copy, paste and the three selection actions appear on every right click,
                    // whether or not a link was found.
                    popup.add(new MyCopyAction());
                    popup.add(new MyPasteAction());
                    popup.addSeparator();
                    popup.add(new SelectAll(table));
                    popup.add(new ClearSelection(table));
                    popup.add(new InvertSelection(table));
                    popup.show(localTable, p.x, p.y);
                }
            }
        });
        getTable().getTableHeader().addMouseListener(new MouseAdapter()
        {
            public void mouseReleased(MouseEvent e)
            {
                // A left-button release on the header, as after a drag, resize or sort click,
                // saves the layout.
                if (e.getButton() == 1)
                {
                    storeTableSettings();
                }
            }
        });
        getScrollPane().setOpaque(false);
        getScrollPane().getViewport().setOpaque(false);
        // The status text follows every selection event, but targets are notified only once the
        // selection stops adjusting.
        getTable().getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                showListSelectionInfo();
                if (!e.getValueIsAdjusting())
                {
                    handleTargets();
                }
            }
        });
        if (getTable().getSelectedRow() > 0 && getTable().getSelectedRow() < getTable().getRowCount())
        {
            getTable().setVisibleRow(getTable().getSelectedRow());
        }
        getTable().addTableColumnChangeListener(tableColumnChangeListener);
    }

    /**
     * Copy action that runs this table's own copy and always reports OK.
     */
    private class MyCopyAction
            extends CopyAction
    {
        public AxxResult execute(AxxParam p)
        {
            copy();
            return OK;
        }
    }

    /**
     * Paste action that runs this table's own paste and always reports OK.
     */
    private class MyPasteAction
            extends PasteAction
    {
        public AxxResult execute(AxxParam p)
        {
            paste();
            return OK;
        }
    }

    /**
     * Given to the AxxAttRefCell; only setAddress does anything, opening the object a cell link
     * points to.
     */
    @SuppressWarnings("hiding")
    private IAddressable addressable = new IAddressable()
    {

        public Address getAddress()
        {
            return null;
        }  // NOT USED

        public IAddressable getAddressable()
        {
            return null;
        }  // NOT USED

        public Address handleAddress(Address addr)
        {
            return null;
        }  // NOT USED

        public void setAddressable(IAddressable addressable)
        { /* NOT USED */ }

        public void setAddress(Address address)
        {
            Map<String, String> m = address.getParameters();
            String cons = m.get("constraints");
            String title = m.get("name");
            int col = ((AxxTableModel) table.getModel()).getColumnIndex("Id");
            String rowStr = m.get("row");
            // The "row" parameter must be a valid integer, or parseInt throws.
            int row = Integer.parseInt(rowStr);
            MOID rowMoid = (MOID) ((AxxTableModel) table.getModel()).getValueAt(row, col);
            Address tableAddress = node.getModel().getAddress();  // Need to check if object has address (formviewer)
            MOIDPath newPath = tableAddress.getMOIDPath();
            if (newPath != null)
            {
                newPath = newPath.getClone();
            } else
            {
                newPath = new MOIDPath();
            }
            newPath.add(GUIMOID.getInstance(rowMoid));
            newPath.add(GUIMOID.getInstance(address.getMOID()));
            Address newAddress = new Address("object://" + newPath + "?id=" + cons + ",title=" + title);
            DesktopWindow dw = DesktopWindow.getDesktopWindow(table);
            if (dw != null)
            {
                dw.setAddress(newAddress);
            }
        }
    };

    /**
     * Pushes the selected row map, or null when nothing is selected, to every target found for
     * this node. It does so only when the index differs from lastSelectedRow, and any failure is
     * logged.
     */
    private void handleTargets()
    {
        try
        {
            ITargetable[] targets = FormUtil.getTargets(FormUtil.getFormContainer(this), node);
            int index = getTable().getSelectedRow();
            Map row = null;
            if (index != lastSelectedRow)
            {
                if (index > -1)
                {
                    row = ((AxxTableModel) getTable().getModel()).getRow(index);
                }
                for (int i = 0; i < targets.length; i++)
                {
                    targets[i].handleEvent(node, row);
                }
                if (index == -1)
                {
                    // After targets receive null, the grandparent is invalidated and the form
                    // container is laid out again.
                    getParent().getParent().invalidate();
                    FormUtil.getFormContainer(this).doLayout();
                }
                lastSelectedRow = index;
            }
        } catch (Throwable t)
        {
            Logger.getLogger().error("Undefined reference", t);
        }
    }

    public JComponent getFormComponent(Component container, AxxFormModel model, AxxFormNode formnode, Object value)
    {
        address = model.getAddress();
        MOID tableMoid = null;
        node = formnode;
        if (initialize && formnode.getMOID() != null) // MOID in formnode indicates that this form is connected to a live object.
        {
            String id = (String) formnode.getProperty("id");
            if (id != null)
            {
                try
                {
                    MOID moid = formnode.getMOID();
                    // Find table
                    Object val = MgtUtil.getInstance().getAttribute(moid, id);
                    // The attribute must be a TableRef; any other value throws, which is logged
                    // and leaves initialize true.
                    tableMoid = ((TableRef) val).getMoid();
                    // Find table value class from table mointoring reply
                    String group = MgtUtil.getInstance().getRowClassName(tableMoid);
                    // Find table constraints
                    constraints = getTableConstraints(tableMoid);
                    // Remove not visible columns
                    columns = new ArrayList<String>();
                    // Only columns whose constraint is visible go into the list used for stored
                    // settings.
                    Iterator<String> iter = constraints.keySet().iterator();
                    while (iter.hasNext())
                    {
                        String col = iter.next();
                        PropertyConstraint pc = constraints.get(col);
                        if (pc.isVisible())
                        {
                            columns.add(col);
                        }
                    }
                    tableId = "AV-" + group;
                    AxxTable tbl = getTable();
                    // A fresh empty model is installed; a non-null value further down replaces it.
                    tbl.setModel(new AxxTableModel());
                    tbl.setConstraints(constraints);
                    tbl.installDefaultCells();
                    // One cell instance serves as both renderer and editor for AttRef and TableRef
                    // values.
                    cell = new AxxAttRefCell(addressable);
                    tbl.addRenderer(AttRef.class, cell);
                    tbl.addEditor(AttRef.class, cell);
                    tbl.addRenderer(TableRef.class, cell);
                    tbl.addEditor(TableRef.class, cell);
                    tbl.installDefaultFocusListener();
                    tbl.setAlternateForeground(true);
                    // "include" and "exclude" take comma-separated column names and are applied as
                    // filter modes 0 and 1.
                    String filter = (String) formnode.getProperty("include");
                    if (filter != null)
                    {
                        ((AxxTableColumnModel) tbl.getColumnModel()).setFilter(new Filter(0, filter.split(",")));
                    }
                    filter = (String) formnode.getProperty("exclude");
                    if (filter != null)
                    {
                        ((AxxTableColumnModel) tbl.getColumnModel()).setFilter(new Filter(1, filter.split(",")));
                    }
                    // The listener is registered only during this one-time setup.
                    formnode.addPropertyChangeListener(changeListener);
                    String tmp = (String) formnode.getProperty("triggerColumn");
                    if (tmp != null)
                    {
                        // For example, "Name,State" becomes {"Name","State"}.
                        targetUpdate = tmp.split(",");
                    }
                    PropertyConstraint pc = formnode.getPropertyConstraint();
                    if (pc != null)
                    {
                        setAddVisible(pc.getTableHasAdd());
                        setDeleteVisible(pc.getTableHasDelete());
                        if (tableMoid != null)
                        {
                            // Bit 1 of the access value enables Add and bit 2 enables Delete; e.g.
                            // 3 enables both and 2 only Delete.
                            int access = getTableAccess(tableMoid);
                            setAddEnabled((access & 1) != 0);
                            setDeleteEnabled((access & 2) != 0);
                        } else
                        {
                            setAddEnabled(false);
                            setDeleteEnabled(false);
                        }
                        setCellSelectionVisible(true);
                        setCellSelectionEnabled(true);
                    }
                    initialize = false;
                } catch (Throwable t)
                {
                    Logger.getLogger().error("Unable to load table settings for form table " + id, t);
                }
            }
        }
        // m is the model before the swap; settings are reread whenever value is not that model (a
        // null value counts too), provided tableId is set.
        TableModel m = getTable().getModel();
        if (value != null)
        {
            getTable().setModel((TableModel) value);
        }
        if (value != m && tableId != null)
        {
            TableManager.getInstance().readTableSettings(tableId, columns, getTable(), true);
        }
        return this;
    }

    /**
     * Returns 0 when the MOID is not a table, has no "Access" attribute, or any step fails;
     * otherwise the attribute parsed as an int, e.g. "3" gives 3.
     */
    public int getTableAccess(MOID moid)
    {
    	try
    	{
    		if (!MgtUtil.getInstance().isTable(moid))
    		{
    			return 0;
    		}
    		Object access = MgtUtil.getInstance().getAttribute(moid,"Access");
    		if (access == null)
    		{
    			return 0;
    		}
    		return Integer.parseInt(access.toString());
    	}
    	catch (Exception e)
    	{
    		Logger.getLogger().error("Getting table access failed for: " + moid, e);
    		return 0;
    	}
    }

    public void setEnabled(boolean enabled)
    {
        // Editing is tied to the enabled state, so a disabled table cannot be edited.
        super.setEnabled(enabled);
        getTable().setEditable(enabled);
    }

    // Could be subclassed to get other types of constraints
    protected Map<String, PropertyConstraint> getTableConstraints(MOID moid) throws Exception
    {
        return MgtUtil.getInstance().getConstraints(moid);
    }

    public Object getConstraints(AxxFormNode formnode)
    {
        Rectangle r = FormUtil.getGrid(formnode);
        // Default weights of 1 and 1 let the table grow both ways, unlike elements that only grow
        // horizontally.
        Point2D.Double w = FormUtil.getWeights(formnode, new Point2D.Double(1, 1));
        int anchor = FormUtil.getAnchor(formnode, GridBagConstraints.WEST);
        int fill = FormUtil.getFill(formnode, GridBagConstraints.BOTH);
        return new GridBagConstraints(r.x, r.y, r.width, r.height, w.x, w.y, anchor, fill, FormUtil
                .getInsets(formnode, null), 0, 0);
    }

    /**
     * For example, "selected.Name" gives the Name value of the selected row; no selection, an
     * unknown column or a null value end in null, as do ids without the prefix.
     */
    public String getContext(String id)
    {
        if (id.startsWith(SELECTED))
        {
            try
            {
                int index = getTable().getSelectedRow();
                Map row = ((AxxTableModel) getTable().getModel()).getRow(index);
                id = id.substring(SELECTED.length());
                return (row.get(id)).toString();
            } catch (Throwable t)
            {
            }
        }
        return null;
    }

    /**
     * Writes a value from another element into the selected row; the source's id is resolved
     * through this table's form model.
     */
    public void handleEvent(AxxFormNode source, Object value)
    {
        String id = (String) source.getProperty("id");
        AxxFormNode a = node.getModel().getNode(id); // correct node to access id.
        String orgId = (String) a.getProperty("original_id");
        int index = getTable().getSelectedRow();
        AxxTableModel model = (AxxTableModel) getTable().getModel();
        if (orgId != null)
        {
            Map row = model.getRow(index);
            // An original_id such as "Ref.Name" sets field "Name" of the GUIAttRef in column "Ref"
            // and marks the row edited; it must contain a dot, or substring throws.
            int dot = orgId.indexOf('.');
            // original_id specifies that the target is an attref within a cell
            // the string preceding the dot, specifies the column. orgId is
            // now the id of the simple element within the attref.
            GUIAttRef attref = (GUIAttRef) row.get(orgId.substring(0, dot));
            String col = orgId.substring(0, dot);
            orgId = orgId.substring(dot + 1);
            attref.set(orgId, source.getValue());
            // model is notified
            model.markRowAsEdited(index, col, attref);
        } else
        {
            ((AxxTableModel) getTable().getModel()).setValueAt(value, id, index);
        }
    }

    /**
     * Does nothing until setup has set tableId.
     */
    public void storeTableSettings()
    {
        if (tableId != null)
        {
            TableManager.getInstance().storeTableSettings(tableId, getTable(), true);
        }
    }

    /**
     * With no selection the status shows the row count, plus the limit when maxRows is above -1;
     * one row uses the singular text, more use the plural text.
     */
    private void showListSelectionInfo()
    {
        int num = table.getSelectedRowCount();
        String text = "";
        text = TranslationManager.getInstance().getFormattedString("$ITEM_SELECTED", new Object[]{new Integer(num)});
        if (num == 0)
        {
            text = TranslationManager.getInstance().getFormattedString("$ITEMS_IN_LIST", new Object[]{new Integer(table.getRowCount())});
            if (maxRows > -1)
            {
                text += " " + TranslationManager.getInstance().getFormattedString("$MAXIMUM_ROWS", new Object[]{new Integer(maxRows)});
            }
        }
        else if (num != 1)
        {
            text = TranslationManager.getInstance().getFormattedString("$ITEMS_SELECTED", new Object[]{new Integer(num)});
        }
        // The status text is set only when the table sits inside a desktop window.
        DesktopWindow dw = DesktopWindow.getDesktopWindow(table);
        if (dw != null)
        {
            dw.setStatusText(text);
        }
    }
}
