/*
 * Workflow page that lists every structure point below the root of the Structure held in workflow
 * data, in a table of Object and Structure columns with rows indented by level. In an editable
 * subclass, the root's value can be changed in a combo box and each row's value in the table. Each
 * change is applied to its point, the Structure is stored back, and the table is rebuilt, keeping
 * the values of rows already edited. pageWillBecomeVisible reloads when the StructureRoot MOID
 * changes, and pageWillBecomeInvisible stores the Structure back.
 */
package no.dravivio.client.appl.newsdhstructuring.pages;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;

import no.dravivio.client.gui.AxxEnumComboBoxModel;
import no.dravivio.client.gui.AxxScrollPane;
import no.dravivio.client.gui.AxxSpace;
import no.dravivio.client.gui.renderers.AxxLevelRenderer;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.gui.table.GUIMOIDRenderer;
import no.dravivio.client.gui.table.PropertyConstraint;
import no.dravivio.client.gui.wfwizard.WorkflowPage;
import no.dravivio.common.OrderedMap;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.struct.AUG16Point;
import no.dravivio.im.common.struct.AUG1Point;
import no.dravivio.im.common.struct.AUG4Point;
import no.dravivio.im.common.struct.CommonAbstractStructurePoint;
import no.dravivio.im.common.struct.PortPoint;
import no.dravivio.im.common.struct.Structure;
import no.dravivio.im.common.struct.TUG3Point;
import no.dravivio.mgt.MOID;

/**
 * Shows the current structure below the selected node. Subclasses may
 * make the structure editable.
 */
public class CurrentStructurePage extends WorkflowPage {
	/**
	 * Compared by reference, so a different but equal MOID object also counts as a change and
	 * forces a reload.
	 */
	private MOID prevMoid;
	private final static String OBJECT = "Object";
	private static final String STRUCTURE = "Structure";
	private static final int MARGIN = 10;
	private static final int VMARGIN = 10;
	/**
	 * True while pageWillBecomeVisible fills the combo box, so the combo listener ignores those
	 * events.
	 */
	private boolean updating = false;
	private GUIMOIDRenderer rootLabel;
	private AxxTable table;
	private AxxScrollPane scrollPane;
	private StructureModel model;
	private CommonAbstractStructurePoint point;
	private AxxSpace space;
	private AxxEnumComboBoxModel comboModel;
	private JComponent structure;
	private Structure struct;
    protected JLabel structLabel;

	@Override
	public Component getComponent() {
		// Components are built only once, and later calls return the same panel.
		if (panel == null) {
			super.getComponent();
			rootLabel = new GUIMOIDRenderer();
			table = new AxxTable();
			scrollPane = new AxxScrollPane(table);
			model = new StructureModel();
			space = new AxxSpace(MARGIN, 0);
			point = null;
			rootLabel.setBorder(null);
			// isEditable is read here at build time, which decides between a combo box and a plain
			// label.
			if (isEditable()) {
				structure = new JComboBox();
				((JComboBox)structure).setEditable(false);
				structure.setEnabled(isEditable());
				comboModel = new AxxEnumComboBoxModel(true);
				((JComboBox)structure).addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						if (!updating) {
							AxxEnum old = comboModel.getEnum();
							// A clone is applied, so the point and the combo model do not share
							// one AxxEnum.
							AxxEnum en = (AxxEnum)old.clone();
							point.applyValue(en);
							setRoot();
							updateGUI();
						}
					}
				});
				((JComboBox)structure).setModel(comboModel);
			} else {
				structure = new JLabel("");
			}
			table.setModel(model);

			JPanel center = new JPanel(new GridBagLayout());

			JPanel top = new JPanel(new GridBagLayout());
			JLabel label = new JLabel("Selected object");
			top.add(label, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 5, MARGIN), 0, 0));
			top.add(rootLabel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
			this.structLabel = label = new JLabel("Current structure");
			top.add(label, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, MARGIN), 0, 0));
			top.add(structure, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

			center.add(top, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(VMARGIN, 0, 5, 0), 0, 0));
			center.add(scrollPane, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			// The tiny weight leaves nearly all spare height to the scroll pane above.
			center.add(space, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0000001, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			addCenter(center);

			table.installDefaultCells();
			table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
			table.setEditable(isEditable());
			table.setRowSelectionAllowed(isEditable());
			table.setAllowHideColumn(false);
			table.setAllowSorting(false);
			table.setAlternateForeground(true);
			if (isEditable()) {
				Map constraints = new HashMap();
				constraints.put(STRUCTURE, new PropertyConstraint(
						AxxEnum.class,
						AxxEnum.class.getName(),
						true,
						false,
						false,
						false
						));
				constraints.put(OBJECT, new PropertyConstraint(
						String.class,
						String.class.getName(),
						false,
						false,
						false,
						false
						));
				table.setConstraints(constraints);
				model.setMonitorAdd(true);
			}
		}
		return panel;
	}

	@Override
	public void pageWillBecomeVisible() {
		updating = true;
		MOID moid = (MOID)get("StructureRoot");
		// struct is cleared so getRoot reloads the Structure from workflow data instead of using
		// the cached one.
		if (point == null || moid != prevMoid) {
			struct = null;
			point = getRoot();
			prevMoid = moid;
			rootLabel.setMOID(moid);
			updateGUI();
		}
		// For a port root, updateGUI hides the structure row, so it is not filled.
		if (!(point instanceof PortPoint)) {
			AxxEnum en = point.getStructureValue();
			if (isEditable()) {
				comboModel.setEnum((AxxEnum)en.clone());
			} else {
				((JLabel)structure).setText(point.getStructureValue().getLabel());
			}
		}
		updating = false;
	}

	@Override
	public void pageWillBecomeInvisible() {
		// Stops any open cell edit first, so that value is applied before the Structure is stored.
		table.editingStopped(null);
		set(STRUCTURE, struct);
	}

	/**
	 * Overridden by subclasses to allow editing of the table.
	 */
	protected boolean isEditable() {
		return false;
	}

	public String getId() {
		return "SHOW_EXISTING_STRUCTURE";
	}

	public Icon getIcon() {
		return null;
	}

	public Icon getSmallIcon() {
		return null;
	}

	public String getName() {
		return "Structure Information";
	}

	public String getDescription() {
		return "This is the current SDH structure. The decisions you make in subsequent steps will affect this structure.";
	}

	/**
	 * Caches the Structure after the first read and treats the first entry of its point list as
	 * the root.
	 */
	private CommonAbstractStructurePoint getRoot() {
		if (struct == null)
			struct = (Structure)get(STRUCTURE);
		return (CommonAbstractStructurePoint)struct.getStructurePointList().get(0);
	}

	private void setRoot() {
		set(STRUCTURE, struct);
	}

	/**
	 * Rebuilds all rows from the root. Rows edited before the rebuild are remembered by their
	 * Object value, and their Structure value is set again once the rows are re-added.
	 */
	private void updateGUI() {
		CommonAbstractStructurePoint p = getRoot();
		Map editedRows = model.getEditedRows();
		Object[] edited = new Object[editedRows.size()];
		int j = 0;
		for (Iterator iter = editedRows.keySet().iterator(); iter.hasNext();) {
			Map row = (Map)iter.next();
			edited[j] = row.get(OBJECT);
			j++;
		}

		// Rows are re-added with add monitoring off. Monitoring is turned on again before the
		// edited values are re-applied.
		model.removeAll();
		model.setMonitorAdd(false);
		// Picks the renderer levels from the kind of root. For example, a port whose first child
		// is an AUG4 gets the levels AUG4, AUG1 and TUG3, so its AUG4 rows sit at level 0.
		if (p instanceof PortPoint) {
			this.structLabel.setVisible(false);
			structure.setVisible(false);
			if (hasAUG16(p))
				table.addRenderer(OBJECT, new Renderer(new Class[] {AUG16Point.class, AUG4Point.class, AUG1Point.class, TUG3Point.class}));
			else if (hasAUG4(p))
				table.addRenderer(OBJECT, new Renderer(new Class[] {AUG4Point.class, AUG1Point.class, TUG3Point.class}));
			else
				table.addRenderer(OBJECT, new Renderer(new Class[] {AUG1Point.class, TUG3Point.class}));
		} else if (p instanceof AUG16Point) {
			table.addRenderer(OBJECT, new Renderer(new Class[] {AUG4Point.class, AUG1Point.class, TUG3Point.class}));
        } else if (p instanceof AUG4Point) {
            table.addRenderer(OBJECT, new Renderer(new Class[] {AUG1Point.class, TUG3Point.class}));
        } else if (p instanceof AUG1Point) {
            table.addRenderer(OBJECT, new Renderer(new Class[] {TUG3Point.class}));
            // An AUG1 root with no children takes the table out of the viewport, leaving an empty
            // scroll pane.
            if (p.getChildren().size() > 0) {
                scrollPane.getViewport().add(table);
            } else {
                scrollPane.getViewport().remove(table);
            }
        } else if (this.point instanceof TUG3Point) {
            scrollPane.getViewport().remove(table);
        }
		addChildren(p);
		model.setMonitorAdd(true);
		int num = model.getRowCount();
		for (int i = 0; i < num; i++) {
			Map row = model.getRow(i);
			Object obj = row.get(OBJECT);
			// Every row whose point equals an edited one gets its own Structure value set again
			// through the model, as a clone.
			for (j = 0; j < edited.length; j++) {
				if (obj.equals(edited[j])) {
					AxxEnum en = (AxxEnum)((AxxEnum)row.get(STRUCTURE)).clone();
					model.setValueAt(en, STRUCTURE, i);
				}
			}
		}
	}

	/**
	 * Only the first child is checked. A point with no children gives false.
	 */
	protected static boolean hasAUG4(CommonAbstractStructurePoint p) {
		List list = p.getChildren();
		if (list.size() > 0)
			return (list.get(0) instanceof AUG4Point);
		return false;
	}

	protected static boolean hasAUG16(CommonAbstractStructurePoint p) {
		List list = p.getChildren();
		if (list.size() > 0) return (list.get(0) instanceof AUG16Point);
        return false;
	}

	/**
	 * Adds rows depth first, so each child row is directly followed by the rows of its
	 * descendants.
	 */
	private void addChildren(CommonAbstractStructurePoint root) {
		List children = root.getChildren();
		for (int i = 0; i < children.size(); i++) {
			OrderedMap map = new OrderedMap();
			CommonAbstractStructurePoint p = (CommonAbstractStructurePoint)children.get(i);
			map.put(OBJECT, p);
			map.put(STRUCTURE, p.getStructureValue());
			model.add(map);
			addChildren(p);
		}
	}

	/**
	 * Custom model based on AxxTableModel.
	 */
	class StructureModel extends AxxTableModel {
		/**
		 * Applies the new value to the row's point and stores the Structure. For any point except
		 * a TUG3, it also rebuilds the table and reselects the same row index.
		 */
		@Override
		public void setValueAt(Object value, int row, int column) {
			super.setValueAt(value, row, column);
			Map map = getRow(row);
			Object point = map.get(OBJECT);
			CommonAbstractStructurePoint sp = (CommonAbstractStructurePoint)point;
			sp.applyValue((AxxEnum)((AxxEnum)value).clone());
			setRoot();
			if (!(point instanceof TUG3Point)) {
				updateGUI();
				table.setRowSelectionInterval(row, row);
			}
			fireTableCellUpdated(row, column);
		}
	}

	/**
	 * Custom renderer.
	 */
	class Renderer extends AxxLevelRenderer {
		public Renderer(Class[] levels) {
			super(model, levels);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			setText(((CommonAbstractStructurePoint)value).getDisplayHint());
			return this;
		}

		/**
		 * Returns the index of the first level class matching the value. For example, with the
		 * levels {AUG1, TUG3}, a TUG3Point gives 1, and a class not listed gives 0.
		 */
		protected int getLevel(Object value) {
			for (int i = 0; i < levels.length; i++)
				if (levels[i].isAssignableFrom(value.getClass()))
					return i;
			return 0;
		}
	}
}
