/*
 * Edits a bit pattern, given as a hex string, through one checkbox per bit. The first
 * getFormComponent call builds a caption label in the parent container and, in this panel, a hex
 * label, grouped checkboxes and an LSB marker; later calls only recolour these and copy the value
 * into them. The checkbox list is kept with the least significant bit at index 0, which both
 * getHexValue and populateCheckBoxes depend on. Ticking any box writes the whole pattern back to
 * the node as an upper-case 0x hex string and marks the node edited.
 */
package no.dravivio.client.gui.forms.elements;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import no.dravivio.client.gui.AxxFlatCheckbox;
import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;
import no.dravivio.client.gui.forms.IFormElement;

public class IdlePattern extends javax.swing.JPanel implements IFormElement {
	private static final long serialVersionUID = 1L;

	private boolean initilized = false;
	private boolean init_checkboxes = false;
	private AxxFormNode node;
	private JLabel hex;
	private JLabel textLabel;
	private JLabel lsb;
	private java.util.ArrayList<AxxFlatCheckbox> checkBoxes = new java.util.ArrayList<AxxFlatCheckbox>(); 
	private javax.swing.JComponent comp;

	private static final String LEAST_SIGNIFICANT_BIT = " LSB";
	
    @Override
	public javax.swing.JComponent getFormComponent(Component parent, no.dravivio.client.gui.forms.AxxFormModel model, AxxFormNode node, Object value) {
        
		// The components are built once; later calls only recolour them and update the hex text
		// and the checkboxes.
		if (!initilized) {
			// Stored only on the first call; the checkbox listeners write to this node even if
			// later calls pass another one.
			this.node = node;
			this.comp = create((Container)parent, model, node);
		}
        if (value != null) {
	        
            // Edited nodes use the edit colour; others use the look and feel's text field colour.
            Color componentColor = node.isEdited() ? no.dravivio.client.gui.GUIConstants.EDIT_COLOR : UIManager.getColor("TextField.foreground");
            
            hex.setForeground(componentColor);
            textLabel.setForeground(componentColor);
            lsb.setForeground(componentColor);
            
            for (AxxFlatCheckbox box : checkBoxes) {
            	box.setForeground(componentColor);
			}

            hex.setText((String)value);
            // The checkboxes are set from every non-null value, so they match the hex label.
            populateCheckBoxes((String)value);
            init_checkboxes = true;
        }
        return this.comp;
    }

	/**
	 * @param model
	 * @param node
	 */
	protected JComponent create(final Container parent, AxxFormModel model, AxxFormNode node) {
		GridBagConstraints c = new GridBagConstraints(
    			0, GridBagConstraints.RELATIVE, 
    			1, 1, 0, 0, 
    			no.dravivio.client.gui.forms.FormUtil.getAnchor(node, GridBagConstraints.EAST),
    			0, new java.awt.Insets(0, -6, 5, 10), 0, 0);

    	// The -2 default marks a missing y, which leaves gridy at RELATIVE.
    	int y = no.dravivio.client.gui.forms.FormUtil.getInt((String)node.getProperty("y"), -2);
        if (y != -2)
        	c.gridy = y;
        
        textLabel = new JLabel();
        textLabel.setText("Idle Pattern");
        // The caption goes into the parent container at column 0, while getConstraints places this
        // panel at column 1 of the same row.
        parent.add(textLabel, c);
        
        // create sub panel for binary value and checkboxes
        add(createHexBinaryComponent(), java.awt.BorderLayout.WEST);
        
        initilized = true;
		setOpaque(false);
        FlowLayout flow = new FlowLayout();
    	flow.setAlignment(FlowLayout.LEFT);
    	flow.setHgap(0);
    	flow.setVgap(0);
        setLayout(flow);
		return this;
	}

	protected JComponent createHexBinaryComponent() {
		
		FlowLayout flow = new FlowLayout();
    	flow.setAlignment(FlowLayout.LEFT);
		flow.setHgap(1);
    	flow.setVgap(0);
		JPanel panel = new JPanel(flow);
		panel.setLayout(flow);
        panel.setOpaque(false);

        // The bits property sets both the checkbox count and the hex label width: 8 bits give a
        // label 24 pixels wide.
        int noBits = new Integer((String) node.getProperties().get("bits"));
        
		hex = new JLabel();
        hex.setPreferredSize(new Dimension(noBits*3, 12));
        panel.add(hex);
        
        FlowLayout flowGroup = new FlowLayout();
    	flowGroup.setHgap(1);
       	flowGroup.setVgap(0);
        JPanel checkBoxeGroup = new JPanel(flowGroup);
        checkBoxeGroup.setOpaque(false);

		for (int i = 0; i < noBits; i++) {
			AxxFlatCheckbox box = createJCheckbox();
			
			// A spacer label starts each group of four boxes, including the first: with 8 bits
			// there are spacers before boxes 0 and 4.
			if(i % 4 == 0) {
				checkBoxeGroup.add(new JLabel(" "));
			}
			
			checkBoxeGroup.add(box);
			// Inserting at the front reverses the order, so index 0 is the rightmost box, the
			// least significant bit.
			checkBoxes.add(0, box);
		}
		
		panel.add(checkBoxeGroup);
		
    	lsb = new JLabel(LEAST_SIGNIFICANT_BIT);
		panel.add(lsb);

		return panel;
	}
	
	private AxxFlatCheckbox createJCheckbox() {
		AxxFlatCheckbox box = new AxxFlatCheckbox();
		box.setBorderPaintedFlat(true);
		box.setBorder(BorderFactory.createEmptyBorder());
		box.setPreferredSize(new Dimension(13, 13));
		box.setOpaque(false);
		box.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// update model
				String hexValue = getHexValue();
				node.setEdited(true);
				node.setValue("0x" + hexValue.toUpperCase());
			}			
        });
		return box;
	}

	private String getHexValue() {
		StringBuffer sb = new StringBuffer();
		for (AxxFlatCheckbox box : checkBoxes) {
			if (box.isSelected()) {
				// Walking from the LSB and prepending each bit yields the bits most significant
				// first.
				sb.insert(0, "1");
			} else {
				sb.insert(0, "0");
			}
		}
		return convertBinaryToHex(sb.toString());
	}
	
	private void populateCheckBoxes(final String hexValue) {
	 String binaryString = convertHexToBinary(hexValue);
	 char bits[] = binaryString.toCharArray();
	 for (AxxFlatCheckbox box : checkBoxes) {
		box.setSelected(false);
	 }
	 // Long.toBinaryString drops leading zeros, so bits are matched from the right: 0x05 gives
	 // 101, which ticks list indexes 2 and 0.
	 for (int i = 0; i < bits.length; i++) {
        char bit = bits[i];
        if (bit == '1')
        	checkBoxes.get((bits.length-1)-i).setSelected(true);
		}
	 }
	
	private String convertHexToBinary(String hexString) {
		if (hexString.startsWith("0x"))
			hexString = hexString.substring(2);
		long hexLong = Long.parseLong(hexString, 16);
		return Long.toBinaryString(hexLong);
	}
	
	private String convertBinaryToHex(String binaryString) {
		long binaryLong = Long.parseLong(binaryString, 2);
		String hexString =  Long.toHexString(binaryLong);
		// Pads a single digit to two, so ticked boxes worth 5 give 05 and the node value 0x05.
		if (hexString.length() == 1) {
			hexString = "0" + hexString;
		}
		return hexString;
	}
	
    /* (non-Javadoc)
	 * @see no.dravivio.client.gui.forms.IFormElement#getConstraints(no.dravivio.client.gui.forms.AxxFormNode)
	 */
    @Override
	public Object getConstraints(AxxFormNode node) {
        int y = no.dravivio.client.gui.forms.FormUtil.getInt((String)node.getProperty("y"), -2);
        // Column 1 with horizontal weight 1 puts the pattern beside the caption and lets it take
        // the spare width.
        return new GridBagConstraints(1,y,1,1,1D,0D,
        									GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0,0);
	}
}
