package no.dravivio.client.appl.formdesigner;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;

/**
 * The border of the element selected in the form designer: the element's own border (may be
 * null) inside a dashed blue frame with small handles at the corners.
 */
public class EditBorder extends AbstractBorder {
    private static final long serialVersionUID = 1L;
    private static final int GAP = 3;
    private static final Color COLOR = new Color(0, 0, 200);

    private final Border inner;

    public EditBorder(Border inner) {
        this.inner = inner;
    }

    /** The element's own border. */
    public Border getInnerBorder() {
        return inner;
    }

    public Insets getBorderInsets(Component c) {
        Insets in = inner != null ? inner.getBorderInsets(c) : new Insets(0, 0, 0, 0);
        return new Insets(in.top + GAP, in.left + GAP, in.bottom + GAP, in.right + GAP);
    }

    public Insets getBorderInsets(Component c, Insets insets) {
        Insets in = getBorderInsets(c);
        insets.set(in.top, in.left, in.bottom, in.right);
        return insets;
    }

    public boolean isBorderOpaque() {
        return false;
    }

    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        if (inner != null) {
            inner.paintBorder(c, g, x + GAP, y + GAP, width - 2 * GAP, height - 2 * GAP);
        }
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setColor(COLOR);
            g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, new float[] {2f, 2f}, 0f));
            g2.drawRect(x + 1, y + 1, width - 3, height - 3);
            int s = GAP;
            g2.fillRect(x, y, s, s);
            g2.fillRect(x + width - s, y, s, s);
            g2.fillRect(x, y + height - s, s, s);
            g2.fillRect(x + width - s, y + height - s, s, s);
        } finally {
            g2.dispose();
        }
    }
}
