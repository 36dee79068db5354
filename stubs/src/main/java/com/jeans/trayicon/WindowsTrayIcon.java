/*
 * Stand-in for com.jeans.trayicon.WindowsTrayIcon of the TrayIcon library (Windows native, not
 * served by any registry): an icon in the system tray, shown through java.awt.SystemTray where
 * the platform has one, else in a small window at the lower right corner of the screen (the
 * icon and its tool tip text, the popup menu on a mouse click).
 */
package com.jeans.trayicon;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;

/**
 * A tray icon with a tool tip and a popup menu.
 */
public class WindowsTrayIcon {
    private static final Set<String> RUNNING = new HashSet<String>();
    private static final Set<WindowsTrayIcon> SHOWN = new HashSet<WindowsTrayIcon>();

    /** The icon of the system tray, null where the platform has none. */
    private final TrayIcon icon;
    /** Where the platform has no tray: the window that shows the icon and its text. */
    private JWindow window;
    private JLabel label;
    private TrayIconPopup popup;
    private Image image;
    private String toolTipText;

    /**
     * True when an application of the name has set up its tray icon in this process.
     */
    public static synchronized boolean isRunning(String appName) {
        return RUNNING.contains(appName);
    }

    /**
     * Sets up the tray for the application; fails where there is no display.
     */
    public static synchronized void initTrayIcon(String appName) {
        if (GraphicsEnvironment.isHeadless()) {
            throw new UnsupportedOperationException("No display for a tray icon");
        }
        RUNNING.add(appName);
    }

    /**
     * Removes every icon shown.
     */
    public static synchronized void cleanUp() {
        for (WindowsTrayIcon i : SHOWN) {
            i.hide();
        }
        SHOWN.clear();
        RUNNING.clear();
    }

    public WindowsTrayIcon(Image image, int width, int height) {
        this.image = scale(image, width, height);
        icon = SystemTray.isSupported() ? new TrayIcon(this.image) : null;
    }

    private static Image scale(Image image, int width, int height) {
        return image.getScaledInstance(width, height, Image.SCALE_SMOOTH);
    }

    public void setImage(Image image, int width, int height) {
        this.image = scale(image, width, height);
        if (icon != null) {
            icon.setImage(this.image);
        } else if (label != null) {
            label.setIcon(new ImageIcon(this.image));
        }
    }

    public Image getImage() {
        return image;
    }

    public void setToolTipText(String text) {
        toolTipText = text;
        if (icon != null) {
            icon.setToolTip(text);
        } else if (label != null) {
            showText();
        }
    }

    public String getToolTipText() {
        return toolTipText;
    }

    public void setPopup(TrayIconPopup popup) {
        this.popup = popup;
        if (icon != null) {
            icon.setPopupMenu(popup != null ? popup.getPopupMenu() : null);
        }
    }

    public TrayIconPopup getPopup() {
        return popup;
    }

    public void setVisible(boolean visible) {
        synchronized (WindowsTrayIcon.class) {
            if (visible && SHOWN.add(this)) {
                show();
            } else if (!visible && SHOWN.remove(this)) {
                hide();
            }
        }
    }

    private void show() {
        if (icon != null) {
            try {
                SystemTray.getSystemTray().add(icon);
            } catch (AWTException e) {
                SHOWN.remove(this);
                throw new IllegalStateException("Unable to show the tray icon", e);
            }
            return;
        }
        window = new JWindow();
        window.setAlwaysOnTop(true);
        label = new JLabel(new ImageIcon(image));
        label.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                if (popup != null) {
                    if (popup.getPopupMenu().getParent() == null) {
                        label.add(popup.getPopupMenu());
                    }
                    popup.getPopupMenu().show(label, e.getX(), e.getY());
                }
            }
        });
        window.getContentPane().add(label, BorderLayout.CENTER);
        showText();
    }

    /** Shows the tool tip text beside the icon of the window (lines of the text as HTML lines). */
    private void showText() {
        String text = toolTipText != null ? toolTipText : "";
        label.setText("<html>" + text.replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>") + "</html>");
        label.setToolTipText(toolTipText);
        window.pack();
        Dimension size = window.getSize();
        Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        window.setLocation(screen.x + screen.width - size.width - 4, screen.y + screen.height - size.height - 4);
        window.setVisible(true);
    }

    private void hide() {
        if (icon != null) {
            SystemTray.getSystemTray().remove(icon);
        } else if (window != null) {
            window.dispose();
            window = null;
            label = null;
        }
    }
}
