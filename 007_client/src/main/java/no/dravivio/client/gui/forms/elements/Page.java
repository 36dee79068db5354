/*
 * Top-level form page whose layout constraint is its translated id string instead of grid
 * constraints. It starts with a 10-pixel top and left empty border, which the node can remove
 * through its "border" property.
 */
package no.dravivio.client.gui.forms.elements;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;

import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;
import no.dravivio.common.lang.TranslationManager;

@SuppressWarnings("serial")
public class Page extends AbstractFormPanel {

    protected String id;

    public Page() {
        // by default has 10 pixels top and left margin
        setBorder(new EmptyBorder(10, 10, 0, 0));
    }

    @Override
    public JComponent getFormComponent(Component container, AxxFormModel model, AxxFormNode node, Object value) {
        super.getFormComponent(container, model, node, value);
        String border = (String) node.getProperty("border");

        // Boolean.valueOf returns the shared Boolean.FALSE for any string other than "true"
        // (ignoring case), so the identity check works; for example, "no" also removes the border.
        if ((border != null) && (Boolean.valueOf(border) == Boolean.FALSE)) {
            setBorder(null);
        }

        id = (String) node.getProperty("id");

        // A missing or empty id falls back to the translated "$UNTITLED".
        if (id != null && !id.equals("")) {
            id = TranslationManager.getInstance().getString(id);
        } else
            if ((id == null || id.equals(""))) {
                id = TranslationManager.getInstance().getString("$UNTITLED");
            }

        return this;
    }

    @Override
    public Object getConstraints(AxxFormNode item) {
        // Returns null until getFormComponent has set the id.
        return id;
    }
}
