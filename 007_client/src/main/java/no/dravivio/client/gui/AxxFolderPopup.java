/*
 * A button that opens its own JPopupMenu, with text to the right of the icon; getPopupMenu returns
 * that menu so callers can fill it.
 */
package no.dravivio.client.gui;

import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

public class AxxFolderPopup extends AxxPopupButton {
	private JPopupMenu popup;

	public AxxFolderPopup(String label) {
		super(label, (ImageIcon) null,null);
		setPopupMenu(popup = new JPopupMenu());
		setVerticalTextPosition(SwingConstants.CENTER);
		setHorizontalTextPosition(SwingConstants.RIGHT);
	}

	public JPopupMenu getPopupMenu() {
		return popup;
	}

	/**
	 * Empty, so the label cannot be hidden.
	 */
	public void setShowLabel(boolean visible) {}

	public Insets getInsets() {
		return new Insets(2, 2, 3, 2);
	}
}
