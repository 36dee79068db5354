/*
 * Stand-in for com.jeans.trayicon.TrayIconPopupSimpleItem of the TrayIcon library (Windows
 * native, not served by any registry): an item of a tray icon's popup menu, kept as an AWT menu
 * item.
 */
package com.jeans.trayicon;

import java.awt.Font;
import java.awt.MenuItem;
import java.awt.event.ActionListener;

/**
 * An item of a tray popup menu; "&amp;" marks the mnemonic in the name and is not shown. The
 * default item is shown bold.
 */
public class TrayIconPopupSimpleItem {
    private final MenuItem item;

    public TrayIconPopupSimpleItem(String name) {
        item = new MenuItem(name.replace("&", ""));
    }

    public void setEnabled(boolean enabled) {
        item.setEnabled(enabled);
    }

    public void setDefault(boolean isDefault) {
        item.setFont(isDefault ? new Font(Font.DIALOG, Font.BOLD, 12) : null);
    }

    public void addActionListener(ActionListener l) {
        item.addActionListener(l);
    }

    MenuItem getMenuItem() {
        return item;
    }
}
