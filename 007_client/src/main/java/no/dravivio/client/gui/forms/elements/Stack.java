/*
 * Shows one of several named pages in a CardLayout, with an empty label card as the fallback.
 * getFormComponent reads the node's translated "selected" page name and the "field" key, and add
 * shows a page as soon as its name matches that selected name. handleEvent turns incoming data
 * into a page name: a row map, an enum or a plain string. It then follows the page node's
 * "reference" property to a linked page, or shows the blank card when the name is unknown.
 */
package no.dravivio.client.gui.forms.elements;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;
import no.dravivio.client.gui.forms.FormUtil;
import no.dravivio.client.gui.forms.IFormElement;
import no.dravivio.client.gui.forms.ITargetable;
import no.dravivio.common.lang.TranslationManager;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxStringEnum;

public class Stack
        extends JPanel
        implements ITargetable, IFormElement
{

    /**
     * Card name of the empty label; this is the page shown whenever incoming data does not resolve
     * to a known page.
     */
    private static final String BLANK = "Stack.#blank_page#";
    private AxxFormModel model;
    private String selected;
    private CardLayout cardLayout;
    private String field;
    /**
     * TreeSet of every constraint passed to add, BLANK included, so all constraints must be
     * mutually comparable, such as all Strings.
     */
    private Set pages;

    public Stack()
    {
        setOpaque(false);
        cardLayout = new CardLayout();
        setLayout(cardLayout);
        pages = new TreeSet();
        // This goes through the overridden add, so BLANK is also recorded in pages; selected is
        // still null here, so nothing is shown.
        add(new JLabel(""), BLANK);
    }

    public JComponent getFormComponent(Component container, AxxFormModel model, AxxFormNode node, Object value)
    {
        this.model = model;
        selected = (String) node.getProperty("selected");
        // Translated so it matches the translated page names that arrive as constraints in add.
        selected = TranslationManager.getInstance().getString(selected);
        field = (String) node.getProperty("field"); // field to select page on from table handling.
        return this;
    }

    public Object getConstraints(AxxFormNode node)
    {
        Rectangle r = FormUtil.getGrid(node);
        Point2D.Double w = FormUtil.getWeights(node, new Point2D.Double(1, 0));
        int anchor = FormUtil.getAnchor(node, GridBagConstraints.NORTHWEST);
        int fill = FormUtil.getFill(node, GridBagConstraints.BOTH);
        return new GridBagConstraints(r.x, r.y, r.width, r.height, w.x, w.y, anchor, fill, FormUtil
                .getInsets(node, null), 0, 0);
    }

    /**
     * Records every constraint, but only a String constraint equal to selected switches the card;
     * pages added before getFormComponent sets selected are never shown by this path.
     */
    public void add(Component component, Object constraints)
    {
        pages.add(constraints);
        super.add(component, constraints);
        if (constraints instanceof String)
        {
            if (constraints.equals(selected))
            {
                cardLayout.show(this, (String) constraints);
            }
        }
    }

    public void handleEvent(AxxFormNode source, Object data)
    {
        // Null data keeps BLANK and ends with the blank card.
        Object page = BLANK;
        if (data != null)
        {
            if (data instanceof Map)
            {
                try
                {
                    // For a row map, the value under the configured field key decides the page: an
                    // AxxEnum gives its id, an AxxStringEnum its label, and any other value keeps
                    // BLANK.
                    Object value = ((Map) data).get(field);
                    if (value instanceof AxxEnum)
                    {
                        page = ((AxxEnum) value).getId();
                    } else if (value instanceof AxxStringEnum)
                    {
                        page = ((AxxStringEnum) value).getLabel();
                    }
                } catch (Exception e)
                {
                    // A failure while reading the map is reported as a missing "field" argument,
                    // and the page stays BLANK.
                    DesktopWindow
                            .getDesktopWindow(this)
                            .getApplicationContext()
                            .showErrorDialog(TranslationManager.getInstance().getFormattedString("$FormViewer.MISSING_ARGUMENT", new Object[]{"field"}));
                }
            } else if (data instanceof AxxEnum)
            {
                page = ((AxxEnum) data).getId();
            } else if (data instanceof AxxStringEnum)
            {
                page = ((AxxStringEnum) data).getLabel();
            } else if (data instanceof String)
            {
                page = data;
            } else
            {
                // Unsupported data types show an error and fall through with BLANK.
                DesktopWindow
                        .getDesktopWindow(this)
                        .getApplicationContext()
                        .showErrorDialog(TranslationManager.getInstance().getString("$FormViewer.TARGET_NOT_SUPPORTED"));
            }
        }
        // NOTE, if the page is linked, use linked node to select page with.
        if (pages.contains(page))
        {
            // The hosting node.
            AxxFormNode node = model.getNode((String) page);
            // If linked, change page to linked page.
            if (node != null)
            {
                // A known page whose node has a "reference" to another known page is redirected,
                // e.g. page "A" with reference "B" shows card "B"; an unknown reference keeps "A".
                String ref = (String) node.getProperty("reference");
                if (ref != null && pages.contains(ref))
                {
                    page = ref;
                }
            } else
            {
                // A name found in pages but with no node in the model still falls back to the
                // blank card.
                page = BLANK;
            }
        } else
        {
            page = BLANK;
        }
        // toString gives the card name CardLayout looks up, whatever object the page value holds.
        cardLayout.show(this, page.toString());
    }
}
