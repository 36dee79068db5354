/*
 * Gives forms a transparent panel with a GridBagLayout that child elements are placed into;
 * getFormComponent ignores its arguments and returns the panel itself.
 */
package no.dravivio.client.gui.forms.elements;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;
import no.dravivio.client.gui.forms.FormUtil;
import no.dravivio.client.gui.forms.IFormElement;

public class Form extends JPanel implements IFormElement{

    public Form() {
        super(new GridBagLayout());
        setOpaque(false);
    }

    @Override
	public JComponent getFormComponent(Component container, AxxFormModel model, AxxFormNode node, Object value) {
        return this;
    }

    /* (non-Javadoc)
     * @see no.dravivio.client.gui.forms.IFormElement#getConstraints(no.dravivio.client.gui.forms.AxxFormNode)
     */
    @Override
	public Object getConstraints(AxxFormNode item) {
        java.awt.Rectangle r = FormUtil.getGrid(item);
        // Unlike most other elements, the panel grows both ways by default (weights 1,1), while
        // its anchor and fill are fixed and not read from the node.
        java.awt.geom.Point2D.Double w = FormUtil.getWeights(item, new java.awt.geom.Point2D.Double(1D,1D));

        return new GridBagConstraints(
                r.x, r.y ,
                r .width, r.height,
                w.x, w.y,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
            FormUtil.getInsets(item, null),0,0);
    }
}
