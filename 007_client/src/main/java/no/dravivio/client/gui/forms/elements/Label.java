/*
 * Builds a form text element from the node's "text", "icon", "antialias" and "tooltip" properties,
 * resolving context placeholders and translating text before showing it. The first
 * getFormComponent call picks one backing component: a word-wrapping label that reacts to
 * hyperlinks when the text starts with "<html>" or the node's fill is BOTH, or else a plain
 * JLabel. Later calls keep that choice and only refresh text, icon and tooltip. Each setter routes
 * to whichever component exists, and getConstraints reads the same choice to pick its default
 * fill.
 */
package no.dravivio.client.gui.forms.elements;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.action.CommandManager;
import no.dravivio.client.gui.addressing.Address;
import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;
import no.dravivio.client.gui.forms.FormUtil;
import no.dravivio.client.gui.forms.IFormElement;
import no.dravivio.client.gui.text.AxxWordwrapLabel;
import no.dravivio.common.lang.TranslationManager;
import no.dravivio.common.resource.ResourceService;

public class Label implements IFormElement {

    /**
     * Reset from the node's "antialias" property on every getFormComponent call.
     */
    protected boolean antialias = false;

    /**
     * Kept in a field so the hyperlink listener resolves addresses against the model from the
     * latest getFormComponent call.
     */
    private AxxFormModel model;

    /**
     * Only one of pane and label is created; a non-null pane means the wrapping variant was
     * chosen, and every setter checks it first.
     */
    private AxxWordwrapLabel pane;

    private JLabel label;

    /**
     * True until the first getFormComponent call, so the component type is fixed once and later
     * calls with different text reuse it.
     */
    private boolean initialize = true;

    public JComponent getFormComponent(Component container, final AxxFormModel model, AxxFormNode node, Object value) {
        String text = (String) node.getProperty("text");
        String icon = (String) node.getProperty("icon");
        String aa = (String) node.getProperty("antialias");
        String tip = (String) node.getProperty("tooltip");

        this.model = model;

        antialias = FormUtil.getBoolean(aa);
        // Context placeholders are resolved against the model before the result is looked up for
        // translation.
        text = TranslationManager.getInstance().getString(CommandManager.resolveContext(text, model));

        if (initialize) {
            // The default of NONE means that for plain text only an explicit BOTH fill on the node
            // selects the wrapping label.
            int fill = FormUtil.getFill(node, GridBagConstraints.NONE);
            if ((text != null && text.startsWith("<html>")) || fill == GridBagConstraints.BOTH) {
                pane = new AxxWordwrapLabel();

                pane.addHyperlinkListener(new HyperlinkListener() {
                    public void hyperlinkUpdate(HyperlinkEvent e) {
                        HyperlinkEvent.EventType type = e.getEventType();
                        Address address = new Address(e.getDescription());

                        if (address != null) {
                            if (type == HyperlinkEvent.EventType.ACTIVATED) {
                                // On activation the link's address is resolved against the current
                                // model and handed to the window's addressable for navigation.
                                String tmp = CommandManager.resolveContext(address.toString(), Label.this.model);
                                DesktopWindow app = DesktopWindow.getDesktopWindow(pane);
                                app.getAddressable().handleAddress(new Address(tmp));


                            } else if (type == HyperlinkEvent.EventType.ENTERED) {
                                // Hovering shows the resolved address in the status bar, and
                                // leaving restores the translated "$READY" text.
                                String tmp = CommandManager.resolveContext(address.toString(), Label.this.model);
                                DesktopWindow app = DesktopWindow.getDesktopWindow(pane);
                                app.setStatusText(tmp);

                            } else if (type == HyperlinkEvent.EventType.EXITED) {
                                DesktopWindow app = DesktopWindow.getDesktopWindow(pane);
                                app.setStatusText(TranslationManager.getInstance().getString("$READY"));
                            }
                        }

                    }
                });

            } else
                label = new JLabel();

            initialize = false;
        }

        setText(text);

        // A missing or empty icon path skips the image lookup and leaves any earlier icon in
        // place.
        if (icon != null && !icon.equals("")) {
            setIcon(ResourceService.getInstance().getImage(icon));
        }
        // A null tooltip leaves the previous tooltip unchanged; otherwise it gets the same
        // resolve-then-translate treatment as the text.
        if (tip != null) {
            setToolTipText(TranslationManager.getInstance().getString(CommandManager.resolveContext(tip, model)));
        }

        if (pane != null) return pane;
        return label;
    }

    public Object getConstraints(AxxFormNode node) {
        Rectangle r = FormUtil.getGrid(node);
        Point2D.Double w = FormUtil.getWeights(node, new Point2D.Double(1, 0));
        int anchor = FormUtil.getAnchor(node, GridBagConstraints.WEST);
        // Fill defaults to BOTH for the wrapping pane and HORIZONTAL for the plain label, and the
        // (1, 0) weights let the element take extra width but not height.
        int fill = FormUtil.getFill(node, pane != null ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL);

        return new GridBagConstraints(r.x, r.y, r.width, r.height, w.x, w.y, anchor, fill, FormUtil.getInsets(node, null), 0, 0);
    }

    /**
     * Requires getFormComponent to have run first, because until then neither pane nor label
     * exists.
     */
    public void setText(String text) {
        if (pane != null) {
            pane.setText(text);
        } else
            label.setText(text);
    }

    public void setVisible(boolean visible) {
        if (pane != null) {
            pane.setVisible(visible);
        } else
            label.setVisible(visible);
    }

    public void setIcon(Icon icon) {
        if (pane != null) {
            pane.setIcon(icon);
        } else
            label.setIcon(icon);

    }

    public void setToolTipText(String tooltip) {
        if (pane != null) {
            pane.setToolTipText(tooltip);
        } else
            label.setToolTipText(tooltip);
    }
}
