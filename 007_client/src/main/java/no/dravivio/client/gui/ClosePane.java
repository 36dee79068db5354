package no.dravivio.client.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import no.dravivio.client.gui.border.ClosePaneBorder;
import no.dravivio.client.gui.toolbar.AxxBasicToolbar;

/**
 * Panel with a title bar and a close button, wrapping a single component.
 */
public class ClosePane extends JPanel {
    /**
     * Shared zero insets returned by getInsets, so no space is reserved around the title bar or
     * content.
     */
    private static final Insets INSETS = new Insets(0, 0, 0, 0);
    private static final ClosePaneBorder BORDER = new ClosePaneBorder();

    GridBagLayout gridBagLayout1 = new GridBagLayout();
    TitlePanel titlePane = new TitlePanel();
    GridBagLayout gridBagLayout2 = new GridBagLayout();
    JLabel title = new JLabel();
    Close close = new Close();

    private AxxBasicToolbar controls = new AxxBasicToolbar();
    private boolean focus = false;
    private DesktopWindow window;
    private Component comp;
    private JComponent focusableComponent;

    /**
     * MouseListener that will cause the parent SplitPane to toggle the
     * expanded state of this component.
     */
    private MouseListener mouseListener = new MouseAdapter() {
        // A double click toggles expansion in the nearest SplitPane ancestor. The child passed is
        // the one directly under that SplitPane, which may be an ancestor of this pane. With no
        // SplitPane above, nothing happens.
        public void mouseClicked(MouseEvent e) {
            Container parent = ClosePane.this.getParent(), content;
            if (e.getClickCount() >= 2) {
                if (!(parent instanceof SplitPane)) {
                    // See if it is a relative child by going up the hierarchy tree
                    while (true) {
                        if (parent == null) return;
                        content = parent;
                        parent = parent.getParent();
                        if (parent instanceof SplitPane) break;
                    }
                    ((SplitPane) parent).toggleExpand(content);
                } else
                    ((SplitPane) parent).toggleExpand(ClosePane.this);
            }
        }
    };


    public ClosePane() {
        setLayout(new BorderLayout());
        title.setOpaque(false);
        title.setBorder(new EmptyBorder(1, 1, 1, 0));
        title.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                title_mousePressed();
            }
        });
        close.setOpaque(false);
        titlePane.setOpaque(true);
        // The width of 10 is only a minimum, because BorderLayout.CENTER stretches the label. The
        // height is the desktop font size plus 6 pixels.
        title.setPreferredSize(new Dimension(10, DesktopWindow.getFont().getSize() + 6));
        title.addMouseListener(mouseListener);

        titlePane.setLayout(new BorderLayout());
        titlePane.add(title, BorderLayout.CENTER);

        controls.setFloatable(false);
        controls.setRollover(true);
        controls.add(close);
        controls.setOpaque(false);
        controls.setBorder(null);

        titlePane.add(controls, BorderLayout.EAST);
        titlePane.setBorder(BORDER);
        add(titlePane, BorderLayout.NORTH);
    }

    public ClosePane(String title) {
        this();
        setText(title);
    }

    public ClosePane(String title, Component comp) {
        this();
        setText(title);
        setComponent(comp);
    }

    public ClosePane(String title, Component comp, ActionListener listener) {
        this();
        setText(title);
        setComponent(comp);
        addActionListener(listener);
    }

    /**
     * @param listener added to the close button
     * @param owner    the DesktopWindow this component is the title pane of
     */
    public ClosePane(String title, Component comp, ActionListener listener, DesktopWindow owner) {
        this();
        setOwner(owner);

        setText(title);
        setComponent(comp);
        addActionListener(listener);
    }

    /**
     * Sets the DesktopWindow which this is a title pane of. The DesktopWindow
     * will be notified through postAppFocus if this ClosePane gets focus. The
     * DesktopWindow might have to adjust the current application in the
     * Desktop.
     */
    public void setOwner(DesktopWindow dw) {
        window = dw;
    }

    /**
     * Get the DesktopWindow which this is a title pane of.
     *
     * @see #setOwner
     */
    public DesktopWindow getOwner() {
        return window;
    }

    /**
     * set the JComponent that ought to get focus when this ClosePane is focused.
     */
    public void setFocusableComponent(JComponent comp) {
        focusableComponent = comp;
    }

    /**
     * Get the JComponent that will get focus when this ClosePane is focused.
     */
    public JComponent getFocusableComponent() {
        return focusableComponent;
    }

    public void addActionListener(ActionListener l) {
        close.addActionListener(l);
    }

    public void removeActionListener(ActionListener l) {
        close.removeActionListener(l);
    }


    /**
     * To ensure that there is no border.
     */
    public Insets getInsets() {
        return INSETS;
    }

    /**
     * Replaces any earlier component in the CENTER slot and returns the one passed in.
     */
    public Component setComponent(Component comp) {
        if (this.comp != null) {
            remove(this.comp);
        }
        add(comp, BorderLayout.CENTER);
        this.comp = comp;
        return comp;
    }

    public Component getComponent() {
        return comp;
    }

    public String getText() {
        // Strips the single leading space that setText adds as padding, so the two must change
        // together.
        return title.getText().length() > 0 ? title.getText().substring(1) : "";
    }

    public Component getCloseButton() {
        return close;
    }

    public Component getTitleComponent() {
        return titlePane;
    }

    public void setText(String text) {
        title.setText(" " + text);
    }

    public boolean hasFocus() {
        return focus;
    }

    /**
     * Acts only on a real change. Repainting and listener calls are deferred to the event thread,
     * which reads the focus field as it is when the task runs.
     */
    public void setFocus(boolean foc) {
        if (focus != foc) {
            focus = foc;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    title.setForeground(focus ? SystemColor.activeCaptionText : SystemColor.controlText);

                    // update gradient background
                    if (focus) {
                        // The gradient runs from the active caption colour at the left edge to the
                        // panel background at the title bar's current width.
                        titlePaint = new GradientPaint(new Point(0, 0),
                                SystemColor.activeCaption, new Point(titlePane.getWidth(), 0),
                                getBackground(), false);
                        titlePane.oldWidth = titlePane.getWidth();

                    } else {
                        titlePaint = getBackground();
                    }
                    ClosePane.this.titlePane.repaint();

                    // if got focus, notify all FocusListeners and
                    // possibly pass focus to a JComponent so that keyboard accelerators work
                    if (focus) {
                        // Listeners are notified first, and then keyboard focus moves to the
                        // focusable component so its accelerators work.
                        fireFocusGained();
                        if (focusableComponent != null) {
                            focusableComponent.requestFocus();
                        }
                    } else {
                        fireFocusLost();
                    }
                }
            });
        }
    }

    /**
     * Shared by setFocus and TitlePanel. It starts as the plain background, matching the unfocused
     * state.
     */
    private Paint titlePaint = getBackground();

    class TitlePanel extends JPanel {
        private int oldWidth;

        public void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g;
            g2.setPaint(titlePaint);
            Rectangle bounds = getBounds();
            g2.fill(bounds);
        }

        /**
         * When the width of the title pane changes while focused, the gradient
         * background is rebuilt to span the new width.
         */
        public void setBounds(int x, int y, int w, int h) {
            // oldWidth is tracked only while focused. After an unfocused resize, the gradient
            // comes from the width read in setFocus.
            if (focus && w != oldWidth) {
                titlePaint = new GradientPaint(new Point(0, 0),
                        SystemColor.activeCaption, new Point(w, 0),
                        getBackground(), false);
                oldWidth = w;
            }
            super.setBounds(x, y, w, h);
        }


        /**
         * Mirrors the four-argument setBounds, because layout code may call either overload.
         */
        public void setBounds(Rectangle r) {
            int w = (int) r.getWidth();
            if (focus && w != oldWidth) {
                titlePaint = new GradientPaint(new Point(0, 0),
                        SystemColor.activeCaption, new Point(w, 0),
                        getBackground(), false);
                oldWidth = w;
            }
            super.setBounds(r);
        }
    }


    /**
     * With an owner, focus goes through the DesktopWindow so it can update the current
     * application. Otherwise the pane focuses itself.
     */
    void title_mousePressed() {
        if (window != null) {
            window.postAppFocus();
        } else {
            setFocus(true);
        }
    }


    /**
     * Fire focus gained to all focus listeners.
     */
    protected void fireFocusGained() {
        // Listeners are called directly with a synthetic event. Nothing is dispatched through the
        // AWT event queue.
        FocusListener[] list = getFocusListeners();
        FocusEvent e = new FocusEvent(this, FocusEvent.FOCUS_GAINED);
        for (int i = 0; i < list.length; i++) {
            list[i].focusGained(e);
        }
    }


    /**
     * Fire focus lost to all focus listeners.
     */
    protected void fireFocusLost() {
        FocusListener[] list = getFocusListeners();
        FocusEvent e = new FocusEvent(this, FocusEvent.FOCUS_LOST);
        for (int i = 0; i < list.length; i++) {
            list[i].focusLost(e);
        }
    }
}
