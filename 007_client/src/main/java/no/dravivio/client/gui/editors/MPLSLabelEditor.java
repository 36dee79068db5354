/*
 * Edits SPLabel values (slot, port and MPLS label) as masked text. It follows the CBKLMEditor
 * pattern but has its own text field, formatter and stored value. prepareEditor installs the
 * formatter and writes zero-padded text, and getCellEditorValue builds a new object of the value's
 * class from the edited text via its String constructor. Listeners are attached to the field's
 * action events only, without the key listener the parent adds.
 */
package no.dravivio.client.gui.editors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.lang.reflect.Constructor;
import java.text.ParseException;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.MaskFormatter;

import no.dravivio.client.gui.LineBorderInset;
import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;
import no.dravivio.common.Logger;
import no.dravivio.im.common.MPLSLabel;
import no.dravivio.im.common.SPLabel;

public class MPLSLabelEditor extends CBKLMEditor {
	
	/**
	 * For example, slot 2, port 15 and label 123 appear as "02/15/000123".
	 */
	private static final String MASK_SPLabel = "##/##/######";    
	/**
	 * The width matches the six '#' digits at the end of the mask.
	 */
	private static final int MPLS_LABEL_LENGTH = 6;
	
    private JFormattedTextField textField;    
    private MPLSLabelFormatter formatter;
    private Object value;

    public MPLSLabelEditor(){
		this(MASK_SPLabel);
    }

    private Runnable selectAll = new Runnable() {
        public void run() {
            textField.selectAll();
            textField.requestFocus();
        }
    };
    
    public Component getTableCellEditorComponent(JTable table, Object value,
            boolean isSelected, int row, int column) {

        // Set border
        textField.setBorder(new LineBorderInset(Color.black, new Insets(1,6,1,1)));
        
        // The border is set before the text is loaded, and select-all runs only after the editor
        // component has been shown.
        prepareEditor(value);

        // Select the text on the editor after the editing component has been rendered
        SwingUtilities.invokeLater(selectAll);

        return textField;
    }        
	    
    public MPLSLabelEditor(String mask) {
        formatter = new MPLSLabelFormatter(mask);
        textField = new JFormattedTextField();
        textField.setFormatterFactory(
                new JFormattedTextField.AbstractFormatterFactory() {
                    public JFormattedTextField.AbstractFormatter getFormatter(JFormattedTextField tf) {
                        return formatter;
                    }
                }
        );
    }    
    
    protected void prepareEditor(Object value) {
        try {
            formatter.uninstall();

            // Only SPLabel values change the mask; anything else keeps the formatter's current
            // mask.
            if (value instanceof SPLabel) {
                formatter.setMask(MASK_SPLabel);
            }            
            formatter.install(textField);
        } catch (ParseException e) {
        }

        this.value = value;

        textField.setText(pad(this.value));        
    }

    protected String pad(Object value) {
         String text = "";
         if ( value != null) {
             SPLabel tmp = (SPLabel) value;
             if (value instanceof SPLabel) {
                   // The slot and port are each padded to two digits and the label to six digits,
                   // giving text that matches MASK_SPLabel.
                   text = pad(tmp.getSlot()) + "/" + pad(tmp.getPort()) + "/" + padMplsLabel(tmp.getMPLSLabel());
             } 
         }

         return text;
    }    
    
    private String pad(Integer value){
        int v = value.intValue();
        if (v < 10)  {
            return "0"+v;
        } else {
            return value.toString();
        }
    }
    
    private String padMplsLabel(MPLSLabel value){
    	StringBuffer buf = new StringBuffer();
    	// Adds enough leading zeros to reach six characters, so "123" gets three zeros and becomes
    	// "000123". A label of six or more characters gets no padding.
    	int pad = MPLS_LABEL_LENGTH - value.toString().length();
        for(int i=pad;i>0;i--) {
			buf.append("0");
        }    	
        buf.append(value.toString());
        return buf.toString();
    }    
    
    public Object getCellEditorValue() {
        String value = textField.getText();

        // A new object is returned only when the text changed and the built object is not equal to
        // the current value. If the construction fails, the error is logged and the current value
        // is returned.
        if (this.value != null && !this.value.toString().equals(value)) {

            try {
                Constructor constr =
                    this.value.getClass().getConstructor(new Class[] {
                        String.class
                    });

                Object obj = constr.newInstance(new Object[] { value });
                if (!this.value.equals(obj)) {
                    return obj;
                }
            } catch (Throwable t) {
                Logger.getLogger().error("Unsupported SPLabel editor type: " +
                                         this.value.getClass().getName());
            }
        }

        return this.value;
    }    
    
    public void addActionListener(ActionListener l) {
        textField.addActionListener(l);
    }

    public void removeActionListener(ActionListener l) {
        textField.removeActionListener(l);
    }

    public JComponent getFormComponent(Component container,
                                       AxxFormModel model, AxxFormNode node, Object value) {
        prepareEditor(value);
        return textField;
    }

    /**
     * Unlike the CBKLM formatter, dots are not valid here; only digits and slashes are accepted.
     */
    class MPLSLabelFormatter extends MaskFormatter {
        public MPLSLabelFormatter(String mask) {
            setValidCharacters("0123456789/");
            setPlaceholderCharacter('0');
            setAllowsInvalid(false);

            try {
                setMask(mask);
            } catch (ParseException e) {
                Logger.getLogger().error("Unable to parse MPLS Label format: " + mask, e);
            }
        }
    }     
}
