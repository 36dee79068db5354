package no.dravivio.client.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.SystemColor;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBox;

/**
 * Draws a system independent checkbox with no borders.
 */
public class AxxFlatCheckbox extends JCheckBox {
	/**
	 * The box is drawn as a fixed 13 by 13 pixel square.
	 */
	private static final int CHECKBOX_WIDTH = 13;
	private static final int CHECKBOX_HEIGHT = 13;

	private Insets insets = new Insets(0, 0, 0, 0);
	private Color disabledColor = SystemColor.textInactiveText;

	/**
	 * Creates an empty flat checkbox.
	 */
	public AxxFlatCheckbox() {
		init();
	}

	/**
	 * Creates an flat checkbox with the desired state.
	 *
	 * @param selected determine if the checkbox is selected or not
	 */
	public AxxFlatCheckbox(boolean selected) {
		super((Icon) null, selected);
		init();
	}

	/**
	 * Creates a flat checkbox with the given <code>text</code>.
	 */
	public AxxFlatCheckbox(String text) {
		super(text);
		init();
	}

	/**
	 * Creates an flat checkbox with binding to the given <code>action</code>.
	 */
	public AxxFlatCheckbox(Action a) {
		super(a);
		init();
	}

	/**
	 * Creates a flat checkbox with the given <code>text</code> and <code>selectd</code> state.
	 *
	 * @param text     the name of the checkbox
	 * @param selected determine whether it is selected or not
	 */
	public AxxFlatCheckbox(String text, boolean selected) {
		super(text, selected);
		init();
	}

	/**
	 * Sets what margings to use from the edge of the
	 * checkbox to the start of the border.
	 */
	public void setInsets(Insets insets) {this.insets = insets;}

	private void init() {
		// The height matches the box, and the width adds 10 pixels beside it.
		setPreferredSize(new Dimension(23, 13));
	}

	/**
	 * Does not call super, so only the box and check mark are painted; any text passed to a
	 * constructor is never drawn.
	 */
	public void paintComponent(Graphics g) {
		Dimension size = getSize();

		if (isOpaque()) {
			g.setColor(getBackground());
			g.fillRect(0, 0, size.width, size.height);
		}

		if (isEnabled()) {
			g.setColor(getForeground());
		} else {
			g.setColor(disabledColor);
		}

		int x = insets.left;
		// Centers the box vertically and uses only the left and top insets; for example, a height
		// of 21 gives y = 4 + insets.top.
		int y = ((size.height - CHECKBOX_HEIGHT) / 2) + insets.top;

		//(x,y) top left corner
		g.drawRect(x, y, CHECKBOX_WIDTH - 1, CHECKBOX_HEIGHT - 1);

		// Three parallel one-pixel lines per leg give a three-pixel-thick check: the short leg
		// runs down to (5, 7..9) and the long leg rises to (9, 3..5).
		if (isSelected()) {
			//draw the check mark
			g.drawLine(x + 3, y + 5, x + 5, y + 7);
			g.drawLine(x + 3, y + 6, x + 5, y + 8);
			g.drawLine(x + 3, y + 7, x + 5, y + 9);

			g.drawLine(x + 5, y + 7, x + 9, y + 3);

			g.drawLine(x + 5, y + 8, x + 9, y + 4);
			g.drawLine(x + 5, y + 9, x + 9, y + 5);
		}
	}

	/**
	 * Sets how to paint the checkbox when it is disabled.
	 */
	public void setDisabledColor(Color color) {
		disabledColor = color;
	}
}
