package no.dravivio.client.gui.forms;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * Flat tabs for the form and wizard pages: the tabs and the content border are drawn in the
 * given border colour, the selected tab in the page background.
 */
public class TabbedPaneUI extends BasicTabbedPaneUI {

    private Color borderColor;
    private Color background;

    public TabbedPaneUI(Color borderColor, Color background) {
        this.borderColor = borderColor;
        this.background = background;
    }

    protected void installDefaults() {
        super.installDefaults();
        tabAreaInsets = new Insets(2, 2, 0, 2);
        contentBorderInsets = new Insets(1, 1, 1, 1);
    }

    protected void paintTabBackground(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h,
            boolean isSelected) {
        g.setColor(isSelected ? background : background.darker());
        g.fillRect(x, y, w, h);
    }

    protected void paintTabBorder(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h,
            boolean isSelected) {
        g.setColor(borderColor);
        g.drawLine(x, y + h, x, y);
        g.drawLine(x, y, x + w, y);
        g.drawLine(x + w, y, x + w, y + h);
    }

    protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex) {
        int width = tabPane.getWidth();
        int height = tabPane.getHeight();
        Insets insets = tabPane.getInsets();
        int tabAreaHeight = calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight);
        int x = insets.left;
        int y = insets.top + (tabPlacement == TOP ? tabAreaHeight : 0);
        int w = width - insets.right - insets.left;
        int h = height - insets.top - insets.bottom - tabAreaHeight;
        g.setColor(borderColor);
        g.drawRect(x, y, w - 1, h - 1);
    }

    protected void paintFocusIndicator(Graphics g, int tabPlacement, java.awt.Rectangle[] rects, int tabIndex,
            java.awt.Rectangle iconRect, java.awt.Rectangle textRect, boolean isSelected) {
    }
}
