/*
 * Stand-in for com.jeans.trayicon.TrayIconPopup of the TrayIcon library (Windows native, not
 * served by any registry): the popup menu of a tray icon, kept as an AWT popup menu.
 */
package com.jeans.trayicon;

import java.awt.PopupMenu;

/**
 * The popup menu of a tray icon.
 */
public class TrayIconPopup {
    private final PopupMenu menu = new PopupMenu();

    public void addMenuItem(TrayIconPopupSimpleItem item) {
        menu.add(item.getMenuItem());
    }

    public void addSeparator() {
        menu.addSeparator();
    }

    PopupMenu getPopupMenu() {
        return menu;
    }
}
