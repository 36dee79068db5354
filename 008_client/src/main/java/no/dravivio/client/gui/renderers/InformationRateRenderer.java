/*
 * Renders an InformationRate as text in tables and forms, scaling its value by a configured factor
 * and formatting it with a configured decimal pattern.
 */
package no.dravivio.client.gui.renderers;

import java.awt.Component;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.JComponent;
import javax.swing.JTable;

import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;
import no.dravivio.client.gui.table.AxxTableRenderer;
import no.dravivio.common.Env;
import no.dravivio.im.tech.es.InformationRate;

public class InformationRateRenderer extends AxxTableRenderer {
    
    private NumberFormat ir_format;
    private double factor=1.0;
    public Component getTableCellRendererComponent(
                JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            prepareRenderer(value);
            return this;
    }

    private void prepareRenderer(Object value) {
    	// A null value leaves the current text unchanged.
    	if(value != null) {
            InformationRate v = (InformationRate)value;
            // The rate's value is cut to an int before scaling.
            double rawValue = v.getValue().intValue();
            double presentedValue = rawValue*factor;
            // Before setConfig there is no pattern, so the text falls back to the scaled number
            // followed by " M".
            if(ir_format!=null)
                this.setText(ir_format.format(presentedValue));
            else
                this.setText(presentedValue+" M");
        }
    }
     
    /**
     * Form use shares this component and the same text logic as table cells.
     */
    public JComponent getFormComponent(Component container, AxxFormModel model, AxxFormNode node, Object value) {
    	prepareRenderer(value);
        return this;
    }

    public void setConfig(Env config) {
        super.setConfig(config);
        // The entry reads "pattern" or "pattern,factor"; e.g. "0.0,0.001" turns a raw 2048 into
        // 2.048, formatted with the pattern 0.0.
        String format = config.getString("format");
        String[] params = format.split(",");
        ir_format = new DecimalFormat(params[0]);
        if(params.length>1)
            factor = Double.parseDouble(params[1]);
    }
}
