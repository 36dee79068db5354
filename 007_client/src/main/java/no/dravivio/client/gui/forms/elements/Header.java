/*
 * Shows a labelled separator whose text is the node's title, looked up through the translation
 * manager; the layout defaults let it stretch across its row.
 */
package no.dravivio.client.gui.forms.elements;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JComponent;

import no.dravivio.client.gui.AxxLabelSeparator;
import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;
import no.dravivio.client.gui.forms.FormUtil;
import no.dravivio.client.gui.forms.IFormElement;
import no.dravivio.common.lang.TranslationManager;

/**
 * En header er som en undergruppe. Type header
 */
public class Header extends AxxLabelSeparator implements IFormElement {
    /**
     * Starts with an empty label; the text is set only once getFormComponent runs.
     */
    public Header() {
        super("");
    }

    @Override
	public JComponent getFormComponent(Component container, AxxFormModel model, AxxFormNode node, Object value) {
        String name = (String)node.getProperty("title");
        setText(TranslationManager.getInstance().getString(name));
        return this;
    }

    /* (non-Javadoc)
     * @see no.dravivio.client.gui.forms.IFormElement#getConstraints(no.dravivio.client.gui.forms.AxxFormNode)
     */
    @Override
	public Object getConstraints(AxxFormNode node) {
        java.awt.Rectangle r = FormUtil.getGrid(node);
        // Horizontal weight 1 and vertical weight 0: the header takes spare width but no spare
        // height.
        java.awt.geom.Point2D.Double w = FormUtil.getWeights(node, new java.awt.geom.Point2D.Double(1D,0D));
        int anchor = FormUtil.getAnchor(node, GridBagConstraints.WEST);
        int fill = FormUtil.getFill(node, GridBagConstraints.HORIZONTAL);
        return new GridBagConstraints(r.x, r.y ,r .width, r.height, w.x, w.y,
                anchor, fill, FormUtil.getInsets(node, new Insets(0,0,0,10)), 0,0);
    }
}
