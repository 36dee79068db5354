/*
 * A button that stays selected or deselected between clicks. Each constructor calls init after the
 * superclass constructor; init installs a toggle model and the basic toggle UI and derives a
 * slightly brighter selection colour from the system control colour. The model flips the selection
 * when a press is released, either in its own state bits or through its button group, then sends
 * change, item and action events. A shared mouse listener keeps an inside flag on each button it
 * is attached to.
 */
package no.dravivio.client.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.DefaultButtonModel;
import javax.swing.ImageIcon;
import javax.swing.border.BevelBorder;
import javax.swing.plaf.basic.BasicToggleButtonUI;

public class ToggleButton extends AxxButton {
	static final int BRIGHTER = 25; // depends how bright background is

	protected ThinBevelBorder raisedBorder = new ThinBevelBorder(
			BevelBorder.RAISED);

	protected Color selColor;

	protected boolean highlight = true;

	protected boolean inside = false;

	/**
	 * Lowered border with insets of 2 on the top and left and none on the bottom and right.
	 */
	protected ThinBevelBorder loweredBorder = new ThinBevelBorder() {
		public Insets getBorderInsets(Component comp) {
			return new Insets(2, 2, 0, 0);
		}
	};

	private void init() {
		setModel(new ToggleButtonModel());
		setUI(new BasicToggleButtonUI());
		// this can turn out pretty ugly, make the selected color
		// a bit brighter than the normal backround color
		int r = Math.min(255, SystemColor.control.getRed() + BRIGHTER - 5);
		int g = Math.min(255, SystemColor.control.getGreen() + BRIGHTER - 2);
		int b = Math.min(255, SystemColor.control.getBlue() + BRIGHTER - 0);
		// Red, green and blue are raised by 20, 23 and 25 and capped at 255; for example, a
		// control colour of 200, 200, 200 gives 220, 223, 225.
		selColor = new Color(r, g, b);
	}

	public ToggleButton() {
		super();
		init();
	}

	public ToggleButton(ImageIcon icon) {
		super(icon);
		init();
	}

	public ToggleButton(String label, ImageIcon icon) {
		super(label, icon);
		init();
	}

	public ToggleButton(String label, ImageIcon icon, boolean isSelected) {
		super(label, icon);
		init();
		// The selection is set after init, so it goes through the toggle model.
		setSelected(isSelected);
	}

	public ToggleButton(Action action) {
		super(action);
		init();
	}

	public void setHighlight(boolean b) {
		highlight = b;
	}

	public static class ToggleButtonModel extends DefaultButtonModel {
		/**
		 * With a button group the group decides, so only the group's chosen button reads as
		 * selected; otherwise the SELECTED bit is used.
		 */
		public boolean isSelected() {
			if (getGroup() != null) {
				return getGroup().isSelected(this);
			} else {
				return (stateMask & SELECTED) != 0;
			}
		}

		/**
		 * Arming is ignored, so the armed state never changes and cannot hold back the action
		 * fired on release.
		 */
		public void setArmed(boolean b) {
		}

		public void setSelected(boolean b) {
			// Fires a change event and an item event on every call, even when the state is
			// unchanged.
			if (getGroup() != null) {
				getGroup().setSelected(this, b); // use the group model instead
			} else {
				if (b) {
					stateMask |= SELECTED;
				} else {
					stateMask &= ~SELECTED;
				}
			}
			// Send ChangeEvent
			fireStateChanged();

			// Send ItemEvent
			fireItemStateChanged(new ItemEvent(this,
					ItemEvent.ITEM_STATE_CHANGED, this,
					isSelected() ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
		}

		public void setPressed(boolean b) {
			// Repeats of the current pressed state and any change while disabled are ignored.
			if ((isPressed() == b) || !isEnabled())
				return;

			// The selection flips on release, before the PRESSED bit is cleared, so the item event
			// comes before the action event.
			if (!b) {
				setSelected(!isSelected()); // fire appropriate events
			}

			if (b) {
				stateMask |= PRESSED;
			} else {
				stateMask &= ~PRESSED;
			}

			// Send ChangeEvent
			fireStateChanged();
			// Send ActionEvent
			if (!isPressed()) {
				// Only a release fires the action, carrying the button's action command.
				fireActionPerformed(new ActionEvent(this,
						ActionEvent.ACTION_PERFORMED, getActionCommand()));
			}
		}
	}

	private void updateGUI() {
		inside = false;
	}

	/**
	 * Shared by all instances and casts the event source, so it only works on ToggleButtons. A
	 * press sets inside and updateGUI then clears it; release and enter set it, and exit clears
	 * it.
	 */
	private static MouseAdapter mouseListener = new MouseAdapter() {
		public void mousePressed(MouseEvent e) {
			ToggleButton source = (ToggleButton) e.getSource();
			source.inside = true;
			source.updateGUI();
		}

		public void mouseReleased(MouseEvent e) {
			ToggleButton source = (ToggleButton) e.getSource();
			source.inside = true;
		}

		public void mouseEntered(MouseEvent e) {
			ToggleButton source = (ToggleButton) e.getSource();
			source.inside = true;
		}

		public void mouseExited(MouseEvent e) {
			ToggleButton source = (ToggleButton) e.getSource();
			source.inside = false;
		}
	};
}
