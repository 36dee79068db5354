/*
 * Edits an AxxBitInteger either in a table cell or in a form, using a popup combo box whose popup
 * menu holds an AxxBitIntegerPanel of bit check boxes. Both getTableCellEditorComponent and
 * getFormComponent load the incoming value through setValue, which stores it in bitInteger and in
 * the panel, and both return the same combo. When the panel fires an action, the listener copies
 * the panel's new value back into bitInteger, writes it to the form node if one was given, and
 * returns focus. getCellEditorValue then reports that field, and the combo's renderer draws it
 * too.
 */
package no.dravivio.client.gui.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.UIManager;

import no.dravivio.client.gui.AxxPopupMenu;
import no.dravivio.client.gui.combo.AbstractPopupComboBox;
import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;
import no.dravivio.client.gui.forms.IFormEditor;
import no.dravivio.common.val.AxxBitInteger;

/**
 * Cell and form editor for AxxBitInteger values, showing one check box per bit in a popup.
 */
public class AxxBitIntegerEditor extends DefaultCellEditor implements IFormEditor {

	private AxxPopupMenu popup = new AxxPopupMenu();
	private AxxBitIntegerPanel panel = new AxxBitIntegerPanel();
	private AxxBitInteger bitInteger;
	private boolean installTableLF = true;
	private AxxFormNode editNode;
	private JTable table;
	private Combo combo;
	
	/**
	 * Concrete subclass of the popup combo with no added behaviour; the constructor passes one to
	 * DefaultCellEditor and casts getComponent back to it.
	 */
	private static class Combo extends AbstractPopupComboBox {
	}
	
	/**
	 * Takes over the panel's value and pushes it to the form node being edited.
	 */
	private ActionListener actionListener = new ActionListener() {
        
		public void actionPerformed(ActionEvent e) {
			bitInteger = panel.getBitInteger();
			if( editNode != null ) {
				editNode.setValue(bitInteger);
                editNode.setEdited(true);
			}
			// Focus returns to the table when a cell is being edited, otherwise to the combo used
			// in a form; the repaint lets the renderer pick up the new bitInteger.
			if( table != null ) table.grabFocus();
			else combo.requestFocus();
			combo.repaint();
		} 
	};
	
	public AxxBitIntegerEditor() {
		super(new Combo());
		combo = (Combo)getComponent();
		// Transparent so the popup menu's background shows behind the check boxes.
		panel.setOpaque(false);
		popup.add(panel);
		combo.setPopupMenu(popup);
		combo.setAdjustWidth(true);
		AxxBitIntegerRenderer renderer = new AxxBitIntegerRenderer() {
            /**
             * Always renders the value currently held by the editor.
             */
            public void setValue(Object value) {
				super.setValue(bitInteger);
			}
		};
		renderer.setBackground(Color.cyan);
		combo.setRenderer(renderer);
		panel.addActionListener(actionListener);
	}
	
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        this.table = table;
        // Gives the combo the table's selection colours and no border so it blends into the edited
        // cell.
        if( installTableLF ) {
            combo.setBorder(null);
            combo.setBackground(UIManager.getColor("Table.selectionBackground"));
            combo.setForeground(UIManager.getColor("Table.selectionForeground"));
        }
		setValue(value);
		return combo;
	}
	
	/**
	 * Null when the last value loaded was not an AxxBitInteger.
	 */
	public Object getCellEditorValue() {
		return bitInteger;
	}
	
	/**
	 * Listeners go to the panel, so they hear each check box change, next to the editor's own
	 * listener added in the constructor.
	 */
	public void addActionListener(ActionListener l) {
        panel.addActionListener(l);
    }

    public void removeActionListener(ActionListener l) {
        panel.removeActionListener(l);
    }

    /**
     * Any value that is not an AxxBitInteger, null included, clears both the field and the panel.
     */
    private void setValue(Object value) {
		if( value instanceof AxxBitInteger ) {
			panel.setBitInteger(bitInteger = (AxxBitInteger)value);
		} 
		else panel.setBitInteger(bitInteger = null);
	}

	public JComponent getFormComponent(Component container, AxxFormModel model, AxxFormNode node, Object value) {
		// Remembering the node makes later panel changes write straight into it and mark it
		// edited.
		editNode = node;
		setValue(value);
		return combo;
	}
}
