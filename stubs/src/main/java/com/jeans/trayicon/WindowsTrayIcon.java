/*
 * Stand-in for com.jeans.trayicon.WindowsTrayIcon of the TrayIcon library (Windows native, not
 * served by any registry): an icon in the system tray, shown through java.awt.SystemTray where
 * the platform has one.
 */
package com.jeans.trayicon;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.util.HashSet;
import java.util.Set;

/**
 * A tray icon with a tool tip and a popup menu.
 */
public class WindowsTrayIcon {
    private static final Set<String> RUNNING = new HashSet<String>();
    private static final Set<WindowsTrayIcon> SHOWN = new HashSet<WindowsTrayIcon>();

    private final TrayIcon icon;
    private TrayIconPopup popup;

    /**
     * True when an application of the name has set up its tray icon in this process.
     */
    public static synchronized boolean isRunning(String appName) {
        return RUNNING.contains(appName);
    }

    /**
     * Sets up the tray for the application; fails where the platform has no tray.
     */
    public static synchronized void initTrayIcon(String appName) {
        if (!SystemTray.isSupported()) {
            throw new UnsupportedOperationException("No system tray on this platform");
        }
        RUNNING.add(appName);
    }

    /**
     * Removes every icon shown.
     */
    public static synchronized void cleanUp() {
        for (WindowsTrayIcon i : SHOWN) {
            SystemTray.getSystemTray().remove(i.icon);
        }
        SHOWN.clear();
        RUNNING.clear();
    }

    public WindowsTrayIcon(Image image, int width, int height) {
        icon = new TrayIcon(scale(image, width, height));
    }

    private static Image scale(Image image, int width, int height) {
        return image.getScaledInstance(width, height, Image.SCALE_SMOOTH);
    }

    public void setImage(Image image, int width, int height) {
        icon.setImage(scale(image, width, height));
    }

    public void setToolTipText(String text) {
        icon.setToolTip(text);
    }

    public void setPopup(TrayIconPopup popup) {
        this.popup = popup;
        icon.setPopupMenu(popup != null ? popup.getPopupMenu() : null);
    }

    public TrayIconPopup getPopup() {
        return popup;
    }

    public void setVisible(boolean visible) {
        synchronized (WindowsTrayIcon.class) {
            try {
                if (visible && SHOWN.add(this)) {
                    SystemTray.getSystemTray().add(icon);
                } else if (!visible && SHOWN.remove(this)) {
                    SystemTray.getSystemTray().remove(icon);
                }
            } catch (AWTException e) {
                SHOWN.remove(this);
                throw new IllegalStateException("Unable to show the tray icon", e);
            }
        }
    }
}
