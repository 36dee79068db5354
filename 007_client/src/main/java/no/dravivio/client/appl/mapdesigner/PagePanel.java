package no.dravivio.client.appl.mapdesigner;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Shows a page (a map or a form being designed) on a grey background: the page keeps its
 * preferred size, with a margin and a dark frame around it, and sits at the top left.
 */
public class PagePanel extends JPanel {
    private static final long serialVersionUID = 1L;

    /** Colour around the page. */
    public static final Color BACKGROUND = new Color(0x80, 0x80, 0x80);
    private static final int MARGIN = 10;

    public PagePanel() {
        super(new GridBagLayout());
        setBackground(BACKGROUND);
    }

    /** Puts the page (the only component of the panel). */
    public Component add(Component page) {
        removeAll();
        if (page instanceof JComponent && ((JComponent) page).getBorder() == null) {
            ((JComponent) page).setBorder(BorderFactory.createLineBorder(BACKGROUND.darker().darker()));
        }
        add(page, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(MARGIN, MARGIN, MARGIN, MARGIN), 0, 0));
        revalidate();
        return page;
    }
}
