package no.dravivio.client.appl.formwizard;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.SwingUtilities;

import no.dravivio.client.gui.AxxHyperlink;

/**
 * A step of a wizard shown as a hyperlink: the active step (the one the mouse is over) is
 * drawn highlighted and underlined, and the text area can be hit-tested.
 */
public class AxxStepHyperlink extends AxxHyperlink {
    private static final long serialVersionUID = 1L;

    private static final Color ACTIVE = Color.blue;

    private boolean active = false;
    private boolean focusPainted = true;
    private Color normal;

    public AxxStepHyperlink() {
        super();
    }

    public AxxStepHyperlink(String text) {
        super(text);
    }

    /** Draws the step highlighted and underlined (or normal). */
    public void setActive(boolean active) {
        if (this.active != active) {
            if (active) {
                normal = getForeground();
                setForeground(ACTIVE);
            } else if (normal != null) {
                setForeground(normal);
            }
            this.active = active;
        }
    }

    public boolean isActive() {
        return active;
    }

    public boolean isUnderlineOn() {
        return active || super.isUnderlineOn();
    }

    /** Whether a focus mark is drawn. */
    public void setFocusPainted(boolean painted) {
        focusPainted = painted;
    }

    public boolean isFocusPainted() {
        return focusPainted;
    }

    /**
     * True when the point (in this component's coordinates) lies on the text.
     */
    public boolean isMouseOverText(int x, int y) {
        String text = getText();
        if (text == null || text.length() == 0) {
            return false;
        }
        FontMetrics fm = getFontMetrics(getFont());
        Insets in = getInsets();
        Rectangle view = new Rectangle(in.left, in.top, getWidth() - in.left - in.right,
                getHeight() - in.top - in.bottom);
        Rectangle icon = new Rectangle();
        Rectangle textRect = new Rectangle();
        SwingUtilities.layoutCompoundLabel(this, fm, text, getIcon(), getVerticalAlignment(),
                getHorizontalAlignment(), getVerticalTextPosition(), getHorizontalTextPosition(), view, icon,
                textRect, getIconTextGap());
        return textRect.contains(x, y);
    }
}
