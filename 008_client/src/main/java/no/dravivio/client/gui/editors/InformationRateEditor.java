/*
 * Edits InformationRate values, which wrap an integer, through one JSpinner shared by table cells
 * and forms. The integer is multiplied by factor for display. On read-back it is divided by factor
 * and truncated to an int, so the spinner works in presented units. setConfig can replace the
 * spinner model and factor from a pattern, and each rate's own constraint then adjusts the model's
 * minimum, maximum and step before the value is shown. In forms, every spinner change is pushed
 * into the current node and reported to the single stored action listener; in tables, Enter stops
 * editing.
 */
package no.dravivio.client.gui.editors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import no.dravivio.client.gui.LineBorderInset;
import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;
import no.dravivio.client.gui.forms.IFormEditor;
import no.dravivio.client.gui.table.AxxTableRendererEditor;
import no.dravivio.common.Env;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.val.AxxDoubleStepConstraint;
import no.dravivio.im.tech.es.InformationRate;

/**
 * InformationRate is a type that needs to be edited with the same tools as its Integer value.
 * 
 */
public class InformationRateEditor extends AxxTableRendererEditor implements IFormEditor {

	private static final long serialVersionUID = -1617434950953846186L;
	/**
	 * Value passed to the last getFormComponent or getTableCellEditorComponent call;
	 * getCellEditorValue returns it unchanged when the integer was not edited.
	 */
	private Object editValue;
	/**
	 * Table of the last cell edit, used to stop editing when Enter is pressed in the text field.
	 */
	private JTable lastTable;
	/**
	 * Set only by getFormComponent; it receives each spinner change and decides how setForeground
	 * is applied.
	 */
	private AxxFormNode lastNode;
	/**
	 * Only one listener is kept, so a later addActionListener replaces the earlier one.
	 */
	private ActionListener listener;
	/**
	 * Black line border with a wider left inset, applied only when editing in a table.
	 */
	private Border blackBorder = new LineBorderInset(Color.black, new Insets(1,6,1,1));
	/**
	 * Default range is 0 to 1000 in steps of 0.5, matching the constructor's tool tip until
	 * setConfig or a rate constraint changes it.
	 */
	private SpinnerNumberModel spinModel = new SpinnerNumberModel(0.0, 0.0, 1000.0, 0.5);
	
    // Gives focus to the text field and selects all its text.
    protected Runnable selectAll = new Runnable() {
        public void run() {
            JTextField c = ((JSpinner.DefaultEditor)spinner.getEditor()).getTextField();
            c.requestFocus();
            c.selectAll();
        }
    };
    
	JSpinner spinner = new JSpinner(spinModel) {
		private static final long serialVersionUID = 7564709258902568282L;

		@Override
		public void setForeground(Color fg) {
			// In form use, the colour goes to the editor's text field instead of the spinner
			// itself; in table use, the normal JSpinner behaviour applies.
			if (lastNode != null) {
				DefaultEditor c = (DefaultEditor)getEditor();
				if (c != null) {
					c.getTextField().setForeground(fg);
				} 	
			} else {
				super.setForeground(fg);
			}
		}
	};

	public InformationRateEditor() {
		spinner.setToolTipText("Legal values: 0.0 to 1 000.0 (0.5 M steps)");
		JTextField c = ((JSpinner.DefaultEditor)spinner.getEditor()).getTextField();
		c.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (lastTable != null) {
					// Enter in the spinner's text field ends table editing, so the table then
					// fetches getCellEditorValue.
					lastTable.editingStopped(null);
				}
				
			}
		});

	}
	ChangeListener changeListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			// Needs getFormComponent to have set lastNode and addActionListener to have set
			// listener before the spinner changes; the node gets the re-parsed InformationRate and
			// the listener a null event.
			lastNode.setValue(getCellEditorValue());
			listener.actionPerformed(null);
		}
	};
	private double factor = 1.0;
	
	public void addActionListener(ActionListener l) {
		// remember last listener, so we can remove it
		this.listener = l;
		spinner.addChangeListener(changeListener);
	}
	public void removeActionListener(ActionListener l) {
		// remove last registered listener
		spinner.removeChangeListener(changeListener);
		// The stored listener is cleared only if it is the one passed in, but the spinner's change
		// listener is removed either way.
		if (this.listener == l) {
			listener = null;
		}
	}
	public JComponent getFormComponent(Component container,
			AxxFormModel model, AxxFormNode node, Object value) {

		this.editValue = value;
		this.lastNode = node;

		if (value != null) {
			InformationRate v = (InformationRate) editValue;
			updateSpinnerValue(v);
		} else {
			// A null form value becomes a zero rate, so later reads compare against 0 rather than
			// always producing a new object.
			editValue = new InformationRate(new Integer(0));
			updateSpinnerValue((InformationRate) editValue);
		}
		return spinner;
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		//set border
		spinner.setBorder(blackBorder);

		lastTable = table;
		this.editValue = value;
		if (value != null) {
			InformationRate v = (InformationRate) editValue;
			updateSpinnerValue(v);
		} else {
			// A null cell leaves the model bounds untouched and editValue null, so
			// getCellEditorValue then always returns a new rate.
			spinner.setValue(new Double(0.0));
		}
		// Deferred so that focus and selection happen after the table has installed the returned
		// spinner.
		SwingUtilities.invokeLater(selectAll);
		return spinner;
	}
	
	private void updateSpinnerValue(InformationRate rate) {
		// Example: with factor 10 from setConfig, a stored 3 is shown as 30.0.
		double rawValue = (double) rate.getValue().intValue();
		double presentedValue = rawValue * factor;
		
		AxxDoubleStepConstraint constraint = rate.getConstraint();
		if (constraint != null) {
			// The constraint's bounds are compared with the model as presented values, and they
			// must be Doubles for these casts.
			Double minValue = (Double) constraint.getMinValue();
			Double maxValue = (Double) constraint.getMaxValue();
			Double stepSize = (Double) constraint.getStepSize();
			
			boolean modifiedModel = false;
			
			// SpinnerNumberModel refuses values outside its [min,max], so align it with the constraint.
			if (!minValue.equals(spinModel.getMinimum())) {
				spinModel.setMinimum(minValue);
				modifiedModel = true;
			}
			if (!maxValue.equals(spinModel.getMaximum())) {
				spinModel.setMaximum(maxValue);
				modifiedModel = true;
			}
			if (!stepSize.equals(spinModel.getStepSize())) {
				spinModel.setStepSize(stepSize);
				modifiedModel = true;
			}
			// The tool tip is rebuilt only when a bound or the step actually changed.
			if (modifiedModel) {
				updateSpinModelToolTip();
			}
		}
		
		spinner.setValue(new Double(presentedValue));
	}

	public Object getCellEditorValue() {
		// force the spinner to parse the value
		try {
			// commitEdit parses text that was typed but not yet committed; if parsing fails,
			// getValue below returns the last committed value.
			spinner.commitEdit();
		} catch (ParseException e) {
			new EnvironmentException("Coding error, please report bug to ExampleCorp", e);
		}
		// get newly entered value
		Double presentedValue = (Double) spinner.getValue();
		
		// Strip the factor away from it.
		double d = presentedValue.doubleValue()/factor;
		// The cast truncates toward zero: with factor 1.0 an entered 12.5 gives 12, and with
		// factor 10 an entered 25.0 gives 2.
		int v = (int) d;
		// The original object is returned when the integer is unchanged, so an untouched edit
		// keeps its identity and constraint.
		if (editValue == null || v != ((InformationRate)editValue).getValue().intValue()) {	
			return new InformationRate(new Integer(v));
		} else {
			return editValue;
		}		
	}
	@Override
	public void setConfig(Env config) {
		super.setConfig(config);
		String pattern = config.getString("pattern");
		if (pattern != null) {
			// The pattern is start,min,max,step with an optional fifth field for factor, for
			// example 0,0,100,0.5,10; at least four numbers are required.
			String[] params = pattern.split(",");
			double startValue = Double.parseDouble(params[0]);
			double minValue = Double.parseDouble(params[1]);
			double maxValue = Double.parseDouble(params[2]);
			double stepValue = Double.parseDouble(params[3]);	

			// Fully operational spin model
			spinModel = new SpinnerNumberModel(startValue, minValue, maxValue, stepValue);
			// The new model is also kept in spinModel, so later constraint alignment and tool tips
			// use it.
			spinner.setModel(spinModel);
			if (params.length > 4) {
				factor = Double.parseDouble(params[4]);
			}
		}
		// Runs even without a pattern, replacing the constructor's literal tip with one built from
		// the current model.
		updateSpinModelToolTip();
	}
	
	private void updateSpinModelToolTip() {
		// update the tool tip text
		StringBuilder sb = new StringBuilder("Legal values: ");
		sb.append(spinModel.getMinimum()).append(" to ");
		sb.append(spinModel.getMaximum()).append(" (");
		sb.append(spinModel.getStepSize()).append(" M steps)");
		spinner.setToolTipText(sb.toString());
	}
}
