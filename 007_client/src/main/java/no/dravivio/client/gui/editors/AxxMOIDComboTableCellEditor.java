/*
 * Edits an AxxMOIDEnum value through a combo box, either as a table cell editor or as a form
 * component. Both entry points go through prepareEditor, which loads the enum into the shared
 * combo model and sets the inherited label's icon and text. getCellEditorValue then turns the
 * combo selection back into an enum. The userAction flag gates action events: it is cleared while
 * the model is swapped and by key presses other than Enter or Escape, and set again on key
 * release. Enter or Escape ends editing on the table captured by getTableCellEditorComponent.
 */
package no.dravivio.client.gui.editors;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.border.LineBorder;

import no.dravivio.client.gui.AxxMOIDEnumComboBoxModel;
import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;
import no.dravivio.client.gui.forms.IFormEditor;
import no.dravivio.client.gui.table.AxxMOIDEnumRenderer;
import no.dravivio.client.gui.table.AxxTableRendererEditor;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.common.val.AxxMOIDEnum;
import no.dravivio.common.val.AxxMOIDEnumConstraint;
import no.dravivio.mgt.MOID;

public class AxxMOIDComboTableCellEditor extends AxxTableRendererEditor
        implements IFormEditor {

    //Localize the renderer
    private static final AxxMOIDEnumRenderer amRenderer = new AxxMOIDEnumRenderer();

    /** Border used on the combo. */
    private static final LineBorder border = new LineBorder(Color.black);

    private EnumCombo combo = new EnumCombo();
    private AxxMOIDEnum aEnum;
    private JTable table;
    private boolean userAction = false;
    private boolean first = true;
    private AxxMOIDEnumComboBoxModel model;
    /**
     * Drops action events while userAction is false, so model swaps in prepareEditor and selection
     * changes made while a key is held reach no listener.
     */
    private class EnumCombo extends JComboBox {
        protected void fireActionEvent() {
            if(userAction) super.fireActionEvent();
        }
    }

    public AxxMOIDComboTableCellEditor() {
        model = new AxxMOIDEnumComboBoxModel(false);
        combo.setRenderer(amRenderer);
        // Enter and Escape stop table editing. Any other key mutes action events until keyReleased
        // sets userAction back to true.
        combo.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                int keyCode = e.getKeyCode();
                if(keyCode==KeyEvent.VK_ENTER || keyCode==KeyEvent.VK_ESCAPE) {
                    commit();
                } else userAction = false;
            }

            public void keyReleased(KeyEvent e) {
                userAction = true;
            }

        });
    }

    public Component getTableCellEditorComponent(JTable tbl,
            Object value, boolean isSelected,
            int row, int column) {
        prepareEditor(value);
        
        // The border is set only on the first call, since the same combo instance is reused for
        // every cell.
        if(first) {
            combo.setBorder(border);
            first = false;
        }
        // A null value yields no editor and does not capture the table. An enum whose model is
        // empty also yields null instead of the combo.
        if(value!=null) {
            table  = tbl;
            return (model.getSize() > 0) ? combo : null;
        }
        return null;
    }

    public Object getCellEditorValue() {
        Object value = combo.getSelectedItem();
AxxMOIDEnum selVal=(AxxMOIDEnum)value;
        // A new enum is built only when the selected label differs from the current one: aEnum is
        // cloned, and the clone gets the selected label. Otherwise the same aEnum instance is
        // returned. This relies on an earlier prepareEditor call with a non-null value.
        if (value!=null && !(selVal.getLabel().equals(aEnum.getLabel()))) {
            AxxMOIDEnum newEnum = (AxxMOIDEnum)aEnum.clone();
            newEnum.selectLabel(((AxxMOIDEnum)value).getLabel());
            return newEnum;
        }

        return aEnum;
    }

    /**
     * In form use no table is captured, so commit does nothing there.
     */
    private void commit() {
        if(table!=null) table.editingStopped(null);
    }

    public void addActionListener(ActionListener l) {
        combo.addActionListener(l);
    }

    public void removeActionListener(ActionListener l) {
        combo.removeActionListener(l);
    }

    public JComponent getFormComponent(Component container,
            AxxFormModel mdl, AxxFormNode node, Object value) {
        prepareEditor(value);
        return combo;
    }

    private void prepareEditor(Object value) {
        if(value!=null) {
            // userAction is cleared around setEnum and setModel so that replacing the model fires
            // no action event.
            userAction = false;
            model.setEnum(aEnum =(AxxMOIDEnum)value);
            combo.setModel(model);
            userAction = true;

        }
        // The label text is built from the MOID's GUI label (if the constraint asks for the oid)
        // plus " - " and the description when that is non-empty. For example, with the oid off and
        // an empty description the text is "<no text>".
        if(value instanceof AxxMOIDEnum) {
            AxxMOIDEnum enumItem = (AxxMOIDEnum)value;
            Object item = enumItem.getLabel();
            if(item instanceof MOID) {
                boolean doRenderMoidIcon = ((AxxMOIDEnumConstraint) enumItem.getConstraint()).doRenderMoidIcon();
                boolean doRenderMoidOid = ((AxxMOIDEnumConstraint) enumItem.getConstraint()).doRenderMoidOid();
                GUIMOID guiMoid = GUIMOID.getInstance((MOID)item);
                if(doRenderMoidIcon) label.setIcon(guiMoid.getIcon());
                else label.setIcon(null);
                String text = null;
                if(doRenderMoidOid) text = guiMoid.getLabel();
                String desc = ((AxxMOIDEnum)value).getDescription();
                if(desc != null && !desc.equals("")) {
                    if(text == null) {
                        text = desc;
                    } else {
                        text += " - " + desc;
                    }
                }
                if(text != null) {
                    label.setText(text);
                } else {
                    label.setText("<no text>");
                }
            }
            else {
                label.setIcon(null);
                label.setText(item.toString());
            }
        } else label.setText("<unmapped aEnum>");

    }

}
