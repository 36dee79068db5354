package no.dravivio.client.gui.text;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.SystemColor;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicTextPaneUI;
import javax.swing.text.BadLocationException;
import javax.swing.text.Position;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * A label displaying text, and using a JTextPane to do it. Acts like a label when it comes to layout.
 * It is possible to set an icon on the component. The icon will be drawn to the left of the text.
 * For clarity an iconGap of 5 pixels will be added between the text and the icon.
 * This iconGap is added automatically by just setting the border property of the component.
 * 
 * Just changing the margin property won't change the
 * relative position of the icon and text.
 * 
 * The iconGap is 5 pixels.
 */
public class AxxWordwrapLabel extends JTextPane {
	// tags for styles
	protected static final String NORMAL = "normal";
	protected static final String DISABLED = "disabled";
	protected static final String HTML_START = "<html>";
	protected static final String HTML_END = "</html>";
	protected static final String HTML_CONTENT = "text/html";
	protected static final String TEXT_CONTENT = "text/text";

	protected static final int ICON_GAP = 5;
	private Icon icon;
	private boolean aa;

	public AxxWordwrapLabel() {
		this(null, SwingConstants.LEFT);
	}

	public AxxWordwrapLabel(String text) {
		this(text, null);
	}

	/**
	 * CENTER and RIGHT wrap the text in an HTML body with that alignment; other values leave it as
	 * is. An existing html wrapper is stripped first. Example: "<html>Hi</html>" with RIGHT
	 * becomes "<html><body align="right">Hi</body></html>".
	 */
	public AxxWordwrapLabel(String text, int horizontalAlignment) {
		this(text, null);

		String alignment = null;
		if (horizontalAlignment == SwingConstants.CENTER)
			alignment = "center";
		else if (horizontalAlignment == SwingConstants.RIGHT)
			alignment = "right";

		if (alignment != null) {
			if (text != null && text.startsWith(HTML_START)) {
				text = text.substring(HTML_START.length(),
						text.endsWith(HTML_END) ? text.length() - HTML_END.length() : text.length());
			}
			text = HTML_START + "<body align=\"" + alignment + "\">" + text + "</body>" + HTML_END;
			setText(text);
		}
	}

	public AxxWordwrapLabel(String text, Icon icon) {

		// Read-only, transparent and without margin. The icon is set last so that the border
		// includes its padding.
		setEditable(false);
		setSelectionColor(getBackground());
		setMargin(new Insets(0, 0, 0, 0));
		setOpaque(false);
		setText(text);
		setIcon(icon);
	}

	/**
	 * Sets the border.
	 * If the border is an instance of {@link CompoundBorder}, only its inside border is kept,
	 * and the iconGap will be added anyway, so the caller of this method should
	 * not do this.
	 * If the border is null, only the iconGap space will be added if there is an icon.
	 * 
	 * @see javax.swing.JComponent#setBorder(javax.swing.border.Border)
	 */
	public void setBorder(Border border) {
		// A CompoundBorder is unwrapped to its inside border. Calling setBorder(getBorder()) again
		// therefore replaces the earlier icon padding instead of stacking it, and a caller's outer
		// border is dropped.
		if (border == null) {
			if (icon != null) {
				// Example: a 16 px icon gives a 21 px left inset.
				border = new EmptyBorder(0, icon.getIconWidth() + ICON_GAP, 0, 0);
			}
		} else {
			if (border instanceof CompoundBorder) {
				// I should do better than this:
				border = ((CompoundBorder)border).getInsideBorder();
			}
			int left = 0;
			Insets insets = border.getBorderInsets(this);
			left = insets.left;
			if (icon != null) {
				left = insets.left + icon.getIconWidth() + ICON_GAP;
				border = new CompoundBorder(new EmptyBorder(insets.top, left, insets.bottom, insets.right), border);
			}
		}
		super.setBorder(border);
	}

	/* (non-Javadoc)
	 * @see javax.swing.text.JTextComponent#getScrollableTracksViewportWidth()
	 */
	public boolean getScrollableTracksViewportWidth() {
		Container parent = getParent();
		// Follows the viewport width only while the parent is wider than this component.
		if (parent != null) {
			int pWidth = parent.getWidth();
			int width = getWidth();
			if (pWidth > width) {
				return true;
			}
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see javax.swing.text.JTextComponent#getScrollableTracksViewportHeight()
	 */
	public boolean getScrollableTracksViewportHeight() {
		return true;
	}

	/* (non-Javadoc)
	 * @see javax.swing.text.JTextComponent#setText(java.lang.String)
	 */
	public void setText(String text) {
		// HTML is detected only by an exact lowercase "<html>" prefix. The injected body font size
		// is the component font size minus 2, e.g. 12 gives 10px. On any failure the content type
		// falls back to plain text.
		if (text != null && text.startsWith(HTML_START)) {
			setContentType(HTML_CONTENT);

			try {
				//
				// hack to workaround the problem of default font size:
				// html text ends up larger than plain strings - while it shouldn't
				//
				text = HTML_START + "<head><style>body {font-size: " + (getFont().getSize() - 2) + "px;}</style></head>" +
						text.substring(HTML_START.length());
			} catch (Throwable ex) {
				setContentType(TEXT_CONTENT);
			}
		} else {
			setContentType(TEXT_CONTENT);
		}
		// The content type is set before the text so that the matching editor kit parses it.
		super.setText(text);

		// Styles are re-added after every setText, since changing the content type installs a new
		// document.
		addStyles();

		// hide the selection
		setSelectionColor(new Color(0, 0, 0, 0));
		// The transparent selection colour hides selections.
		setSelectedTextColor(SystemColor.textText);
	}

	/**
	 * Subclasses call this first and then add their own styles. NORMAL is merged over the whole
	 * text.
	 */
	protected void addStyles() {
		StyledDocument doc = getStyledDocument();

		Style style = doc.addStyle(NORMAL, null);
		StyleConstants.setFontFamily(style, getFont().getName());

		style = doc.addStyle(DISABLED, null);
		StyleConstants.setFontFamily(style, getFont().getName());
		StyleConstants.setUnderline(style, false);
		StyleConstants.setForeground(style, getDisabledTextColor());

		doc.setCharacterAttributes(0, doc.getLength(), doc.getStyle(NORMAL), false);
	}

	/* (non-Javadoc)
	 * @see javax.swing.text.JTextComponent#setEnabled(boolean)
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		getStyledDocument();
	}

	/**
	 * @return Returns the icon.
	 */
	public Icon getIcon() {
		return icon;
	}

	/**
	 * @param icon The icon to set.
	 */
	public void setIcon(Icon icon) {
		this.icon = icon;
		setBorder(getBorder());
	}

	/* (non-Javadoc)
	 * @see javax.swing.JComponent#getPreferredSize()
	 */
	public Dimension getPreferredSize() {
		return addIconSize(super.getPreferredSize());
	}

	/* (non-Javadoc)
	 * @see javax.swing.JComponent#getMinimumSize()
	 */
	public Dimension getMinimumSize() {
		return addIconSize(super.getMinimumSize());
	}

	/**
	 * Changes the passed Dimension in place. Example: 100x14 text, a 16x16 icon and no vertical
	 * insets give 121x16. Without an icon the width is at least 5.
	 */
	private Dimension addIconSize(Dimension size) {
		if (icon != null) {
			Border border = getBorder();
			Insets insets = border != null ? border.getBorderInsets(this) : null;
			size.width += icon.getIconWidth() + ICON_GAP;
			size.height =
					Math.max(size.height, icon.getIconHeight() + (insets != null ? insets.top + insets.bottom : 0));
		} else {
			size.width = Math.max(size.width, 5);
		}
		return size;
	}

	/* (non-Javadoc)
	 * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
	 */
	protected void paintComponent(Graphics g) {
		// The antialias hint and composite are restored afterwards. Disabled labels are drawn at
		// 60% opacity.
		Graphics2D g2 = (Graphics2D)g;
		Object org = g2.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
		if (aa) {
			((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		}
		if (!isEnabled()) {
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f));
		}
		super.paintComponent(g);
		// Only an ImageIcon is painted; other Icon types occupy space but are not drawn.
		if (icon instanceof ImageIcon) {
			Border border = getBorder();
			Insets insets = border != null ? border.getBorderInsets(this) : getMargin();
			// Draws into the padding that setBorder added. Example: left inset 21 and icon width
			// 16 give x 0.
			g.drawImage(((ImageIcon)icon).getImage(), insets.left - icon.getIconWidth() - ICON_GAP, insets.top,
					null);
		}
		((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, org);
		if (!isEnabled()) {
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
		}
	}

	/* (non-Javadoc)
	 * @see javax.swing.JComponent#setForeground(java.awt.Color)
	 */
	public void setForeground(Color fg) {
		super.setForeground(fg);
		StyledDocument doc = getStyledDocument();
		if (doc != null) { // happens if set during creation
			Style style = doc.getStyle(NORMAL);
			// NORMAL does not exist until addStyles has run.
			if (style != null) {
				StyleConstants.setForeground(style, getForeground());
			}
		}
	}

	public void setAntialiased(boolean enable) {
		this.aa = enable;
		repaint();
	}

	/**
	 * Starts from the x of offset 1 and scans every offset to the end, returning the largest x. If
	 * offset 1 has no view, the component width is used.
	 */
	protected int getWidestLine() throws BadLocationException {
		BasicTextPaneUI ui = ((BasicTextPaneUI)getUI());
		Rectangle rect = ui.modelToView(this, 1, Position.Bias.Forward);
		int offset = 0;
		int x = getWidth();
		if (rect != null) {
			int len = getDocument().getLength();
			x = rect.x;
			while (offset < len) {
				offset++;
				int tmp = ui.modelToView(this, offset, Position.Bias.Forward).x;
				if (tmp > x) {
					x = tmp;
				}
			}
		}
		return x;
	}

	public Rectangle getTextBounds() {
		// The height is always the component height; the width falls back to the component width
		// if measuring fails.
		Rectangle rect = new Rectangle(getWidth(), getHeight()); // the default

		try {
			rect.width = getWidestLine();
		} catch (BadLocationException ex) {
		}

		return rect;
	}

}
