/*
 * Shows an enum-typed value as a label and edits it with a combo box, both as a JTable cell and as
 * a form field. When rendering, it puts the enum's label on the inherited label and sets a
 * validity state and a warning icon from the enum's constraint. When editing, it loads the shared
 * model from the enum and stops table editing when the user presses Enter or Escape or picks an
 * item. The userAction flag decides whether the combo fires action events, so setValue turns it
 * off while it reloads the model. getCellEditorValue returns a clone of the last set enum carrying
 * the chosen label, or that enum itself if nothing changed.
 */
package no.dravivio.client.gui.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;

import no.dravivio.client.gui.AxxEnumComboBoxModel;
import no.dravivio.client.gui.GUIConstants;
import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;
import no.dravivio.client.gui.forms.FormUtil;
import no.dravivio.client.gui.forms.IFormEditor;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;

public class AxxComboTableCell extends AxxTableRendererEditor implements IFormEditor {
	
	/**
	 * An EnumCombo, so model changes made in code reach no action listener while userAction is
	 * false.
	 */
	protected JComboBox                combo = new EnumCombo();
	private   AxxEnum                  aEnum;
	private   JTable                   table;
	/**
	 * Cleared by setValue while it loads the model, and by any key press other than Enter or
	 * Escape; set again on key release and when setValue finishes.
	 */
	protected boolean                  userAction = false;
	protected AxxEnumComboBoxModel     model = new AxxEnumComboBoxModel(false);
	/**
	 * One-time setup guard shared by the table and form paths: whichever runs first installs its
	 * renderer, and the other path then skips its own setup.
	 */
	private boolean initialize = true;
	/**
	 * True until FormUtil.invokeTargets has run for the current value; getFormComponent sets it
	 * again when the selection differs from the new value.
	 */
	private boolean trigger = true;
    private boolean overrideInitialTooltip = false;
    private boolean tooltipListenerAdded = false;

	// A hack used to prevent this component from firing events
	// unless the change comes from the user.
	private class EnumCombo extends JComboBox {
		protected void fireActionEvent() {
			if (userAction)
				super.fireActionEvent();
		}
	}

	public AxxComboTableCell() {
		combo.setModel(model);
		combo.setMaximumRowCount(25);
		// Puts the text left of the warning icon set by setState.
		label.setHorizontalTextPosition(SwingConstants.LEFT);
	}

	public Component getTableCellRendererComponent(
		JTable table,
		Object value,
		boolean isSelected,
		boolean hasFocus,
		int row,
		int column) {
		// Kept so that commit() can stop editing on the same table.
		this.table = table;
		super.getTableCellRendererComponent(
			table,
			value,
			isSelected,
			hasFocus,
			row,
			column);

		if (value instanceof AxxEnum) {
			String item = ((AxxEnum)value).getLabel();
			label.setText(item);
			setState(value);
		} else {
			// Non-enum values, null included, show a placeholder and leave the label's valid state
			// and icon as they were.
			label.setText("<unmapped aEnum>");
		}
		return label;
	}

	public Component getTableCellEditorComponent(
		final JTable table,
		Object value,
		boolean isSelected,
		final int row,
		final int column) {
		// Listeners are added only on the first call, so repeated edits do not stack duplicate
		// listeners on the one combo.
		if (initialize) {
			this.table = table;
			combo.setBorder(new LineBorder(Color.black));
			combo.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					int keyCode = e.getKeyCode();
					// Enter and Escape both end editing through commit(); any other key clears
					// userAction until it is released, so selection changes made while the key is
					// down fire no action events.
					if (keyCode == KeyEvent.VK_ENTER ||
					    keyCode == KeyEvent.VK_ESCAPE) {
						commit();
					} else {
						userAction = false;
					}
				}
				
				public void keyReleased(KeyEvent e) {
					userAction = true;
				}
			});
			// A pick made while userAction is true, such as with the mouse, ends editing at once.
			combo.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (userAction)
						commit();
				}
			});

			initialize = false;
			combo.setRenderer(new ItemRenderer());

		}
		
		setValue(value);
		// The tooltip is computed from each edited value.
		combo.setToolTipText(getStateMessage(value));
		return combo;
	}
	
	// Get tooltip message from constraint and aEnum (caller must call setToolTipText)
	private String getStateMessage(Object value) {
		// Returns the constraint's problem text for the enum's Integer value; null for non-enum
		// values or enums without a constraint, which clears the tooltip.
		if (value != null) {
			if (value instanceof AxxEnum) {
				AxxEnum aEnum = (AxxEnum)value;
				AxxEnumConstraint c = (AxxEnumConstraint) aEnum.getConstraint();
				if (c != null) {
					int enumValue = ((Integer)aEnum.getValue()).intValue();
					return c.getProblemDescription(enumValue);
				}
			}
		}
		return null;
	}

	public Object getCellEditorValue() {
		// Model items are label strings. With aEnum labelled "Off" and "On" picked, a clone of
		// aEnum gets "On" as its value and is returned, and aEnum itself stays unchanged. setValue
		// must have set aEnum before this is called.
		String value = (String) combo.getSelectedItem();
		if (value != null)
			if (!value.equals(aEnum.getLabel())) {
				AxxEnum newEnum = (AxxEnum) aEnum.clone();
				newEnum.setValue(value);
				return newEnum;
			}
		return aEnum;
	}

	private void commit() {
		// With no ChangeEvent, the table asks this editor for getCellEditorValue and ends the
		// edit.
		table.editingStopped(null);
	}

	/**
	 * Add an actionlistener to the combo box.
	 */
	 public void addActionListener(ActionListener l) {
		 combo.addActionListener(l);
	 }
	 
	 /**
	  * Remove an actionlistener
	  */
	 public void removeActionListener(ActionListener l) {
		 combo.removeActionListener(l);
	 }

    // Editor part:
    public JComponent getFormComponent(Component container, AxxFormModel model, AxxFormNode node, Object value) {
        // Read before setValue below replaces the selection, so it still holds the previous
        // value's label.
        Object oldValue = combo.getSelectedItem();
        // Any non-null selection whose label differs from the new value's re-arms the trigger.
        if (oldValue != null && !(value instanceof AxxEnum && oldValue.equals(((AxxEnum) value).getLabel()))) {
        	trigger = true;
        }

        PropertyConstraint pc = node.getPropertyConstraint();
        if (initialize) {
            combo.setRenderer(new AxxComboTableCell.ItemRenderer(GUIConstants.FORM_COMBO_INSETS));
            initialize = false;
        }

        // Editable properties get the combo; all others get a read-only label.
        if (pc != null && pc.isEditable()) {
            setValue(value);

            // The tooltip is set only while the combo has no tooltip yet; its listener is added once.
            if (combo.getToolTipText() == null) {
                overrideInitialTooltip = true;
            } else {
                overrideInitialTooltip = false;
            }

            if (overrideInitialTooltip) {
                combo.setToolTipText(getStateMessage(value));
                // Add listener:
                if (!tooltipListenerAdded) {
                    tooltipListenerAdded = true;
                    // Added at most once, this listener refreshes the tooltip from the current
                    // selection on each action event and keeps focus on the combo.
                    combo.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            combo.setToolTipText(getStateMessage(getCellEditorValue()));
                            combo.requestFocus();
                        }
                    });
                }
            }

            // Runs the node's targets once per armed trigger for a non-null value, unless the node
            // has a "lazy" property; the form container is found from the combo.
            if (trigger && value != null && node.getProperty("lazy")==null) {
                FormUtil.invokeTargets(FormUtil.getFormContainer(combo), node, value);
                trigger = false;
            }
            return combo;
        } else {
            if (trigger && value != null && node.getProperty("lazy")==null ) {
                FormUtil.invokeTargets(FormUtil.getFormContainer(label), node, value);
                trigger = false;
            }
        	if (value instanceof AxxEnum) {
		        String item = ((AxxEnum)value).getLabel();            
		        label.setText(item);
		        setState(value);
	        } else {
		        // Blank spaces rather than empty text for non-enum values.
		        label.setText("           ");
	        }
            return label;
        }
    }
    
    /**
     * Set value
     */
    protected void setValue(Object value) {
        if (value != null) {
        	// With userAction off, loading the model fires no action events and so commits
        	// nothing; a null value leaves the model and aEnum unchanged.
        	userAction = false;
			model.setEnum(aEnum = (AxxEnum) value);
			userAction = true;
		}
	}

	/**
	 * An enum without a constraint counts as valid; the value must be an AxxEnum whose getValue
	 * returns an Integer.
	 */
	protected boolean isValid(Object value) {
		boolean valid = true;
		AxxEnum e = (AxxEnum) value;
		AxxEnumConstraint c =
			(AxxEnumConstraint) e.getConstraint();
		if (c != null) {
			int enumValue = ((Integer)e.getValue()).intValue();
			valid = c.isValid(enumValue);
		}
		return valid;
	}


	protected boolean isWarning(Object value) {
		boolean warning = false;
		AxxEnum e = (AxxEnum) value;
		AxxEnumConstraint c =
			(AxxEnumConstraint) e.getConstraint();
		if (c != null) {
			int enumValue = ((Integer)e.getValue()).intValue();
			warning = c.isWarning(enumValue);
		}
		return warning;
	}

    /**
     * Null values are skipped; otherwise both the valid state and the warning icon are set on the
     * label.
     */
    private void setState(Object value) {
	    if(value != null) {
		    label.setValid(isValid(value));
		    if(isWarning(value)) {
					label.setIcon(ResourceService.getInstance()
					              .getImage("tiny/Warning10x10.gif"));
			} else {
				label.setIcon(null);
			}
	    }
    }
    
    /**
     * Renders the dropdown items: each item string is mapped back to an integer through the
     * current aEnum's constraint, so invalid and warning entries are marked in the list as in the
     * cell.
     */
    public class ItemRenderer extends AxxBaseRendererLabel implements ListCellRenderer {
    	public final Color BACKGROUND			= UIManager.getColor( "List.background" );
    	public final Color FOREGROUND			= UIManager.getColor( "List.foreground" );
    	public final Color SELECTION_BACKGROUND	= UIManager.getColor( "List.selectionBackground" );
    	public final Color SELECTION_FOREGROUND	= UIManager.getColor( "List.selectionForeground" );

        /**
         * Returned by getInsets whatever Insets object is passed in.
         */
        private Insets INSETS;

				
	public ItemRenderer() {
		this(GUIConstants.INSETS);
	}

        public ItemRenderer(Insets insets) {
            super();
            setBorder( GUIConstants.NO_CELL_BORDER );
            setOpaque( true );
            setHorizontalTextPosition(SwingConstants.LEFT);
            INSETS = insets;
        }


        @Override
        public Insets getInsets(Insets insets) {
            return INSETS;
        }

	public Component getListCellRendererComponent(JList list,
						      Object value,
						      int index,
						      boolean isSelected,
						      boolean cellHasFocus)
	{

		setBackground( isSelected ? SELECTION_BACKGROUND : BACKGROUND );
		setForeground( isSelected ? SELECTION_FOREGROUND : FOREGROUND );
		setText( value != null ? value.toString() : "" );

        if (aEnum != null && value != null) {   // also show warnings
            AxxEnumConstraint c = (AxxEnumConstraint)aEnum.getConstraint();
            if (c != null) {
                String s = value.toString();
                // Maps the item's label back to its integer value through the constraint.
                int enumValue = c.getValue(s);
                setValid(c.isValid(enumValue));

                if(c.isWarning(enumValue)) {
                    setIcon(ResourceService.getInstance().getImage("tiny/Warning10x10.gif"));
                } else {
                    setIcon(null);
                }
            }
        }

		return this;
	}
  }
}
