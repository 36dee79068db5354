/*
 * A Page used as tab content: it paints opaque white, replaces the inherited id with the
 * translated "title" property, and keeps the "icon" path. getIcon loads that path through
 * ResourceService, or returns null when no icon is set.
 */
package no.dravivio.client.gui.forms.elements;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;
import no.dravivio.client.gui.forms.IFormElement;
import no.dravivio.common.lang.TranslationManager;
import no.dravivio.common.resource.ResourceService;

public class Tab
        extends Page
        implements IFormElement
{

    private String iconPath = null;

    public JComponent getFormComponent(Component container, AxxFormModel model, AxxFormNode node, Object value)
    {
        JComponent comp = super.getFormComponent(container, model, node, value);
        comp.setOpaque(true);
        comp.setBackground(Color.WHITE);
        // Overwritten after the super call, so the translated title wins over whatever id Page
        // set.
        id = (String) node.getProperty("title");
        id = TranslationManager.getInstance().getString(id);
        iconPath = (String) node.getProperty("icon");
        return comp;
    }

    public ImageIcon getIcon()
    {
        if (iconPath != null)
            return ResourceService.getInstance().getImage(iconPath);
        else
            return null;
    }
}
