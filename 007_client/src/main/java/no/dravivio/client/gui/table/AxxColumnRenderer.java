/*
 * Renders a table's column headers and handles mouse input on the header. The constructor wraps
 * the header's default renderer and installs one mouse listener for presses, releases and drags.
 * For each header cell, getTableCellRendererComponent looks the value up in the constraints map to
 * use the user label, makes editable simple properties bold, shows a sort arrow on the sorted
 * column, and falls back to the short label plus a tooltip when the text is wider than the column.
 * Left clicks inside a header arm a column that is sorted on release, double clicks on a border
 * fit a column to its content, and right clicks open a show/hide popup.
 */
package no.dravivio.client.gui.table;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.event.MouseInputAdapter;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.ISortable;
import no.dravivio.common.Logger;
import no.dravivio.common.resource.ResourceService;

public class AxxColumnRenderer implements TableCellRenderer {
	private static final long serialVersionUID = 7074757820497380373L;
	private static final Icon UP = ResourceService.getInstance().getImage("tiny/Sort_up.gif");
	private static final Icon DOWN = ResourceService.getInstance().getImage("tiny/Sort_down.gif");
	/**
	 * Pixels at each side of a header cell that count as the border zone, where clicks do not
	 * sort.
	 */
	private static final int RESIZE_GAP = 5;
	private boolean sorting = false;
	/**
	 * Model index of the sorted column, -1 when none.
	 */
	private int sortColumn = -1;
	private boolean ascending = true;
	private AxxTable table;
	private boolean allowHideColumn = true;
	private Map constraints;
	private Font plain;
	private Font bold;
	private TableCellRenderer columnRenderer;

	private MouseInputAdapter mouseListener = new MouseInputAdapter(){

		// Model index of the column pressed inside its header, cleared on drag or release so
		// resizing or dragging does not sort.
		private int armedColumn = -1;

		// Left x of a view column as the sum of the widths before it; with widths 100 and 80,
		// column 2 starts at 180.
		private int getStartPos(int index) {
			int width = 0;
			for (int i = index-1; i >= 0; i--) {
				width+=table.getColumnModel().getColumn(i).getWidth();
			}
			return width;
		}

		public void mousePressed(MouseEvent e) {
			JTableHeader header = table.getTableHeader();
			// Stops any cell edit before the header reacts.
			table.editingStopped(null);
			// right button shows the show/hide column popup
			if( (e.getModifiers() & InputEvent.BUTTON3_MASK) > 0 ) {
				TableColumnModel model = table.getColumnModel();
				if( allowHideColumn && model instanceof AxxTableColumnModel ) {
					AxxTableColumnModel m = (AxxTableColumnModel)model;
					JPopupMenu popup = m.getShowHidePopup(constraints);
					Component[] items = popup.getComponents();
					int checked = 0;
					Component comp = null;
					// Counts ticked items; each popup item is cast to a check box menu item.
					for (int i = 0; i < items.length; i++) {
						if( ((JCheckBoxMenuItem)items[i]).isSelected() ) {
							checked++;
							comp = items[i];
						}
					}
					// the last visible column may not be hidden
					if( checked == 1 ) {
						for (int i = 0; i < items.length; i++) {
							items[i].setEnabled(!(items[i] == comp));
						}
					}
					popup.show( (Component)(e.getSource()), e.getX(), e.getY() );
				}
			} else if( (e.getModifiers() & InputEvent.BUTTON1_MASK) > 0 ) {
				int index = header.columnAtPoint(e.getPoint());
				if (index >= 0) {
					TableColumn col = table.getColumnModel().getColumn(index);
					int width = col.getWidth();
					int x = e.getPoint().x-getStartPos(index);
					// For a 100-pixel column, x from 6 to 94 arms the column, while x up to 5 or
					// from 95 is the border zone.
					if( x > RESIZE_GAP && (x < width - RESIZE_GAP) ) {
						armedColumn = col.getModelIndex();
					} else {
						// double click on a column border fits the column to its content
						if( e.getClickCount() >= 2 && (x > RESIZE_GAP || index > 0) ) {
							// Near the left edge the border belongs to the previous column, so
							// that one is fitted instead.
							if( x <= RESIZE_GAP ) {
								col = table.getColumnModel().getColumn(--index);
							}
							int widest = getWidestContent(index,e);
							col.setPreferredWidth(widest);
							col.setWidth(widest);
						}
					}
				}
			}
		}
		public void mouseReleased(MouseEvent e) {
			if( armedColumn != -1 ) {
				// Releasing on the sorted column flips direction; a new column starts ascending.
				if( sortColumn == armedColumn ) ascending = !ascending;
				else {
					sortColumn = armedColumn;
					ascending = true;
				}
				TableModel model = table.getModel();
				// The selection is cleared for any AxxTableModel, but the sort reaches the model
				// only when sorting is enabled and it is ISortable, with the sorted column's name
				// as sort id.
				if( model instanceof AxxTableModel ) {
					table.clearSelection();
					if( sorting && model instanceof ISortable ) {
						String sortId = model.getColumnName(sortColumn); 
                        ((ISortable)model).setSortColumn(sortId, ascending);
					} 
				}
			}
			armedColumn = -1;
		}
		public void mouseDragged(MouseEvent e) {
			armedColumn = -1;
		}
	};


	public AxxColumnRenderer( AxxTable table ) {
		this.table = table;
		JTableHeader header = table.getTableHeader();
		columnRenderer = header.getDefaultRenderer();
		header.addMouseListener(mouseListener);
		header.addMouseMotionListener(mouseListener);
		// Text left of the icon puts the sort arrow after the label.
		if( columnRenderer instanceof JLabel ) {
			((JLabel)columnRenderer).setHorizontalTextPosition(JLabel.LEFT);
		}
		plain = DesktopWindow.getFont();
		bold = plain.deriveFont(Font.BOLD);
	}

	public void setConstraints(Map constraints) {
		this.constraints = constraints;
	}

	public java.awt.Component getTableCellRendererComponent( JTable table,
															 Object value,
															 boolean isSelected,
															 boolean hasFocus,
															 int row,
															 int column ) {
		PropertyConstraint pc = null;
		// Constraints are keyed by the header value, the column name.
		if( constraints != null && value != null ) {
			pc = (PropertyConstraint)constraints.get(value);
			if( pc != null ) {
				String userLabel = pc.getUserLabel();
				if( userLabel != null ) value = userLabel;
			}
		}
		Component comp = columnRenderer.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,column);
		// Bold only for properties that are editable and neither complex nor a table.
		if( pc != null && pc.isEditable() && !pc.isComplex() && !pc.isTable() ) {
			comp.setFont(bold);
		}
		TableColumn tc = null;
		// The column index can fall outside the column model; that is logged and tc stays null.
		try {
			 tc = table.getColumnModel().getColumn(column);
		} catch ( Exception e ) {
			Logger.getLogger().warn("Tried to get get column "+column+", but not present in column model (model size="+table.getColumnModel().getColumnCount()+")",e);
		}
		if( sorting && (comp instanceof JLabel) ) {
			int index = -1;
			if( tc != null ) index = tc.getModelIndex();
			if(  index == sortColumn ) {
				((JLabel)comp).setIcon(ascending?UP:DOWN);
			}
			else {
				((JLabel)comp).setIcon(null);
			}
		}

		// getGraphics is null while the table is not displayable, which skips the width check.
		Graphics2D  g = (Graphics2D)table.getGraphics();
		if( g != null && value != null ) {
			// Without a column, 75 pixels is used as the width.
			int width = 75;
			if( tc != null ) width = tc.getWidth();
			// header text too wide: use the short label and show the full text as tooltip
			if( comp.getPreferredSize().width > width ) {
				if( pc != null ) {
					String label = pc.getShortUserLabel();
					if( label != null ) {
						columnRenderer.getTableCellRendererComponent( table, label, isSelected, hasFocus, row, column );
						if( pc != null && pc.isEditable() && !pc.isComplex() && !pc.isTable() ) {
							comp.setFont(bold);
						}
					}
				}
				String tooltip = null;
				if( tc != null ) this.table.setHeaderToolTip(tc,value.toString());
			} else if( tc != null ) {
				this.table.setHeaderToolTip(tc,null);
			}
		}
		if( g != null ) g.dispose();
		return comp;
	}

	/**
	 * Only stores the state; the arrow changes when the header is next rendered.
	 */
	public void setSortColumn(int column, boolean ascending) {
		this.sortColumn = column;
		this.ascending = ascending;
	}

	public void setAllowHideColumn(boolean enabled) {
		this.allowHideColumn = enabled;
	}

	public void setAllowSorting(boolean enabled) {
		this.sorting = enabled;
	}

	/**
	 * Returns the widest preferred width of the column's rendered cells, plus the header when
	 * Shift is held; a header of 60 and cells of 40 and 90 give 90, and an empty table without
	 * Shift gives 0.
	 */
	private int getWidestContent(int index, MouseEvent e) {
		TableModel model = table.getModel();
		int widest = 0;
		int rows = model.getRowCount();
		if( e.isShiftDown() ) {
			String name = table.getColumnName(index);
			Component comp = getTableCellRendererComponent(table,name,false,false,0,index);
			widest = comp.getPreferredSize().width;
		}
		for (int i = 0; i < rows; i++) {
			// The model index fetches the value while the view index picks the renderer.
			int cIndex = table.getColumnModel().getColumn(index).getModelIndex();
			TableCellRenderer cr = table.getCellRenderer(i,index);
			if( cr != null ) {
				Object value = model.getValueAt(i,cIndex);
				Component comp = cr.getTableCellRendererComponent(table,value,false,false,i,index);
				int w = comp.getPreferredSize().width; 
				if( w > widest ) widest = w;
			}
		}
		return widest;
	}
}
