/*
 * Form element that lays out a one-row panel of three cells: a fixed "MAC" caption, an editable
 * field, and a ":xx:xx" suffix caption. The panel itself is returned as the component and is not
 * tied to the model or node; only getConstraints reads node properties, for GridBag placement.
 * cleanUp has nothing to release.
 */
package no.dravivio.client.gui.forms.elements;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;
import no.dravivio.client.gui.forms.FormUtil;
import no.dravivio.client.gui.forms.IFormElement;
import no.dravivio.client.gui.text.MaskCharDocument;
import no.dravivio.common.ICleanUp;

public class MacTableSearch extends JPanel implements IFormElement, ICleanUp {

    private static final long serialVersionUID = -8449278758514293029L;

    /**
     * @see no.dravivio.client.gui.forms.IFormElement#getConstraints(no.dravivio.client.gui.forms.AxxFormNode)
     */
    public Object getConstraints(AxxFormNode node) {
        Rectangle r = FormUtil.getGrid(node);
        // Zero default weights keep the panel at its preferred size unless the node sets weights.
        Point2D.Double w = FormUtil.getWeights(node, new Point2D.Double(0, 0));
        int anchor = FormUtil.getAnchor(node, GridBagConstraints.WEST);
        int fill = FormUtil.getFill(node, GridBagConstraints.HORIZONTAL);

        return new GridBagConstraints(r.x, r.y, r.width, r.height, w.x, w.y, anchor, fill, FormUtil.getInsets(node, null), 0, 0);
    }


    public JComponent getFormComponent(Component container, AxxFormModel model, AxxFormNode node, Object value) {
        // GridLayout(1, 3) gives the caption, field and suffix equal widths in a single row.
        this.setLayout(new GridLayout(1, 3));

        JLabel label = new JLabel("MAC");
        this.add(label);

        JTextField textField = this.getMacField();
        this.add(textField);

        JLabel label2 = new JLabel(":xx:xx");
        this.add(label2);


        return this;
    }

    /**
     * @see no.dravivio.common.ICleanUp#cleanUp()
     */
    public void cleanUp() {
        // do nothing
    }

    private JTextField getMacField() {
        // The document is built from a mask of colon, hex digits in both cases and 'x', with 17 as
        // its size argument; the field starts with "00:00:00:00" and is 11 columns wide.
        JTextField retval = new JTextField(new MaskCharDocument(":0123456789ABCDEFabcdefx", 17), "00:00:00:00", 11);
        retval.setHorizontalAlignment(JTextField.CENTER);

        ActionMap map = retval.getActionMap();
        Action action = map.get("set-read-only");
        System.out.println(action.getClass().getName());

        return retval;
    }
}
