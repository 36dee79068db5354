package no.dravivio.client.gui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingConstants;

import no.dravivio.common.GUIUtil;
import no.dravivio.common.lang.TranslationManager;
import no.dravivio.common.resource.ResourceService;

/**
 * Draws an underlining label used for urls.
 */
public class AxxHyperlink extends AxxLabel implements IUnderline {

	private static final long serialVersionUID = 568477535154396168L;

	public static final String CMD_AXXLINK_CLICKED = "AxxLinkClicked";

	private Action action;
	Color highlightColor = Color.blue;
	Color onPressColor = SystemColor.controlShadow;
	Color normalColor;
	private boolean underlineWhenMouseOver = true;
	boolean underlineOn = false;

	/**
	 * Creates an emply hyperlink/
	 */
	public AxxHyperlink() {
		this("", null, true);
	}

	/**
	 * Creates a link and bind <code>action</code> an it.
	 */
	public AxxHyperlink(Action action) {
		// action must not be null; its name and icon are read before the field is set, and word
		// wrap is off.
		this((String) action.getValue(Action.NAME),
			 (Icon) action.getValue(Action.SMALL_ICON),
			 false);

		this.action = action;
	}

	public AxxHyperlink(String text, int horizontalAlignment) {
		// Text is translated here and again in the three-argument constructor; the same holds for
		// the other text constructors.
		this(TranslationManager.getInstance().getString(text), (Icon) null, true);
		setHorizontalAlignment(horizontalAlignment);
	}

	public AxxHyperlink(String text, Icon image) {
		this(TranslationManager.getInstance().getString(text), image, true);
	}

	public AxxHyperlink(String text, String imagePath) {
		this(TranslationManager.getInstance().getString(text),
			 ResourceService.getInstance().getImage(imagePath), true);
	}

	/**
	 * Creates a hyperlink and parses the given <code>text</code> to
	 * the current language through <code>TranslationManager</code>.
	 *
	 * @see no.dravivio.common.lang.TranslationManager
	 */
	public AxxHyperlink(String text) {
		this(TranslationManager.getInstance().getString(text), (Icon) null);
	}

	/**
	 * Creates a hyperlink with the given <code>text</code>.
	 *
	 * @param text     the initial text to display for the hyperlink
	 * @param wordWrap set this to <code>true</code> if the link should be wrapper, to <code>false</code> otherwise
	 */
	public AxxHyperlink(String text, Icon image, boolean wordWrap) {
		super(TranslationManager.getInstance().getString(text), image, SwingConstants.LEFT);

		// The initial foreground becomes the color restored on exit and release.
		normalColor = super.getForeground();

		//set the hand cursor.
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

		addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {
				if (isEnabled()) {
					// Re-reads the foreground on every entry, so color changes made while not
					// hovered are kept.
					normalColor = getForeground();
					setForeground(highlightColor);
					underlineOn = true;
				}
			}

			public void mouseExited(MouseEvent e) {
				if (isEnabled()) {
					setForeground(normalColor);
					underlineOn = false;
				}
			}

			public void mousePressed(MouseEvent e) {
				if (isEnabled())
					setForeground(onPressColor);
			}

			// Fires on every enabled release, including one after the pointer has left; the color
			// goes back to highlight only if the pointer is still inside.
			public void mouseReleased(MouseEvent e) {
				if (isEnabled()) {
					ActionEvent a = new ActionEvent(AxxHyperlink.this, ActionEvent.ACTION_PERFORMED, CMD_AXXLINK_CLICKED);

					if (!underlineOn)
						setForeground(normalColor);
					else
						setForeground(highlightColor);

					// A bound action takes precedence, and the registered listeners are not called
					// when one is set.
					if (action != null)
						action.actionPerformed(a);
					else
						// Fire event to the listeners
						for (Object listener : listenerList.getListeners(ActionListener.class)) {
							((ActionListener) listener).actionPerformed(a);
						}
				}
			}
		});
		// The word-wrap flag only reaches the UI delegate.
		setUI(new AxxHyperlinkUI(wordWrap));
		setFocusable(true);
		setRequestFocusEnabled(true);
	}

	public Action getAction() {
		return action;
	}

	public void setIcon(Icon icon) {
		super.setIcon(icon);
		// Update the disabled affect on the icon
		if (icon != null) {
			// Any non-null icon must be an ImageIcon, because of this cast.
			setDisabledIcon(GUIUtil.getDisabledImage((ImageIcon) icon, 150, 255));
		}
	}

	/**
	 * Sets the overlay image of the icon represnenting this hylerlink. Has
	 * no effect if it does not have an icon.
	 *
	 * @param img       a transparent overlay image
	 * @param alignment the alignment (one of the four SwingConstants:left,rigth,top,bottom)
	 */
	public void setOverlayImage(Image img, int alignment) {
		// The first overlay flattens the current icon into an ARGB image wrapped in
		// AxxOverlayIcon; later calls just replace the overlay on that icon.
		Icon currentIcon = getIcon();
		if (currentIcon != null) {
			//has an icon
			if (getIcon() instanceof AxxOverlayIcon) {
				((AxxOverlayIcon) currentIcon).setOverlayImage(img, alignment);
			} else {
				BufferedImage image = new BufferedImage(currentIcon.getIconWidth(),
														currentIcon.getIconHeight(),
														BufferedImage.TYPE_INT_ARGB);
				Graphics g = image.getGraphics();
				currentIcon.paintIcon(this, g, 0, 0);
				setIcon(new AxxOverlayIcon(image, img, alignment));
			}
			repaint();
		}
	}

	public void setOverlayImage(String imagePath, int alignment) {
		setOverlayImage(ResourceService.getInstance().getImage(imagePath).getImage(), alignment);
	}

	public void addActionListener(ActionListener al){
		this.listenerList.add(ActionListener.class, al);
	}

	public void removeActionListener(ActionListener l){
		this.listenerList.remove(ActionListener.class, l);
	}

	public boolean getUnderlineOn() {
		return underlineOn;
	}

	public Color getHighlightColor() {
		return highlightColor;
	}

	public Color getNormalColor() {
		return normalColor;
	}

	public Color getOnPressColor() {
		return onPressColor;
	}

	public void setHighlightColor(Color highlightColor) {
		this.highlightColor = highlightColor;
	}

	public boolean isUnderlineOn() {
		// Reports false whenever underlining on hover is turned off, while getUnderlineOn returns
		// the raw flag.
		return this.underlineWhenMouseOver ? underlineOn : false;
	}

	public void setNormalColor(Color color) {
		this.normalColor = color;
	}

	public boolean isUnderlineWhenMouseOver() {
		return underlineWhenMouseOver;
	}

	public void setUnderlineOn(boolean underlineOn) {
		this.underlineOn = underlineOn;
	}

	public void setUnderlineWhenMouseOver(boolean underlineWhenMouseOver) {
		this.underlineWhenMouseOver = underlineWhenMouseOver;
	}

	/**
	 * Enabling clears the underline and restores normalColor; disabling leaves the current color
	 * and underline as they are.
	 */
	public void setEnabled(boolean enabled) {
		if (enabled) {
			setUnderlineOn(false);
			setForeground(normalColor);
		}
		super.setEnabled(enabled);
	}

	public void setHighlighted(boolean highlighted) {
		underlineOn = highlighted;
		if (!underlineOn)
			setForeground(normalColor);
		else
			setForeground(highlightColor);
	}
}
