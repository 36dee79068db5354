/*
 * Paints a raised frame on the top, left and right edges of a close pane, with shadow color on the
 * outer lines and highlight just inside, and leaves the bottom open.
 */
package no.dravivio.client.gui.border;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.SystemColor;

import javax.swing.border.EmptyBorder;

import no.dravivio.common.GUIUtil;

/**
 * EmptyBorder for close panes.
 */
public class ClosePaneBorder extends EmptyBorder {
    public ClosePaneBorder() {
        // Insets are top 2, left 2, bottom 0, right 2, which match the edges painted below.
        super(2, 2, 0, 2);
    }

    /**
     * Draws from 0,0 and ignores x and y, so the border assumes it starts at the component's
     * origin.
     */
    public void paintBorder(Component c, java.awt.Graphics g, int x, int y, int width, int height) {
        g.setColor(SystemColor.controlShadow);
        g.drawLine(0, 0, 0, height - 1);
        g.drawLine(1, 0, width - 1, 0);

        // With IS_XP set, the right shadow goes on the last column; otherwise it moves one column
        // in and the highlight takes the last column.
        if (GUIUtil.IS_XP) {
            g.drawLine(width - 1, 1, width - 1, height - 1);
        } else {
            g.drawLine(width - 2, 1, width - 2, height - 1);
        }

        g.setColor(SystemColor.controlLtHighlight);
        g.drawLine(1, 1, 1, height - 1);
        g.drawLine(1, 1, width - 3, 1);

        if (!GUIUtil.IS_XP) {
            g.drawLine(width - 1, 0, width - 1, height - 1);
        }
    }
}
