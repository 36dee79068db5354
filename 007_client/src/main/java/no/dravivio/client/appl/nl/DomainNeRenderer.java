/*
 * Draws domain and NE entries for the combo box as an icon and label, indented by a spacer on the
 * left. getListCellRendererComponent() sets the selection colours and then lets getComponent()
 * pick the text and icon by value type. DomainNeNode values use their MOID's icon and label,
 * NotExprFilter values show "Custom Scope", and Domain values show their name. Anything else,
 * including null, shows its text or the no-selection text.
 */
package no.dravivio.client.appl.nl;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

import no.dravivio.client.gui.AxxSpace;
import no.dravivio.client.gui.GUIConstants;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.im.common.Domain;
import no.dravivio.mgt.notification.filter.NotExprFilter;

/**
 * Renderer for rendering domains and NEs.
 */
class DomainNeRenderer extends JPanel implements ListCellRenderer {
    private static ImageIcon multiIcon = ResourceService.getInstance().getImage("MultiNE.gif");

    private static ImageIcon filterIcon = ResourceService.getInstance().getImage("FilterNE.gif");

    private AxxSpace space = new AxxSpace();

    private JLabel label = new JLabel();

    private String noSelectionText;

    private boolean noIconOnNoSelection;

    public DomainNeRenderer() {
        this(null, false);
    }

    public DomainNeRenderer(String noSelectionText, boolean noIconOnNoSelection) {
        setLayout(new BorderLayout());
        add(space, BorderLayout.WEST);
        add(label, BorderLayout.CENTER);
        label.setBorder(GUIConstants.NO_CELL_BORDER);
        label.setOpaque(false);
        space.setOpaque(false);
        // The panel paints the background, while the label and spacer stay transparent so that
        // colour shows through them.
        setOpaque(true);
        this.noSelectionText = noSelectionText;
        this.noIconOnNoSelection = noIconOnNoSelection;
    }

    /** Sets the label's text forecolor. */
    @Override
    public void setForeground(Color color) {
        // Swing can call setForeground from the JPanel constructor, before the field initializers
        // have created the label, so a null label is skipped.
        if (label != null) {
            label.setForeground(color);
        }
    }

    private void setIcon(Icon icon) {
        label.setIcon(icon);
    }

    private void setText(String text) {
        label.setText(text);
    }

    protected Component getComponent(Object value, boolean indent) {
        int level = 0;

        if (value instanceof DomainNeNode) {
            DomainNeNode neNode = (DomainNeNode) value;
            if (indent) {
                level = neNode.getLevel();
            }

            // Width is level * 10 pixels; for example, level 2 gives a 20 pixel indent. Every
            // branch sets the width because the spacer is reused across rows.
            space.setPreferredSize(new Dimension((level) * 10, 0));
            // The node's MOID must be a GUIMOID, or this cast throws.
            GUIMOID guiMoid = (GUIMOID) neNode.getMoid();
            setIcon(guiMoid.getIcon());
            setText(guiMoid.getLabel());
        } else if (value instanceof NotExprFilter) {
            space.setPreferredSize(new Dimension((level) * 10, 0));
            setText("Custom Scope");
            setIcon(filterIcon);
        } else if (value instanceof Domain) {
            Domain d = (Domain) value;
            space.setPreferredSize(new Dimension((level) * 10, 0));
            setText(d.getName());
            setIcon(multiIcon);
        } else {
            space.setPreferredSize(new Dimension((level) * 10, 0));
            // A null value shows noSelectionText. The icon is removed only when
            // noIconOnNoSelection is set.
            setText((value != null) ? value.toString() : noSelectionText);
            setIcon(noIconOnNoSelection ? null : multiIcon);
        }
        return this;
    }

    /** List renderer */
    public Component getListCellRendererComponent(JList list, Object value, int index,
            boolean isSelected, boolean hasFocus) {
        setBackground(isSelected ? AxxTable.SELECTION_BACKGROUND : AxxTable.BACKGROUND);
        setForeground(isSelected ? AxxTable.SELECTION_FOREGROUND : AxxTable.FOREGROUND);
        // JComboBox renders its closed display with index -1, so only rows in the popup list are
        // indented.
        return getComponent(value, index > -1);
    }
}
