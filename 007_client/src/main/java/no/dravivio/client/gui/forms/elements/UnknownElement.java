package no.dravivio.client.gui.forms.elements;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

import javax.swing.JComponent;
import javax.swing.JLabel;

import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;
import no.dravivio.client.gui.forms.FormUtil;
import no.dravivio.client.gui.forms.IFormElement;

/**
 * Stands in a form for a tag with no element class, or an element that failed to build; it shows
 * the tag in red.
 */
public class UnknownElement extends JLabel implements IFormElement {

    private static final long serialVersionUID = 1L;

    public UnknownElement() {
        super("?");
        setForeground(Color.red);
    }

    public JComponent getFormComponent(Component container, AxxFormModel model, AxxFormNode node, Object value) {
        if (node != null) {
            setText("<" + node.getTag() + ">");
            Object id = node.getProperty("id");
            setToolTipText("Unknown element " + node.getTag() + (id != null ? " " + id : ""));
        }
        return this;
    }

    public Object getConstraints(AxxFormNode node) {
        Rectangle r = FormUtil.getGrid(node);
        Point2D.Double w = FormUtil.getWeights(node, new Point2D.Double(0.0, 0.0));
        return new GridBagConstraints(r.x, r.y, r.width, r.height, w.x, w.y, GridBagConstraints.WEST,
                GridBagConstraints.NONE, FormUtil.getInsets(node, new Insets(0, 0, 5, 0)), 0, 0);
    }
}
