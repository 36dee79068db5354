/*
 * Builds a fixed-size, non-resizable window whose colours, title, statusbar, images and text are
 * all read from an Env configuration. initUI picks the context used to resolve placeholders in
 * configured text, and setConfig then builds the window in a set order: statusbar, images, the
 * center panel, optional borderless mode with a drawn close button, window size, and labels last.
 * Labels, links and multiline text are placed with absolute bounds on centerPanel, which may be
 * replaced by an image panel. On Windows the center panel can be dragged to move the window.
 */
package no.dravivio.client.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.Border;

import no.dravivio.client.gui.action.CommandManager;
import no.dravivio.common.ContextStore;
import no.dravivio.common.Env;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.IEnvParam;
import no.dravivio.common.OSUtil;
import no.dravivio.common.lang.TranslationManager;

public class BrandDialog extends DesktopWindow {

	// Components
	JComponent focusComp;
	/**
	 * Built in setConfig from fgColor: border is 1 px wide and focusBorder is 2 px wide. makeFlat
	 * swaps between them as focus changes.
	 */
	Border border = null;
	Border focusBorder = null;
	/**
	 * Read from config only on Java 1.4 to 1.6 under Windows. setNoBorder then overwrites it with
	 * whether the frame actually dropped its title bar.
	 */
	boolean noborder = false;

	// Config
	String title = "Logon";
	String subText = null;
	Color bgColor = SystemColor.control;
	Color fgColor = SystemColor.controlText;

	// Advanced config
	boolean flat = false;
	boolean showStatusbar = false;
	boolean vis = false;
	/**
	 * Content size in pixels. setConfig adds the frame insets to it, or 4 pixels in borderless
	 * mode.
	 */
	int width = 400;
	int height = 300;

	// State
	JPanel centerPanel = null;
	Font defaultFont = new Font("Tahoma", Font.PLAIN, 12);
	AxxInsetBorder insetBorder = new AxxInsetBorder(0, 4, 0, 0);
	ContextStore context;
	/**
	 * Point of the last press, in centerPanel coordinates; dragListener uses it as the drag
	 * anchor.
	 */
	Point clickPoint;
	/**
	 * When true, setConfig skips the configured statusbar items but still adds the progress bar.
	 */
	boolean hideStatusbarButtons = false;
	/**
	 * Created only by setNoBorder; otherwise it stays null and setCloseButtonEnabled has no
	 * effect.
	 */
	JButton closeButton;

	public void setCloseButtonEnabled(boolean enable) {
		if (this.closeButton != null) {
			closeButton.setEnabled(enable);
		}
	}

	MouseListener clickListener = new MouseAdapter() {
		public void mousePressed(MouseEvent e) {
			clickPoint = e.getPoint();
		}
	};

	MouseMotionListener dragListener = new MouseMotionAdapter() {
		public void mouseDragged(MouseEvent e) {
			Point p = e.getPoint();
			Point oLocation = getLocation();
			// Moves the window by the drag offset, e.g. press at (10,10) and drag to (15,12) moves
			// it by (5,2). Because the panel moves with the window, the next event point is again
			// relative to the moved panel, so clickPoint never needs updating.
			BrandDialog.this.setLocation(oLocation.x + (p.x - clickPoint.x), oLocation.y + (p.y - clickPoint.y));
		}
	};

	/**
	 * Attached only to the borderless close button.
	 */
	ActionListener closeAction = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			BrandDialog.this.dispose();
		}
	};

	/*
	 * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 * UI
	 * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * 
	 */

	public void initUI() {

		// Uses the running application's context when an ApplicationManager exists; otherwise it
		// builds a store holding only the ENV context.
		if (ApplicationManager.getInstance() != null) {
			context = ApplicationManager.getInstance().getContext();
		} else {
			context = new ContextStore();
			context.addContext("ENV", Env.getInstance());
		}

		setIgnoreSizeConfig(true);
	}

	public void setConfig(Env e) {

		// Basic config

		bgColor = e.getColor("background", bgColor);
		fgColor = e.getColor("foreground", fgColor);
		border = BorderFactory.createLineBorder(fgColor, 1);
		focusBorder = BorderFactory.createLineBorder(fgColor, 2);
		showStatusbar = e.getBoolean("statusbar.visible", showStatusbar);
		flat = e.getBoolean("buttons.flat", flat);
		vis = e.getBoolean("window.visible", vis);
		width = e.getInt("window.width", width);
		height = e.getInt("window.height", height);

		// The configured title is translated first and has its placeholders resolved afterwards.
		title = TranslationManager.getInstance().getString(e.getString("window.title", title));

		String javaVersion = System.getProperty("java.version");

		if (javaVersion.startsWith("1.4") || javaVersion.startsWith("1.5") || javaVersion.startsWith("1.6")) {
			if (OSUtil.isWindows()) {
				noborder = e.getBoolean("window.noborder", noborder);
			}
		}

		title = resolveContext(title);
		// The title is only applied when placeholder resolution yields a non-null value.
		if (title != null) {
			setTitle(title);
		}

		// Add statusbar early

		if (showStatusbar) {

			Statusbar statusBar = new Statusbar("Logon", true, bgColor, fgColor);

			if (!hideStatusbarButtons) {

				// Each item gives an id, a pos and a class name. The class is created through its
				// no-arg constructor and, if it is IEnvParam, receives its own Env. A pos of -1
				// appends the item. Any Throwable is logged, so one bad entry does not stop the
				// rest.
				ArrayList items = e.getList("statusbar.items");
				if (items != null) {

					Iterator i = items.iterator();

					while (i.hasNext()) {

						Env item = (Env) i.next();

						String id = item.getString("id");
						int pos = item.getInt("pos");
						String className = item.getString("class");

						try {

							Class cls = Class.forName(className);
							JComponent comp = (JComponent) cls.newInstance();

							if (comp instanceof IEnvParam) {
								((IEnvParam) comp).setParams(item);
							}

							// Add to statusbar

							if (pos != -1) {
								statusBar.add(id, comp, pos);
							} else {
								statusBar.add(id, comp);
							}
							// Register for cleanup

							if (comp instanceof ICleanUp) {
								addCleanUp((ICleanUp) comp);
							}

						} catch (Throwable ex) {
							log.error("Unable to create statusbar item: " + id, ex);
						}
					}
				}
			}
			// The progress bar is added even when item buttons are hidden.
			statusBar.addProgressBar();
			addStatusbar(statusBar);
		}

		setResizable(false);
		setLayout(new BorderLayout());

		// Images come before the null check below: a "center" image becomes centerPanel, so no
		// default panel is created and labels are drawn over the image.
		addImages(e.getList("images"));

		if (centerPanel == null) {
			centerPanel = new JPanel();
			centerPanel.setOpaque(true);
			centerPanel.setBackground(bgColor);
			centerPanel.setForeground(fgColor);
			add(centerPanel, BorderLayout.CENTER);
		}
		// With a null layout, every child needs explicit bounds, which add(JComponent, Env) and
		// setNoBorder set.
		centerPanel.setLayout(null);

		if (OSUtil.isWindows()) {
			centerPanel.addMouseMotionListener(dragListener);
			centerPanel.addMouseListener(clickListener);
		}

		// The insets are read before borderless mode can change the frame.
		Insets ins = getInsets();

		if (noborder) {
			if (setNoBorder()) {
				// Borderless windows get a fixed 4 px margin, e.g. 400x300 becomes 404x304. If the
				// frame refuses, noborder is now false and the branch below sizes the window.
				setSize(width + 4, height + 4);
			}
		}

		if (!noborder) {
			// For example, 400x300 content with insets of top 30 and 4 elsewhere gives a 408x334
			// window.
			setSize(width + ins.left + ins.right, height + ins.top + ins.bottom);
		}

		// Labels last

		addLabels(e.getList("labels"));
	}

	private void addImages(ArrayList list) {

		if (list != null) {

			Iterator i = list.iterator();

			while (i.hasNext()) {

				Env item = (Env) i.next();

				addImage(item);
			}
		}

	}

	/**
	 * Placeholders are resolved only when a CommandManager exists; otherwise the text is returned
	 * unchanged.
	 */
	private String resolveContext(String text) {

		if (CommandManager.getInstance() != null) {
			return CommandManager.resolveContext(text, context);
		}

		return text;
	}

	private void addImage(Env e) {

		ImageIcon img = e.getImageIcon("file", null);

		if (img != null) {
			ImagePanel ip = new ImagePanel();
			ip.setOpaque(true);
			ip.setBackground(bgColor);
			ip.setForeground(fgColor);
			ip.setImage(img);

			// Any pos other than the five region names leaves the panel unadded.
			String align = e.getString("pos", "center").toLowerCase();

			if ("center".equals(align)) {
				add(ip, BorderLayout.CENTER);
				// Later labels go onto this image panel. If several images use center, the last
				// one wins.
				centerPanel = ip;
			} else if ("west".equals(align)) {
				add(ip, BorderLayout.WEST);
			} else if ("east".equals(align)) {
				add(ip, BorderLayout.EAST);
			} else if ("north".equals(align)) {
				add(ip, BorderLayout.NORTH);
			} else if ("south".equals(align)) {
				add(ip, BorderLayout.SOUTH);
			}

		}
	}

	private void addLabels(ArrayList list) {

		if (list != null) {

			Iterator i = list.iterator();

			while (i.hasNext()) {

				Env item = (Env) i.next();

				// A "link" key takes precedence, then "text"; entries with neither are treated as
				// multiline text.
				if (item.getString("link") != null) {
					addLink(item);
				} else if (item.getString("text") != null) {
					addLabel(item);
				} else {
					addMulti(item);
				}
			}
		}
	}

	private void addMulti(Env e) {
		if (e != null) {
			String text = e.getString("multi", null);
			text = resolveContext(text);
			text = TranslationManager.getInstance().getString(text);

			MultilineLabel l = new MultilineLabel();

			// Split on escaped "\n" sequences in the configured text
			int pos = 0;
			int i = 0;
			// Splits on the two-character sequence backslash-n. For Ab\nCd, i is 2, "Ab" plus a
			// newline is appended, and pos becomes 4. The next search returns -1, "Cd" is
			// appended, and the loop ends. A trailing sequence ends the loop once pos reaches the
			// length.
			while (pos < text.length() && i != -1) {
				i = text.indexOf("\\n", pos);
				if (i != -1) {
					l.append(text.substring(pos, i) + '\n');
					pos = i + 2;
				} else {
					l.append(text.substring(pos));
				}
			}

			l.setForeground(fgColor);
			Font f = e.getFont("font", defaultFont);
			l.setFont(f);

			// The text area wraps words within this width; the defaults are 200x400.
			int width = e.getInt("width", 200);
			int height = e.getInt("height", 400);

			l.setPreferredSize(new Dimension(width, height));

			add(l, e);
		}
	}

	private void addLink(Env e) {
		if (e != null) {
			String link = e.getString("link", null);
			// Without a "text" key, the link itself is shown.
			String text = e.getString("text", link);
			text = resolveContext(text);

			AxxHyperlink l = new AxxHyperlink(text);
			l.setForeground(fgColor);
			l.setHighlightColor(fgColor.darker());
			l.addActionListener(new LinkListener(link));
			Font f = e.getFont("font", defaultFont);
			l.setFont(f);

			Rectangle r = null;

			if (text != null) {
				l.setText(text);
				FontMetrics fm = l.getFontMetrics(f);
				Rectangle2D rect = fm.getStringBounds(text, null);
				r = rect.getBounds();
				// Adds 2 px per character to the measured width, e.g. 10 characters measured at 60
				// px become 80 px wide.
				r.width += text.length() * 2;

			} else {
				ImageIcon img = e.getImageIcon("icon", null);
				l.setIcon(img);

				if (img != null) {
					r = new Rectangle(0, 0, img.getIconWidth(), img.getIconHeight());
				}
			}

			// An entry with neither text nor a loadable icon is not added.
			if (r != null) {
				l.setPreferredSize(new Dimension(r.width, r.height));
				add(l, e);
			}
		}
	}

	class LinkListener implements ActionListener {

		String link;

		public LinkListener(String link) {
			if (link.toLowerCase().startsWith("http://") || link.toLowerCase().startsWith("https://")) {
				this.link = link;
			} else {
				this.link = "http://" + link;
			}
		}

		public void actionPerformed(ActionEvent e) {
			// Opens the link through the "web" System.Execute command, with the link placed
			// between single quotes in the command string.
			CommandManager.getInstance().execute("System.Execute(id:web,params:'" + link + "')", null);
		}

	}

	private void addLabel(Env e) {

		if (e != null) {
			String text = e.getString("text", null);
			text = resolveContext(text);
			text = TranslationManager.getInstance().getString(text);

			JLabel l = new AliasedLabel();
			l.setForeground(fgColor);
			Font f = e.getFont("font", defaultFont);
			l.setFont(f);

			Rectangle r = null;

			if (text != null) {
				l.setText(text);
				FontMetrics fm = l.getFontMetrics(f);
				Rectangle2D rect = fm.getStringBounds(text, null);
				r = rect.getBounds();
				r.width += text.length() * 2;

			} else {
				ImageIcon img = e.getImageIcon("icon", null);
				l.setIcon(img);

				if (img != null) {
					r = new Rectangle(0, 0, img.getIconWidth(), img.getIconHeight());
				}
			}

			if (r != null) {
				l.setPreferredSize(new Dimension(r.width, r.height));
				add(l, e);
			}
		}
	}

	/**
	 * Places comp by its preferred size at the configured "pos" anchor, whose y is the top edge.
	 * For pos (200,50) and width 80, center puts x at 160 and right puts x at 120. Any other align
	 * leaves the bounds at (0,0). Needs centerPanel to exist.
	 */
	public void add(JComponent comp, Env constraints) {

		Dimension dim = comp.getPreferredSize();

		Rectangle r = new Rectangle(0, 0, dim.width, dim.height);
		Point p = constraints.getPoint("pos", null);
		String align = constraints.getString("align", "center").toLowerCase();

		if ("center".equals(align)) {
			r.translate(p.x - (r.width / 2), p.y);
		} else if ("left".equals(align)) {
			r.translate(p.x, p.y);
		} else if ("right".equals(align)) {
			r.translate(p.x - r.width, p.y);
		}

		comp.setBounds(r);
		centerPanel.add(comp);
	}

	/*
	 * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 * Noborder mode
	 * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * 
	 */

	private ImageIcon getFlatCloseIcon(Color color) {
		// A transparent 10x9 image with an X drawn as two diagonals, each 2 px wide.
		BufferedImage bufferedImage = new BufferedImage(10, 9, BufferedImage.TYPE_INT_ARGB);
		Graphics g = bufferedImage.getGraphics();

		g.setColor(color);
		g.drawLine(1, 1, 7, 7);
		g.drawLine(2, 1, 8, 7);
		g.drawLine(1, 7, 7, 1);
		g.drawLine(2, 7, 8, 1);

		return new ImageIcon(bufferedImage);
	}

	private boolean setNoBorder() {

		IFrame iFrame = getFrame();

		// If the frame does not accept title removal, no close button is made and the caller keeps
		// the normal border sizing.
		noborder = iFrame.setNoTitle(true);
		
		if (noborder) {
			ImageIcon icon = getFlatCloseIcon(fgColor);

			closeButton = new JButton(icon);

			makeFlat(closeButton, true);

			closeButton.setPreferredSize(new Dimension(16, 16));
			// Sits 20 px from the right edge of the content width and 5 px from the top, e.g. x
			// 380 for width 400.
			closeButton.setBounds(width - 20, 5, 16, 16);

			closeButton.addActionListener(closeAction);

			centerPanel.add(closeButton);

		}

		return noborder;
	}

	/*
	 * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 * Flat components
	 * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * 
	 */

	protected void makeFlat(final JComponent c, boolean transparent) {

		// Buttons lose focus painting and content fill, and are opaque only when transparent is
		// false.
		if (c instanceof JButton) {
			((JButton) c).setFocusPainted(false);
			((JButton) c).setContentAreaFilled(false);
			c.setOpaque(!transparent);
		}

		c.setBackground(bgColor);
		c.setForeground(fgColor);
		c.setBorder(border);

		((JButton) c).setBorderPainted(true);

		// Thickens the border while the component has focus, giving a visible focus cue in place
		// of the disabled focus painting.
		c.addFocusListener(new FocusListener() {

			public void focusGained(FocusEvent e) {
				c.setBorder(focusBorder);
			}

			public void focusLost(FocusEvent e) {
				c.setBorder(border);
			}

		});
	}

	/**
	 * A read-only, non-opaque, word-wrapping text area used as a label; it turns text antialiasing
	 * on before normal painting.
	 */
	private class MultilineLabel extends JTextArea {

		public MultilineLabel() {
			this.setLineWrap(true);
			this.setWrapStyleWord(true);
			this.setEditable(false);
			this.setOpaque(false);
		}

		public void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

			super.paintComponent(g);
		}

	}

	class ImagePanel extends JPanel {

		ImageIcon image;

		public void setImage(ImageIcon image) {
			this.image = image;

			// The preferred size equals the icon size, so side regions of BorderLayout get exactly
			// the image size.
			this.setPreferredSize(new Dimension(image.getIconWidth(), image.getIconHeight()));
		}

		public void paintComponent(Graphics g) {
			super.paintComponent(g);

			Image img = image.getImage();

			Dimension d = getSize();
			// Centres the image, e.g. a 300 px wide panel with a 100 px icon draws it at x 100.
			int x = (d.width / 2) - (image.getIconWidth() / 2);
			int y = (d.height / 2) - (image.getIconHeight() / 2);

			g.drawImage(img, x, y, null);
		}
	}
}
