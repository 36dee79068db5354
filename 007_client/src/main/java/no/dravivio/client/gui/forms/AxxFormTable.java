/*
 * Swing panel that shows an AxxTable in a scroll pane, with a vertical toolbar of row buttons
 * beside it. By default the toolbar holds add, delete and a row/cell selection toggle. The setters
 * can swap in copy/paste, refresh or edit buttons. Each button, each keyboard shortcut and each
 * popup item goes through a protected method that acts on the table and then passes a command name
 * to the registered callbacks. When maxRows is set, a listener on the table model re-enables or
 * disables the add button as rows are inserted or deleted.
 */
package no.dravivio.client.gui.forms;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import no.dravivio.client.gui.AxxPopupMenu;
import no.dravivio.client.gui.AxxScrollPane;
import no.dravivio.client.gui.AxxToggleButton;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.border.AxxFormBorder;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.gui.table.cmd.ClearSelection;
import no.dravivio.client.gui.table.cmd.InvertSelection;
import no.dravivio.client.gui.table.cmd.SelectAll;
import no.dravivio.client.gui.template.cmd.CopyAction;
import no.dravivio.client.gui.template.cmd.PasteAction;
import no.dravivio.client.gui.toolbar.AxxBasicToolbar;
import no.dravivio.client.gui.toolbar.ToolbarButton;
import no.dravivio.client.gui.wfwizard.WorkflowTableModel;
import no.dravivio.common.ICallback;
import no.dravivio.common.resource.ResourceService;

public class AxxFormTable extends JPanel {
  /**
   * Marks maxRows as unlimited.
   */
  private static final int NONE = -1;

  protected ToolbarButton add = new ToolbarButton(null, ResourceService.getInstance().getImage("AddRow.gif"));
  protected ToolbarButton delete = new ToolbarButton(null, ResourceService.getInstance().getImage("Delete.gif"));
  /**
   * The three buttons that are on the toolbar after construction.
   */
  protected AxxToggleButton cell = new AxxToggleButton(null, ResourceService.getInstance().getImage("TableCellSelect.gif"));

  /**
   * Created up front but placed on the toolbar only by setCopyPasteEnabled, setRefreshEnabled or
   * setEditEnabled.
   */
  protected ToolbarButton refresh = new ToolbarButton(null, ResourceService.getInstance().getImage("Refresh.gif"));
  protected ToolbarButton copy = new ToolbarButton(null, ResourceService.getInstance().getImage("Copy.gif"));
  protected ToolbarButton paste = new ToolbarButton(null, ResourceService.getInstance().getImage("Paste.gif"));
  protected AxxToggleButton edit = new AxxToggleButton(null, ResourceService.getInstance().getImage("Edit.gif"));

  protected AxxTable table = new AxxTable();
  protected int maxRows = NONE;
  /**
   * Remembers the caller's enable choice so that updateGUI's row-limit check never turns on an add
   * button that setAddEnabled switched off.
   */
  private boolean addEnabled = true;

  protected AxxBasicToolbar panel;
  protected AxxScrollPane scrollPane;

  public AxxFormTable() {
    this(NONE, null);
  }

  public AxxFormTable(int maxRows) {
    this(maxRows, null);
  }

  public AxxFormTable(int maxRows, Insets inset) {
    super(new GridBagLayout());
    this.maxRows = maxRows;
    setOpaque(false);
    scrollPane = new AxxScrollPane(table);
    scrollPane.setBorder(new AxxFormBorder());
    // A tiny preferred size stops the table's content from driving the layout; the 1.0 weights
    // then let the scroll pane fill the spare space.
    scrollPane.setPreferredSize(new Dimension(10, 10));
    if (inset == null) {
      inset = new Insets(0,0,0,0);
    }
    add(scrollPane,
        new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, inset, 0, 0));

    panel = new AxxBasicToolbar(1);
    panel.setOpaque(false);
    Insets inset2 = new Insets(0,5,0,0);
    // The toolbar always keeps a 5-pixel gap on its left and copies only the top inset, so its
    // first button lines up with the top of the scroll pane.
    if (inset.top != 0) {
      inset2.top = inset.top; // match top of scrollpane
    }
    add(panel,
        new GridBagConstraints(1, 0, 1, 1, 0.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, inset2, 0, 0));

    add.setOpaque(false);
    delete.setOpaque(false);
    cell.setOpaque(false);
    add.setShowGrayIcon(false);
    delete.setShowGrayIcon(false);
    cell.setShowGrayIcon(false);
    // Gives the toggle the same border as the plain toolbar buttons so they look alike.
    cell.setBorder(add.getBorder());
    panel.add(add);
    panel.add(delete);
    panel.add(cell);
    add.setToolTipText("Add Row");
    delete.setToolTipText("Delete Row");
    cell.setToolTipText("Toggle between row and cell selection");

    add.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        add();
      }
    });
    delete.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        delete();
      }
    });
    cell.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        cellSelection();
      }
    });
    refresh.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        refresh();
      }
    });
    copy.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        copy();
      }
    });
    paste.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        paste();
      }
    });
    edit.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        edit();
      }
    });
    table.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        // Ctrl+N and Delete call the same methods as the buttons, so they are also blocked while
        // those buttons are hidden or disabled.
        if (e.getKeyCode() == KeyEvent.VK_N
                && e.isControlDown()) {
          add();
        } else if (e.getKeyCode() == KeyEvent.VK_DELETE) {
          delete();
        }
      }
    });

    AxxPopupMenu popup = new AxxPopupMenu(true);
    // Copy and paste in the popup go through this panel's copy and paste methods, so the callbacks
    // fire as they do for the toolbar buttons.
    popup.add(new MyCopyAction());
    popup.add(new MyPasteAction());
    popup.addSeparator();
    popup.add(new SelectAll(table));
    popup.add(new ClearSelection(table));
    popup.add(new InvertSelection(table));
    table.setPopupMenu(popup);
  }

  public void setCopyPasteEnabled(boolean isCopyPasteTable) {
    // Passing false does nothing; true removes only the add button and appends copy and paste
    // after delete and the cell toggle.
    if (!isCopyPasteTable) {
      return;
    }
    panel.remove(add);
    copy.setOpaque(false);
    paste.setOpaque(false);
    copy.setShowGrayIcon(false);
    paste.setShowGrayIcon(false);
    panel.add(copy);
    panel.add(paste);
    copy.setToolTipText("Copy");
    paste.setToolTipText("Paste");
  }

  public void setRefreshEnabled() {
    // Replaces all three default buttons with a single refresh button.
    panel.remove(add);
    panel.remove(delete);
    panel.remove(cell);
    refresh.setOpaque(false);
    refresh.setShowGrayIcon(false);
    panel.add(refresh);
    refresh.setToolTipText("Refresh");
  }

  public void setEditEnabled() {
    // Replaces all three default buttons with a single edit toggle.
    panel.remove(add);
    panel.remove(delete);
    panel.remove(cell);
    edit.setOpaque(false);
    edit.setShowGrayIcon(false);
    panel.add(edit);
    edit.setToolTipText("Edit");
}

  public void setAddVisible(boolean visible) {
    add.setVisible(visible);
    // Hides the whole toolbar once none of add, delete or cell is visible, for example after
    // setAddVisible(false) when the other two are already hidden.
    setPanelVisible(add.isVisible()
            || delete.isVisible()
            || cell.isVisible());
  }

  public void setDeleteVisible(boolean visible) {
    delete.setVisible(visible);
    setPanelVisible(add.isVisible()
            || delete.isVisible()
            || cell.isVisible());
  }

  public void setCellSelectionVisible(boolean visible) {
    cell.setVisible(visible);
    setPanelVisible(add.isVisible()
            || delete.isVisible()
            || cell.isVisible());
  }

  public void setAddEnabled(boolean enable) {
    addEnabled = enable;
    add.setEnabled(enable);
  }

  public void setDeleteEnabled(boolean enable) {
    delete.setEnabled(enable);
  }

  public void setCellSelectionEnabled(boolean enable) {
    cell.setEnabled(enable);
  }

  protected boolean isAddSupported() {
    // A button that is hidden or disabled blocks both its click and its keyboard shortcut.
    return add.isVisible() && add.isEnabled();
  }

  protected void add() {
    if (isAddSupported()) {
      AxxTableModel model = (AxxTableModel) table.getModel();
      // The new row is selected and scrolled into view before the "add" callback runs.
      Map row = model.addTemporaryRow();
      int index = model.indexOf(row);
      table.setRowSelectionInterval(index, index);
      table.setVisibleRow(index);
      fireCallback("add");
    }
  }

  protected boolean isDeleteSupported() {
    return delete.isVisible() && delete.isEnabled();
  }

  protected void delete() {
    if (isDeleteSupported()) {
      // Rows are marked as deleted rather than removed, so the add limit is checked again at once.
      table.markSelectedRowsAsDeleted();
      updateGUI();
      fireCallback("delete");
    }
  }

  protected void cellSelection() {
    getTable().setCellSelection(cell.isSelected());
    fireCallback("cellSelection");
  }

  protected void refresh() {
    // Only a WorkflowTableModel is re-fetched; the "refresh" callback fires for any model.
    if(getTable().getModel() instanceof WorkflowTableModel) {
      ((WorkflowTableModel)getTable().getModel()).fetch();
    }
    fireCallback("refresh");
  }

  protected void copy() {
    getTable().copy();
    fireCallback("copy");
  }

  protected void edit() {
    // The toggle's selected state sets whether the table can be edited.
    getTable().setEditable(edit.isSelected());
    fireCallback("edit");
  }

  protected void paste() {
    getTable().paste();
    fireCallback("paste");
  }

  public AxxTable getTable() {
    return table;
  }

  public AxxScrollPane getScrollPane() {
    return scrollPane;
  }

  public void setModel(AxxTableModel model) {
    TableModel oldModel = table.getModel();
    // Detaches the listener from the previous model so that it stops reacting to changes there.
    if (oldModel != null) {
      oldModel.removeTableModelListener(modelListener);
    }
    model.addTableModelListener(modelListener);
    table.setModel(model);
  }

  private TableModelListener modelListener = new TableModelListener() {
    public void tableChanged(TableModelEvent e) {
      int type = e.getType();
      // Without a row limit, inserts and deletes need no button update.
      if (maxRows != NONE
          && (type == TableModelEvent.INSERT || type == TableModelEvent.DELETE)) {
        updateGUI();
      }
    }
  };

  /**
   * Counts live rows as all rows minus those marked deleted. For example, with maxRows 3 and four
   * rows, one of them deleted, there are 3 live rows, 3 > 3 is false, and add is disabled. The
   * cast means the table must hold an AxxTableModel.
   */
  private void updateGUI() {
    AxxTableModel model = (AxxTableModel) table.getModel();
    int num = model.getRowCount();
    int delNum = ((HashMap) model.getDeletedRows()).size();
    boolean flag = maxRows > num - delNum;
    add.setEnabled(addEnabled && (maxRows == NONE || flag));
  }

  public void setPanelVisible(boolean visible) {
    panel.setVisible(visible);
  }

  public boolean isPanelVisible() {
    return panel.isVisible();
  }

  private ArrayList<ICallback> callbacks;

  /**
   * Calls every registered callback in the order they were added, on the calling thread; the list
   * is created lazily, so with no registrations nothing happens.
   */
  public synchronized void fireCallback(String cmd) {
    if (callbacks != null) {
      Iterator<ICallback> i = callbacks.iterator();
      while(i.hasNext()) {
        ICallback cb = i.next();
        cb.call(cmd);
      }
    }
  }

  public synchronized void addButtonCallback(ICallback cb) {
    if (callbacks == null) {
      callbacks = new ArrayList<ICallback>();
    }
    callbacks.add(cb);
  }

  public synchronized void removeButtonCallback(ICallback cb) {
    if (callbacks != null) {
      callbacks.remove(cb);
    }
  }

  /**
   * Bit 1 of access shows add and bit 2 shows delete, so 3 shows both and 2 shows only delete. The
   * add limit is re-checked only when the current model is an AxxTableModel, since updateGUI casts
   * to that type.
   */
  public void setTableAccessRights(int access, int maxRows) {
    setAddVisible((access & 1) != 0);
    setDeleteVisible((access & 2) != 0);
    this.maxRows = maxRows;
    if (table.getModel() instanceof AxxTableModel) {
      updateGUI();
    }
  }

  private class MyCopyAction
          extends CopyAction {
    public AxxResult execute(AxxParam p) {
      AxxFormTable.this.copy();
      return OK;
    }
  }

  private class MyPasteAction
          extends PasteAction {
    public AxxResult execute(AxxParam p) {
      AxxFormTable.this.paste();
      return OK;
    }
  }

}
