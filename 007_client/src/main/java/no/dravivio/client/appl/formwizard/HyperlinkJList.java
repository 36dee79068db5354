/*
 * A JList that draws every cell with one shared AxxStepHyperlink renderer and tracks the mouse to
 * highlight the cell whose text is under the pointer. mouseMoved hit-tests that text, stores the
 * cell index in item, switches to the hand cursor and repaints both the old and the new cell.
 * getListCellRendererComponent then marks that cell active. The outer isSelected field carries the
 * selection flag from getListCellRendererComponent to the paintComponent call that follows it.
 * setBounds re-runs the UI layout so that cell heights, which follow the list width, are measured
 * again.
 */
package no.dravivio.client.appl.formwizard;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;
import javax.swing.plaf.basic.BasicListUI;

public class HyperlinkJList extends JList {
    private static final int MARGIN = 10;

    private boolean isSelected;

    /**
     * updateLayoutState is protected in BasicListUI. This override makes it public so setBounds
     * can call it from the list.
     */
    private class SidebarUI extends BasicListUI {
        @Override
        public void updateLayoutState() {
            super.updateLayoutState();
        }
    }

    /**
     * One instance paints every cell and is also used by mouseMoved for hit testing, so its text
     * and size always belong to the cell last configured.
     */
    private class Renderer extends AxxStepHyperlink implements ListCellRenderer {
        public Renderer() {
            setBorder(new EmptyBorder(5, MARGIN, 5, MARGIN));
            setFocusPainted(false);
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // Reads the outer list's field, set by the last getListCellRendererComponent call, not
            // the JList selection model.
            if (isSelected) {
                Color c = getSelectionBackground();
                int alpha = c.getAlpha();
                // The top of the gradient is 60 alpha lighter, clamped at 0. An opaque selection
                // colour (alpha 255) fades from 195 at the top to 255 at the bottom.
                alpha = Math.max(alpha - 60, 0);
                Color top = new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
                Paint p = new GradientPaint(new Point(0, 0), top, new Point(0, getHeight()), c, false);

                g2.setPaint(p);
                // MARGIN doubles as the arc width and height of the rounded corners.
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), MARGIN, MARGIN);

                g2.setPaint(c);
                // The outline uses width and height minus 1 so its right and bottom edges stay
                // inside the component.
                g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, MARGIN, MARGIN);
            }

            // The superclass paints the text after the background so the text lies on top of it.
            super.paintComponent(g);
        }

        @Override
        public Dimension getPreferredSize() {
            Dimension size = super.getPreferredSize();
            // the list width decides the cell width
            size.width = 0;
            return size;
        }

        public Component getListCellRendererComponent(JList list, Object value, int index,
                boolean isSelected, boolean cellHasFocus) {
            // Cell width is the list width minus the renderer border's side insets. With the
            // EmptyBorder of 10 on each side, a 200-wide list gives 180.
            int width = HyperlinkJList.this.getWidth();
            Border b = getBorder();
            if (b != null) {
                Insets i = b.getBorderInsets(HyperlinkJList.this);
                width -= i.left + i.right;
            }

            // The parameter shadows the field, so the outer instance must be named to store the
            // flag that paintComponent reads.
            HyperlinkJList.this.isSelected = isSelected;

            setText(value != null ? value.toString() : "");

            // first set size to very large, then layout the rest to calculate new value...
            setSize(new Dimension(width, 1000));
            // Height is the preferred height measured once the width has been fixed.
            setSize(new Dimension(width, getPreferredSize().height));

            // item is the hovered index from mouseMoved, and -1 matches no cell, so at most one
            // cell is active.
            setActive(item == index);

            return this;
        }
    }

    private Renderer renderer = new Renderer();
    /**
     * Last hovered index, kept so its cell can be repainted when the hover moves away.
     */
    int oldItem = -1;
    /**
     * Index of the cell whose text is under the pointer, or -1 when there is none.
     */
    int item = -1;

    private MouseInputListener mouseListener = new MouseInputAdapter() {
        @Override
        public void mouseMoved(MouseEvent e) {
            // For an empty list the index is -1, getCellBounds returns null and the event is
            // skipped.
            int index = locationToIndex(e.getPoint());

            Rectangle rect = getCellBounds(index, index);
            if (rect != null) {
                Object value = getModel().getElementAt(index);
                // The renderer gets this cell's text and bounds so the hit test uses the same
                // layout that is painted.
                renderer.setText(value != null ? value.toString() : "");
                renderer.setBounds(rect);

                // Converts the pointer position into coordinates relative to the cell.
                int x = e.getX() - rect.x;
                int y = e.getY() - rect.y;
                if (renderer.isMouseOverText(x, y)) {
                    item = index;
                    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                }
                else {
                    item = -1;
                    setCursor(Cursor.getDefaultCursor());
                }

                repaint(rect);

                // The previous cell is repainted too so its highlight is cleared.
                if (oldItem != -1) {
                    rect = getCellBounds(oldItem, oldItem);
                    repaint(rect);
                }

                oldItem = item;
            }
        }

        @Override
        public void mouseExited(MouseEvent e) {
            // Clears the hover and repaints the last hovered cell. oldItem and the cursor are left
            // unchanged.
            if (oldItem != -1) {
                Rectangle rect = getCellBounds(oldItem, oldItem);
                item = -1;
                repaint(rect);
            }
        }
    };

    public HyperlinkJList() {
        // Starts with an empty DefaultListModel.
        this(new DefaultListModel());
    }

    public HyperlinkJList(ListModel model) {
        super(model);

        // setBounds casts getUI() to SidebarUI, so the UI installed here must stay a SidebarUI.
        setUI(new SidebarUI());
        // Non-opaque so the parent shows around the rounded selection shapes.
        setOpaque(false);
        setCellRenderer(renderer);

        // track the mouse to show the hand cursor over link text...
        addMouseMotionListener(mouseListener);
        // Both registrations are needed: the motion listener delivers mouseMoved and the mouse
        // listener delivers mouseExited.
        addMouseListener(mouseListener);
    }

    @Override
    public void setBounds(int x, int y, int w, int h) {
        // Cell heights depend on the list width, so the cached layout is recomputed after every
        // bounds change.
        super.setBounds(x, y, w, h);
        ((SidebarUI) getUI()).updateLayoutState();
    }
}
