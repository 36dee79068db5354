/*
 * Edits CBKLM-family address values as masked text, in a table cell or on a form. prepareEditor
 * picks a mask from the value's runtime type, reinstalls the shared formatter on the
 * JFormattedTextField and writes the value's padded text. getCellEditorValue rebuilds an object of
 * the same class from the edited text through its String constructor. The formatter accepts only
 * digits, dots and slashes, fills empty positions with '0' and rejects invalid keystrokes. In
 * tables, the text is selected and focused after the editor is shown.
 */
package no.dravivio.client.gui.editors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.lang.reflect.Constructor;
import java.text.ParseException;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.MaskFormatter;

import no.dravivio.client.gui.AxxTextField;
import no.dravivio.client.gui.LineBorderInset;
import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;
import no.dravivio.client.gui.table.AxxTableStringCell;
import no.dravivio.common.Logger;
import no.dravivio.im.common.CBKLM;
import no.dravivio.im.common.DCBKLM;
import no.dravivio.im.common.SPCBKLM;
import no.dravivio.im.common.SPContainerId;
import no.dravivio.im.common.SPDCBKLM;

/**
 * Editor for using MaskFormatters in the table. Creates a JFormattedTextField
 * which for each cell puts the appropriate formatter based on the value.
 * <p>
 * Supports <code>CBKLM</code>, <code>DCBKLM</code>, <code>SPCBKLM</code>
 * and <code>SPDCBKLM</code>.
 */

public class CBKLMEditor extends AxxTableStringCell {

    /**
     * Each '#' is one digit position in MaskFormatter syntax. The slash masks lead with slot and
     * port fields.
     */
    public static final String MASK_CBKLM= "#.#.#.#.#";

    public static final String MASK_DCBKLM = "#.#.#.#.#.#";

    public static final String MASK_SPCBKLM = "#/##/#.#.#.#.#";

    public static final String MASK_SPDCBKLM = "##/##/#.#.#.#.#.#";

    public static final String MASK_SPEDCBKLM = "##/##/#.#.#.#.#.#.#";

    private static final String ERROR_MSG = "Unable to parse CBKLM format ";

    private Object cbklm;

    private JFormattedTextField textField;
    /**
     * The inherited text component, used only to fire action events when a key is typed.
     */
    private AxxTextField textField2;

    private CBKLMFormatter formatter;


    private JTable table;

    private Runnable selectAll = new Runnable() {
        public void run(){
            textField.selectAll();
            textField.requestFocus();

        }
    };

    public CBKLMEditor() {
        this(MASK_SPCBKLM);
    }

    /**
     * The factory returns the same formatter for every request, so swapping masks in prepareEditor
     * is enough to change the format.
     */
    public CBKLMEditor(String mask) {
        formatter = new CBKLMFormatter(mask);
        textField = new JFormattedTextField();
        textField2 = (AxxTextField)getTextComponent();
        textField.setFormatterFactory(
                new JFormattedTextField.AbstractFormatterFactory() {
                    public JFormattedTextField.AbstractFormatter getFormatter(JFormattedTextField tf) {
                        return formatter;
                    }
                }
        );
    }

    public Component getTableCellEditorComponent(JTable table,
                                                 Object value, boolean isSelected, int row, int column){
        this.table = table;
        prepareEditor(value);

        // Set border
        textField.setBorder(new LineBorderInset(Color.black, new Insets(1,6,1,1)));

        // Select the text on the editor after the editing component has been rendered
        SwingUtilities.invokeLater(selectAll);

        return textField;
    }

    public Object getCellEditorValue() {
        String value = textField.getText();

        // A new object is built only when the text differs from the current value's toString, and
        // it is returned only when it is not equal to the current value. If the construction
        // fails, the error is logged and the original value is returned.
        if (cbklm != null && !cbklm.toString().equals(value)) {

            try {
                Constructor constr =
                    cbklm.getClass().getConstructor(new Class[] {
                        String.class
                    });

                Object obj = constr.newInstance(new Object[] { value });
                if (!cbklm.equals(obj)) {
                    return obj;
                }
            } catch (Throwable t) {
                Logger.getLogger().error("Unsupported CBKLM editor type: " +
                                         cbklm.getClass().getName());
            }
        }

        return cbklm;
    }

    public void addActionListener(ActionListener l) {
        textField.addActionListener(l);
        // The inherited keyListener is created once and shared. Every typed key later fires
        // textField2's action listeners, and removeActionListener detaches that one listener.
        if (keyListener == null) {
            keyListener = new KeyAdapter(){
                  public void keyTyped(KeyEvent e){
                       SwingUtilities.invokeLater(new Runnable() {
                           public void run(){
                               textField2.fireActionPerformed();
                           }
                       });
                  }
            };
        }
        textField.addKeyListener(keyListener);

    }

    public void removeActionListener(ActionListener l) {
        textField.removeActionListener(l);
        textField.removeKeyListener(keyListener);
    }

    public JComponent getFormComponent(Component container,
                                       AxxFormModel model, AxxFormNode node, Object value) {
        prepareEditor(value);
        return textField;
    }

    /**
     * For SPDCBKLM both slot and port are padded to two digits; for SPCBKLM only the port is,
     * matching the "##/##/" and "#/##/" masks. For example, an SPCBKLM with slot 3 and port 4
     * gives "3/04/" followed by the container id. A null value gives "".
     */
    private String pad(Object cbklm) {
         String text = "";
         if (cbklm instanceof CBKLM || cbklm instanceof DCBKLM) {
             text = cbklm.toString();

         } else if (cbklm != null){
             SPContainerId tmp = (SPContainerId) cbklm;
             if (cbklm instanceof SPDCBKLM) {
                   text = pad(tmp.getSlot())+"/"+pad(tmp.getPort())+"/"+
                                tmp.getContainerId();
             } else if (cbklm instanceof SPCBKLM) {
                   text = ""+tmp.getSlot()+"/"+pad(tmp.getPort())+"/"+
                                tmp.getContainerId();
             }
         }

         return text;
    }

    /**
     * Pads to two digits, so 7 gives "07" and 12 stays "12".
     */
    private String pad(Integer value){
        int v = value.intValue();
        if (v < 10)  {
            return "0"+v;
        } else {
            return value.toString();
        }
    }

    class CBKLMFormatter extends MaskFormatter {
        public CBKLMFormatter(String mask) {
            setValidCharacters("0123456789/.");
            setPlaceholderCharacter('0');
            setAllowsInvalid(false);

            try {
                setMask(mask);
            } catch (ParseException e) {
                Logger.getLogger().error(ERROR_MSG + mask, e);
            }
        }
    }

    private void prepareEditor(Object value) {
        try {
            // The formatter is uninstalled before setMask and reinstalled afterwards. The types
            // are checked in this order, and a value matching none of them keeps the previous
            // mask.
            formatter.uninstall();

            if (value instanceof SPCBKLM) {
                formatter.setMask(MASK_SPCBKLM);

            } else if (value instanceof SPDCBKLM) {
                formatter.setMask(MASK_SPDCBKLM);

            } else if (value instanceof DCBKLM) {
                formatter.setMask(MASK_DCBKLM);

            } else if (value instanceof CBKLM) {
                formatter.setMask(MASK_CBKLM);
            }

            formatter.install(textField);
        } catch (ParseException e) {
        }

        // Stored for getCellEditorValue, which compares it with the edited text and uses its
        // class.
        cbklm = value;

        textField.setText(pad(cbklm));
    }


}
