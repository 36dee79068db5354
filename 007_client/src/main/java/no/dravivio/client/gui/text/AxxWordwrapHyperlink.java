/*
 * Makes a word-wrapping label act as a hyperlink. Mouse motion hit-tests the laid-out text, or the
 * icon area, and switches the whole document between the NORMAL and HYPERLINK styles through
 * setActive, firing ENTERED and EXITED hyperlink events. A left-button release or Space/Enter
 * fires ACTIVATED, and a right-button release shows the popup menu. The shared active flag records
 * the highlighted state and gates the exit and release handlers. The superclass setText runs
 * addStyles, so both named styles exist before setActive or setUnderlineAlwaysOn look them up.
 */
package no.dravivio.client.gui.text;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.MouseInputAdapter;
import javax.swing.plaf.basic.BasicTextPaneUI;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import no.dravivio.client.gui.GUIConstants;
import no.dravivio.common.lang.TranslationManager;

/**
 * A simple hyperlink, similar to {@link AxxWordwrapLabel}, but with link specific functionality.
 * 
 */
public class AxxWordwrapHyperlink extends AxxWordwrapLabel {

	/**
	 * Name of the highlighted style in the styled document; addStyles creates it and setActive and
	 * setUnderlineAlwaysOn look it up by this name.
	 */
	protected static final String HYPERLINK = "hyperlink";
	/**
	 * Built on the first right-click release through getPopupMenu, then reused.
	 */
	private JPopupMenu popup;
	/**
	 * True while the text carries the HYPERLINK style; mouseExited and mouseReleased act only
	 * while it is set.
	 */
	private boolean active = false;
	private boolean focusPainted = true;
	private String command;
	/**
	 * When true, mouse motion hit-tests the text and drives setActive; when false, inside just
	 * follows isOver and motion never restyles the text.
	 */
	private boolean track = true;
	private boolean underlineAlwaysOn = false;
	/**
	 * Cached size of the focus rectangle, recomputed in paintComponent only while recalc is set.
	 */
	private Dimension focusBounds = new Dimension();
	private boolean recalc = true;
	private boolean isOver = false;
	boolean inside = false;
	/**
	 * Foreground of the HYPERLINK style; setHighlightColor only stores it, so it shows after the
	 * next addStyles or setUnderlineAlwaysOn.
	 */
	private Color highlightColor = Color.black;

	private MouseInputAdapter mouseListener = new MouseInputAdapter() {

		public void mouseMoved(MouseEvent e) {
			if (!isEnabled()) {
				return;
			}
			boolean prevActive = active;
			int x = e.getX();
			int y = e.getY();
			Icon icon = getIcon();
			// Points over the icon column count only above the icon's bottom edge; with a 16x16
			// icon, x up to 21 (16 + ICON_GAP) needs y at most 16.
			if (icon != null && x <= (icon.getIconWidth() + ICON_GAP)) {
				inside = y <= icon.getIconHeight();
			} else {
				inside = track ? isMouseOverText(x, y) : isOver;
			}
			if (track) {
				setActive(inside);
			}
			// Compares against the state before this move, so with tracking on each crossing of
			// the text edge fires exactly one ENTERED or EXITED.
			if (inside && !prevActive) {
				fireHyperlinkUpdate(new HyperlinkEvent(AxxWordwrapHyperlink.this, HyperlinkEvent.EventType.ENTERED, null));
			} else if (!inside && prevActive) {
				fireHyperlinkUpdate(new HyperlinkEvent(AxxWordwrapHyperlink.this, HyperlinkEvent.EventType.EXITED, null));
			}
		}

		@Override
		public void mouseEntered(MouseEvent e) {
			isOver = true;
		}

		@Override
		public void mouseExited(MouseEvent e) {
			// EXITED fires only when the exit point is off the text, but the highlight is cleared
			// in either case.
			if (active && isEnabled()) {
				if (!isMouseOverText(e.getX(), e.getY())) {
					fireHyperlinkUpdate(new HyperlinkEvent(AxxWordwrapHyperlink.this, HyperlinkEvent.EventType.EXITED, null));
					isOver = false;
					inside = false;
				}
				setActive(false);
			}
		}

		public void mouseReleased(MouseEvent e) {
			// A release counts only while highlighted and over the text, so pressing on the link
			// and releasing elsewhere does nothing.
			if (active && isEnabled() && isMouseOverText(e.getX(), e.getY())) {
				if (e.getButton() == MouseEvent.BUTTON1) {
					fireHyperlinkUpdate(new HyperlinkEvent(AxxWordwrapHyperlink.this, HyperlinkEvent.EventType.ACTIVATED, null));
				} else if (e.getButton() == MouseEvent.BUTTON3) {
					if (popup == null) {
						// Goes through getPopupMenu so that a subclass override supplies the menu.
						popup = getPopupMenu();
					}
					popup.show(AxxWordwrapHyperlink.this, e.getX(), e.getY());
				}
			}
		}
	};

	/**
	 * Repaints on focus changes so paintComponent adds or removes the focus rectangle;
	 * setFocusPainted detaches it.
	 */
	private FocusListener focusListener = new FocusListener() {

		public void focusGained(FocusEvent e) {
			repaint();
		}

		public void focusLost(FocusEvent e) {
			repaint();
		}

	};

	public AxxWordwrapHyperlink() {
		// A null cannot bind to the int parameter, so this calls the (String, Icon) constructor:
		// left alignment, no icon.
		this(null, null);
	}

	public AxxWordwrapHyperlink(String text, int horizontalAlignment) {
		super(text, horizontalAlignment);
		addMouseMotionListener(mouseListener);
		addMouseListener(mouseListener);
		addFocusListener(focusListener);
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Keyboard activation needs no highlight, only an enabled component and a key
				// without modifiers.
				if (isEnabled() && e.getModifiers() == 0 && (e.getKeyCode() == KeyEvent.VK_SPACE || e.getKeyCode() == KeyEvent.VK_ENTER)) {
					fireHyperlinkUpdate(new HyperlinkEvent(AxxWordwrapHyperlink.this, HyperlinkEvent.EventType.ACTIVATED, null));
				}
			}
		});
	}

	public AxxWordwrapHyperlink(String text, Icon icon) {
		this(text, SwingConstants.LEFT);
		setIcon(icon);
	}

	public boolean isMouseOverText(int x, int y) {
		StyledDocument doc = (StyledDocument)getDocument();
		int pos = 0;
		Position.Bias[] bias = new Position.Bias[1];
		pos = getUI().viewToModel(this, new Point(x, y), bias);
		// A backward bias means the point lies after the character at pos - 1, so step back to the
		// character actually under the point.
		if (bias[0] == Position.Bias.Backward && pos > 0)
			pos--;
		if (pos >= 0) {
			final Element e = doc.getCharacterElement(pos);
			return insideElement(e, pos, x, y);
		}

		return false;
	}

	private boolean insideElement(Element e, int offset, int x, int y) {
		try {
			// Keeps the y and height of the line box at the offset, then widens x from the left
			// border inset to the line's last glyph; with a left inset of 21 and a line end at
			// 140, x 21 to 140 on that line counts.
			BasicTextPaneUI ui = ((BasicTextPaneUI)getUI());
			Rectangle rect = ui.modelToView(this, offset, Position.Bias.Forward);

			Border border = getBorder();
			Insets insets = new Insets(0, 0, 0, 0);
			if (border != null)
				insets = border.getBorderInsets(this);

			int end = getLineEnd(ui, e, offset);
			rect.x = insets.left;
			rect.width = end - rect.x;
			return rect.contains(x, y);

		} catch (BadLocationException ex) {
		}

		return false;
	}

	/**
	 * Walks forward from the offset; when the next x is smaller the text has wrapped, so the
	 * previous x is the line end. For x values 30, 38, 45 and then 21, it returns 45; at the
	 * document end it returns the last x.
	 */
	private int getLineEnd(BasicTextPaneUI ui, Element e, int offset) throws BadLocationException {
		Rectangle rect = ui.modelToView(this, offset, Position.Bias.Forward);
		int x = rect.x;
		int len = getDocument().getLength();
		while (offset < len) {
			offset++;
			int tmp = ui.modelToView(this, offset, Position.Bias.Forward).x;
			if (tmp < x) {
				return x;
			}
			x = tmp;
		}
		return x;
	}

	@Override
	protected void addStyles() {
		super.addStyles();

		StyledDocument doc = getStyledDocument();
		Style style = doc.addStyle(HYPERLINK, null);
		StyleConstants.setForeground(style, highlightColor != null ? highlightColor : Color.black);
		StyleConstants.setUnderline(style, true);
		StyleConstants.setFontFamily(style, getFont().getName());
		// The super call has just applied a plain NORMAL style, so setUnderlineAlwaysOn is rerun
		// to restyle NORMAL and apply it to all the text again.
		if (underlineAlwaysOn)
			setUnderlineAlwaysOn(true); // yes force it
		else {
			style = doc.getStyle(NORMAL);
			Color c = getForeground();
			StyleConstants.setForeground(style, c);
			StyleConstants.setFontFamily(style, getFont().getName());
			StyleConstants.setUnderline(style, false);
		}
	}

	/**
	 * Changes the highlight status of the hyperlink according to the value of the parameter active.
	 * Normally you shouldn't need to empoly this method, but it might be handy if you want to add other functionality or whatever.
	 * Pass in true to give it the underlined/highlighted look as if the mouse is over it, false for normal look.
	 * @param active highlight true or false
	 */
	public void setActive(boolean active) {
		StyledDocument doc = getStyledDocument();
		int len = doc.getLength();
		this.active = active;
		// Styles are merged over the whole document; the selected-text color follows the style so
		// selected text keeps the same color.
		if (active) {
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			doc.setCharacterAttributes(0, len, doc.getStyle(HYPERLINK), false);
			setSelectedTextColor(StyleConstants.getForeground(doc.getStyle(HYPERLINK)));
		} else {
			// A null cursor makes the component use its parent's cursor.
			setCursor(null);
			doc.setCharacterAttributes(0, len, doc.getStyle(NORMAL), false);
			setSelectedTextColor(StyleConstants.getForeground(doc.getStyle(NORMAL)));
		}
	}

	/**
	 * Get the active state, se {@link #setActive} for details
	 * @return active
	 * @see #setActive
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * You can add whatever command you feel like to the hyperlink and then retrieve it later with {@link #getCommand} 
	 * @param command
	 * @see #getCommand
	 */
	public void setCommand(String command) {
		this.command = command;
	}

	/**
	 * Get the command
	 * @return command
	 * @see #setCommand
	 */
	public String getCommand() {
		return command;
	}

	/**
	 * If focus should be painted it is painted when the component has focus.
	 * @param enabled
	 */
	public void setFocusPainted(boolean enabled) {
		// Removing first keeps repeated true calls from registering the listener twice.
		removeFocusListener(focusListener);
		this.focusPainted = enabled;
		if (focusPainted) {
			addFocusListener(focusListener);
		}
	}

	/**
	 * Tracks the mouse when the mouse enters the hyperlink.
	 * @param enable
	 */
	public void setEnableMouseTracking(boolean enable) {
		this.track = enable;
	}

	/**
	 * Set the hyperlink underlined on all the time.
	 * @param enabled underlined or not
	 */
	public void setUnderlineAlwaysOn(boolean enabled) {
		this.underlineAlwaysOn = enabled;

		StyledDocument doc = getStyledDocument();
		Style style = doc.getStyle(NORMAL);
		int len = doc.getLength();

		// Changes the NORMAL style itself, so later setActive(false) calls keep the underline; the
		// HYPERLINK color is also refreshed.
		StyleConstants.setUnderline(style, enabled);
		StyleConstants.setForeground(style, enabled ? highlightColor : getForeground());
		doc.setCharacterAttributes(0, len, style, false);
		StyleConstants.setForeground(doc.getStyle(HYPERLINK), highlightColor);

		repaint();
	}

	/**
	 * Override this if you wish to have your own popup-menu.
	 * @return popup menu
	 */
	public JPopupMenu getPopupMenu() {
		if (popup == null) {
			popup = new JPopupMenu();
			// The items call the explore and exploreInNewWindow hooks, which do nothing here.
			JMenuItem explore = new JMenuItem(TranslationManager.getInstance().getString("$EXPLORE"));
			JMenuItem browse = new JMenuItem(TranslationManager.getInstance().getString("$OPEN_IN_NEW_WINDOW"));
			popup.add(explore);
			popup.add(browse);
			explore.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					explore();
				}
			});
			browse.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					exploreInNewWindow();
				}
			});
		}
		return popup;
	}

	/**
	 * Use this for opening the hyperlink 
	 */
	protected void explore() {
	}

	/**
	 * Use this for opening in new window
	 */
	protected void exploreInNewWindow() {
	}

	@Override
	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		// Text wrapping changes with the bounds, so the cached focus rectangle must be measured
		// again.
		recalc = true;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (hasFocus() && focusPainted) {
			Stroke org = ((Graphics2D)g).getStroke();

			if (recalc) {
				Rectangle rect = getTextBounds();
				// Width is the widest text line plus 2; the height is one less than the component
				// height so the bottom edge stays inside it. The stroke is restored afterwards.
				focusBounds.width = rect.width + 2;
				focusBounds.height = getHeight() - 1;
				recalc = false;
			}
			g.setColor(Color.lightGray);

			((Graphics2D)g).setStroke(GUIConstants.EDITBORDER_STROKE);
			g.drawRect(0, 0, focusBounds.width, focusBounds.height);
			((Graphics2D)g).setStroke(org);

		}
	}

	public void setHighlightColor(Color color) {
		highlightColor = color;
	}

}
