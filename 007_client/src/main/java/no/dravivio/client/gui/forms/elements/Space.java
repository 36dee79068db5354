package no.dravivio.client.gui.forms.elements;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

import javax.swing.JComponent;
import javax.swing.JPanel;

import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;
import no.dravivio.client.gui.forms.FormUtil;
import no.dravivio.client.gui.forms.IFormElement;

/**
 * Empty room in a form: it takes its grid cell, "size" pixels ("width,height") large, and grows
 * by its weights.
 */
public class Space extends JPanel implements IFormElement {

    private static final long serialVersionUID = 1L;

    public Space() {
        setOpaque(false);
    }

    public JComponent getFormComponent(Component container, AxxFormModel model, AxxFormNode node, Object value) {
        String size = (String) node.getProperty("size");
        if (size != null) {
            String[] wh = size.split(",");
            int w = FormUtil.getInt(wh[0].trim(), 0);
            int h = wh.length > 1 ? FormUtil.getInt(wh[1].trim(), 0) : w;
            setPreferredSize(new Dimension(w, h));
            setMinimumSize(new Dimension(w, h));
        }
        return this;
    }

    public Object getConstraints(AxxFormNode node) {
        Rectangle r = FormUtil.getGrid(node);
        Point2D.Double w = FormUtil.getWeights(node, new Point2D.Double(0.0, 0.0));
        return new GridBagConstraints(r.x, r.y, r.width, r.height, w.x, w.y, GridBagConstraints.CENTER,
                FormUtil.getFill(node, GridBagConstraints.BOTH), FormUtil.getInsets(node, new Insets(0, 0, 0, 0)), 0, 0);
    }
}
