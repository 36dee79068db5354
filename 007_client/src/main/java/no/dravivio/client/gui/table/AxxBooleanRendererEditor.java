/*
 * Shows and edits Boolean values as check boxes in table cells, lists and forms. There are two
 * boxes: a flat one for table rendering, table editing and lists, and a normal one for forms whose
 * property constraint is editable. The check field points at whichever was chosen last, and action
 * listeners attach to that box. A null value shows an unticked box, which is disabled in tables.
 * Editing starts on one click and a mouse release on either box stops it, after which
 * getCellEditorValue reports a new Boolean only when the tick differs from the value editing began
 * with.
 */
package no.dravivio.client.gui.table;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;

import no.dravivio.client.gui.AxxCheckBox;
import no.dravivio.client.gui.AxxFlatCheckbox;
import no.dravivio.client.gui.GUIConstants;
import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;
import no.dravivio.client.gui.forms.IFormEditor;

public class AxxBooleanRendererEditor extends AxxTableRendererEditor
		implements ListCellRenderer, IFormEditor {

	protected AxxFlatCheckbox flatCheck = new AxxFlatCheckbox();
    protected AxxCheckBox normalCheck = new AxxCheckBox();

    /**
     * Reassigned by each get method, so addActionListener and removeActionListener act on
     * whichever box was chosen last.
     */
    protected JCheckBox check = flatCheck;

    private Boolean value;
	private JTable table;
    private boolean installTableLF = true;

	public AxxBooleanRendererEditor() {
        normalCheck.setBorder(null);
        // Ending the edit on release makes one click both toggle and commit; table stays null
        // until the editor has been used in a table.
        flatCheck.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                if( table != null ) table.editingStopped(null);
            }
        });

        normalCheck.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                if( table != null ) table.editingStopped(null);
            }
        });
	}

    /**
     * Runs once: the flag is cleared after the first call, so border, insets and focus settings
     * are applied only to the box check pointed at then.
     */
    private void installTableLF() {
        if( installTableLF ) {
            check.setOpaque(true);
            check.setBorderPainted(true);
            if( check instanceof AxxFlatCheckbox ) {
                ((AxxFlatCheckbox)check).setInsets(INSETS);
            }
            check.setBorder(GUIConstants.FOCUS_CELL_BORDER);
            check.setRequestFocusEnabled(false);
            installTableLF = false;
        }
    }
    public java.awt.Component getTableCellRendererComponent(JTable table,
			Object value, boolean isSelected, boolean hasFocus, int row, int column) {

		// Null renders as unticked and, below, disabled.
		boolean val = (value != null ? ((Boolean)value).booleanValue() : false);
        this.check = flatCheck;

        installTableLF();

		((AxxTable)table).setRendererColors(check, row, isSelected);

        check.setEnabled(value != null);
		check.setSelected(val);
		// Without focus the plain border is used; with focus the focus border is set only for a
		// selected cell in a table that shows cell focus, otherwise the box keeps the border from
		// an earlier call.
		if( !hasFocus ) {
			check.setBorder(GUIConstants.NO_CELL_BORDER);
		}
		else if( isSelected && ((AxxTable)table).isShowCellFocus() ) {
			check.setBorder(GUIConstants.FOCUS_CELL_BORDER);
		}
		return check;
	}

	public java.awt.Component getTableCellEditorComponent(JTable table,
			Object value, boolean isSelected, int row, int column) {

		this.check = flatCheck;

        installTableLF();

		this.value = (Boolean)value;
		this.table = table;
		check.setBackground(AxxTable.SELECTION_BACKGROUND);
		check.setForeground(AxxTable.SELECTION_FOREGROUND);
		check.setBorder(GUIConstants.FOCUS_CELL_BORDER);
		check.setSelected(value != null ? this.value.booleanValue() : false);
        check.setEnabled(value != null);

        // A null value yields no editor component rather than a disabled box.
        if(check.isEnabled()) return check;
        else return null;
	}

	public java.lang.Object getCellEditorValue() {
		// If editing began with TRUE and the box was unticked, a new FALSE is returned; if nothing
		// changed or editing began with null, the original value comes back.
		if(value != null && check.isSelected() != value.booleanValue()) return new Boolean(check.isSelected());
		return value;
	}

	public int getClickCountToStart() {
		return 1;
	}

	public JCheckBox getComponent() {
		return check;
	}

	public Component getListCellRendererComponent( JList list, Object value,
												   int index, boolean isSelected, boolean hasFocus ) {
		this.value = (Boolean)value;
		this.check = flatCheck;
		check.setSelected(value != null ? ((Boolean)value).booleanValue() : false);
		if( !hasFocus ) check.setBorder(GUIConstants.NO_CELL_BORDER);
		else check.setBorder(GUIConstants.FOCUS_CELL_BORDER);
		return check;
	}

	public void addActionListener(ActionListener l) {
		check.addActionListener(l);
	}

	public void removeActionListener(ActionListener l) {
		check.removeActionListener(l);
	}

	public JComponent getFormComponent(Component container, AxxFormModel model, AxxFormNode node, Object value) {

        // An editable constraint selects the normal box; a missing or read-only constraint selects
        // the flat box, which is then disabled.
        PropertyConstraint pc = node.getPropertyConstraint();
        if(pc != null && pc.isEditable()) this.check = normalCheck;
        else this.check = flatCheck;

		check.setOpaque(false);
		this.value  = (Boolean)value;
		check.setEnabled(pc != null ? pc.isEditable() : false);
		if(value != null) check.setSelected((value != null ? ((Boolean)value).booleanValue() : false));
		return check;
	}
}
