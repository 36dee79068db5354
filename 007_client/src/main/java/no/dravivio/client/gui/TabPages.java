/*
 * Draws a horizontal strip of trapezoid tabs, one per page object in a list, lets the user select
 * one by clicking, and lets the user rename the selected one by double-clicking when editable.
 * calcPages lays the tabs out left to right from a scroll offset and stores each tab's rectangle
 * on its page. Painting, hit testing, scrolling and preferred size all read those rectangles, so
 * the layout must be computed first, either through the recalc flag in paintComponent or by a
 * direct call. Selecting a page makes it current, scrolls it into view and notifies registered
 * ActionListeners. A Swing timer steps per-page blink counters so that non-current tabs flash in
 * the highlight colour.
 */
package no.dravivio.client.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import no.dravivio.client.gui.table.AxxTable;

// Tab pages
class TabPages extends JComponent {
	private static final long serialVersionUID = -183756657888186182L;

	/**
	 * Passed to setFirstPage to scroll so that as many trailing tabs as fit are shown, ending with
	 * the last.
	 */
	static final int LAST = -1; // make last tab visible
	/**
	 * Background of the current tab, read once when the class loads.
	 */
	static final Color selColor = UIManager.getColor("Table.background");
	/**
	 * Page objects in display order; an index here is the index used by selection and removal.
	 */
	ArrayList pages = new ArrayList();
	AxxSimpleTabPage current;
	int baseLine = 2;
	/**
	 * Horizontal shift in pixels given to the first tab by calcPages; setFirstPage lowers it to
	 * scroll the tabs left.
	 */
	int offset = 0;
	/**
	 * Width of each slanted tab edge; calcPages resets it to half the usable height.
	 */
	int indent = 7;
	/**
	 * Set when the tab rectangles are stale; paintComponent recomputes them and then clears it.
	 */
	boolean recalc = true;
	Font font;
	Font bold;
	JTextField textField;
	boolean editable = false;
	/**
	 * Fill for highlighted blink phases, replaceable through setHighlightColor.
	 */
	private Color highlightColor = AxxTable.HILIGHT_BACKGROUND;

	/**
	 * Shared renderer that measures and paints every tab's icon and text; setText passes names
	 * through AxxLabel.translate, so tab widths are measured on the translated text.
	 */
	class Label extends JLabel {
		private static final long serialVersionUID = 7770986117266858946L;

		/**
		 * Made public so drawPage can paint the label straight into the strip's Graphics without
		 * adding it as a child.
		 */
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
		}

		public void setText(String text) {
			super.setText(AxxLabel.translate(text));
		}
	}

	private Label label = new Label();
	/**
	 * Shared by all instances; the event source tells which strip was clicked. A left press
	 * selects the tab under the pointer, and a release with a click count of two or more starts
	 * renaming when the strip is editable.
	 */
	private static MouseListener mouseListener = new MouseAdapter() {
		public void mousePressed(MouseEvent e) {
			if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0) {
				((TabPages) e.getSource()).selectPage(e.getX(), e.getY());
			}
		}
		public void mouseReleased(MouseEvent e) {
			if (e.getClickCount() >= 2) {
				TabPages pages = (TabPages) e.getSource();
				if (pages.editable) {
					pages.startRename(e.getX());
				}
			}
		}
	};
	private Timer blinkTimer;

	// Create tabbed pages
	public TabPages() {
		font = DesktopWindow.getFont();
		// Bold copy of the desktop font, used for the current tab, for the rename field and for
		// all width measurements.
		bold = new Font(font.getName(), font.getStyle() + Font.BOLD, font
				.getSize());
		label.setOpaque(false);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setBorder(new EmptyBorder(0, 2, 0, 2));
		addMouseListener(mouseListener);
	}

	// Set page names
	public void setPages(String[] names) {
		// Replaces every page with new ones built from the names and selects the first without
		// notifying listeners; a null or empty array leaves the strip empty with no current page.
		int num = 0;
		pages.clear();
		if (names != null) {
			num = names.length;
		}
		if (num > 0) {
			for (int i = 0; i < num; i++) {
				pages.add(new AxxSimpleTabPage(names[i]));
			}
			current = (AxxSimpleTabPage) pages.get(0);
			calcPages();
			refresh();
		} else {
			current = null;
			refresh();
		}
	}

	public void addPage(AxxSimpleTabPage tab) {
		// Appends without changing the selection; the layout is computed at once so hit testing
		// works before the next paint.
		pages.add(tab);
		calcPages();
		refresh();
	}

	public AxxSimpleTabPage getTab(String name) {
		for (int i = 0; i < pages.size(); i++) {
			// Linear search in which the first matching name wins; a null name throws.
			if (name.equals(((AxxSimpleTabPage) pages.get(i)).getName())) {
				return (AxxSimpleTabPage) pages.get(i);
			}
		}
		return null;
	}
	
	public void remove(AxxSimpleTabPage tab) {
		// Removes the tab, then selects the page that moved into its slot, or the new last page
		// when the removed one was last. Example: removing index 2 of 3 leaves size 2, so index 1
		// is selected. An absent tab gives -1, and an emptied list also ends at -1, so nothing is
		// selected.
		int index = pages.indexOf(tab);
		pages.remove(tab);
		if (index >= pages.size()) {
			index--;
		}
		setSelectedIndex(index);
		refresh();
	}
	
	public void removePage(int index) {
		AxxSimpleTabPage page = (AxxSimpleTabPage) pages.get(index);
		remove(page);
		// remove moves current to a neighbour when one exists, so current still equals the removed
		// page only when nothing took its place, such as when the list is now empty.
		if (current == page) {
			current = null;
		}
	}

	public void removeAllPages() {
		current = null;
		pages.clear();
		refresh();
	}
	
	
	// Refresh tab pages
	private void refresh() {
		// The layout is rebuilt on the next paint.
		recalc = true;
		invalidate();
		repaint();
	}

	// Calculate tab pages location
	private void calcPages() {
		// Get tab pages total size
		int h = getHeight() - 1;
		// Each tab spans the height less one and takes the bold label's preferred width;
		// successive tabs start width plus indent apart, so their slanted edges overlap by indent.
		// Example: height 21 gives indent 10, and widths 50 and 60 from offset 0 give rectangles
		// at x 0 and x 60.
		int x = offset;
		int num = pages.size();
		indent = h / 2;
		label.setFont(bold);
		for (int i = 0; i < num; i++) {
			AxxSimpleTabPage page = (AxxSimpleTabPage) pages.get(i);
			label.setIcon(page.getIcon());
			label.setText(page.getName());
			page.rect = new Rectangle(x, 0, label.getPreferredSize().width, h);
			x += indent + page.rect.width;
		}
	}

	// Set tab pages bounds
	public void setBounds(int x, int y, int width, int height) {
		// Tab height and indent depend on the component height, so any resize makes the layout
		// stale.
		recalc = true;
		super.setBounds(x, y, width, height);
	}

	// Draw pages
	public void paintComponent(Graphics g) {
		int width = getWidth();

		// Recalculate tabs
		if (recalc) {
			calcPages();
			recalc = false;
		}

		// Paint background
		super.paintComponent(g);
		g.setColor(getBackground());
		g.fillRect(0, 0, width, getHeight());

		// Paint top line
		g.setColor(SystemColor.controlShadow);
		g.drawLine(0, 0, width, 0);

		// Draw background pages in reverse order
		g.setFont(font);
		// Painting from last to first leaves each tab's left edge over the next one; the current
		// tab is painted again at the end, in bold, so it sits on top.
		for (int i = pages.size() - 1; i >= 0; i--) {
			drawPage(g, (AxxSimpleTabPage) pages.get(i));
		}

		// Current page
		g.setFont(bold);
		drawPage(g, current);
	}

	// Draw page name
	private void drawPage(Graphics g, AxxSimpleTabPage page) {
		if (page == null || page.rect == null) {
			// Page location has not been calculated yet,
			// so it can be ignored.
			return;
		}
		Rectangle rect = page.rect;
		int x = rect.x;

		// Set background color
		Color color = page == current ? selColor : getBackground();
		Color textColor = SystemColor.controlText;

		// Highlight blinking page
		int blink_count = page.getBlinkCount();
		// A count of 10 or more is highlighted steadily; otherwise even counts from 2 are
		// highlighted, so a count stepped from 1 to 7 by the timer flashes on at 2, 4 and 6.
		if ((blink_count >= 10) || (blink_count >= 1 && blink_count % 2 == 0)) {
			color = highlightColor;
		}
		// The trapezoid has its top corners at x and x + width + 2 * indent and its bottom corners
		// indent further in on each side; the current tab starts at y 0 and covers the top line,
		// the others start at y 1 below it.
		g.setColor(color);

		// Create polygon rectangle
		if (page == current) {
			// draw main rectangle
			g.fillPolygon(
					new int[] { x, x + indent, x + indent + rect.width,
							x + rect.width + indent * 2 }, new int[] { 0,
							rect.height, rect.height, 0 }, 4);
		} else {

			// Draw unselected tab pages
			g.fillPolygon(new int[] { x, x + indent, x + indent + rect.width,
					x + rect.width + indent * 2 }, new int[] { 1, rect.height,
					rect.height, 1 }, 4);
		}

		// Draw left side of rectangle
		g.setColor(SystemColor.controlLtHighlight);

		// left side
		g.drawLine(x + 1, 1, x + indent + 1, rect.height);

		// bottom side
		g.setColor(SystemColor.controlShadow);
		g.drawLine(x + indent, rect.height, x + rect.width + indent,
				rect.height);

		// right side
		if (page != current) {
			// Only non-current tabs get the inner shadow on their right edge.
			g.drawLine(x + rect.width + indent - 1, rect.height, x + rect.width
					+ indent * 2 - 1, 1);
		}

		// Outline of rectangle
		g.setColor(Color.black);

		// left side
		g.drawLine(x, 1, x + indent, rect.height);

		// right side
		g.drawLine(x + rect.width + indent, rect.height, x + rect.width
				+ indent * 2, 1);

		// Set label text and icon
		label.setForeground(textColor);
		label.setIcon(page.getIcon());
		label.setText(page.getName());
		// Sizing the label to the tab also sets the height that getPreferredSize reports.
		label.setSize(rect.width, rect.height);

		// Draw label
		x = x + indent + 1;
		// Centres the label vertically below the top line and moves the Graphics origin to the
		// tab's inner left edge, then undoes the move so later drawing is unaffected.
		int y = 1 + (rect.height - label.getHeight()) / 2;
		g.translate(x, y);
		label.paintComponent(g);
		g.translate(-x, -y);
	}

	// Select page by location
	private void selectPage(int x, int y) {
		selectPage(getPageIndex(x));
	}

	// Select page
	private void selectPage(int index) {
		// With no pages nothing happens, and index -1 skips selection but still hides the rename
		// field. The chosen page's blink count is cleared, and listeners are notified even when
		// that page was already current.
		int num = getPageCount();
		if (num > 0) {
			if (index != -1) {
				AxxSimpleTabPage page = (AxxSimpleTabPage) pages.get(index);
				page.setBlinkCount(0);

				// Set current page
				if (current != page) {
					current = page;
					ensureIndexIsVisible(index);
					repaint();
				}

				// Notify tab page listeners
				fireSelected();
			}

			// Dismiss text field if it was showing
			if (textField != null && textField.isVisible()) {
				textField.setVisible(false);
			}
		}
	}

	// Find page index by location
	private int getPageIndex(int x) {
		int num = pages.size();
		for (int i = 0; i < num; i++) {
			AxxSimpleTabPage page = (AxxSimpleTabPage) pages.get(i);
			// The hit range spans the tab width plus one indent; in the overlap between neighbours
			// the earlier tab wins because it is checked first.
			if (x >= page.rect.x && x <= page.rect.x + page.rect.width + indent) {
				return i;
			}
		}
		return -1;
	}

	// Get currently selected index
	public int getSelectedIndex() {
		return current != null ? pages.indexOf(current) : -1;
	}

	// Set selected index
	public void setSelectedIndex(int index) {
		selectPage(index);
	}

	// Get selected name
	public String getSelectedName() {
		return current != null ? current.getName() : null;
	}

	// Set selected name
	public void setSelectedName(String page) {
		for (int i = 0; i < pages.size(); i++) {
			// Selects every page with that name, so with duplicates the last one ends up selected
			// and listeners fire once per match; a null name throws.
			if (page.equals(((AxxSimpleTabPage) pages.get(i)).getName())) {
				selectPage(i);
			}
		}
	}

	// Add tab pages action listener
	public void addActionListener(ActionListener l) {
		listenerList.add(ActionListener.class, l);
	}

	// Remove tab pages action listener
	public void removeActionListener(ActionListener l) {
		listenerList.remove(ActionListener.class, l);
	}

	// Notify action listeners
	protected void fireSelected() {
		// listenerList holds class and listener pairs, and walking from the end notifies the most
		// recently added listener first. The event has id 0 and no command, so listeners read the
		// selection from the strip.
		Object[] listeners = listenerList.getListenerList();
		ActionEvent e = new ActionEvent(this, 0, null);
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ActionListener.class) {
				((ActionListener) listeners[i + 1]).actionPerformed(e);
			}
		}
	}

	// Return preffered size
	public Dimension getPreferredSize() {
		// The width reaches the right corner of the last tab's trapezoid; the height is the shared
		// label's height from the last tab that was painted.
		if (pages.size() > 0) {
			AxxSimpleTabPage page = (AxxSimpleTabPage) pages.get(pages.size() - 1);
			return new Dimension(page.rect.x + page.rect.width + indent * 2, label
					.getHeight());
		} else {
			return new Dimension(15, label.getHeight());
		}
	}

	// Get fist visible page
	public int getFirstPage() {
		int num = pages.size();
		for (int i = 0; i < num; i++) {
			// The first visible tab is the one scrolled to x 0; when there is none, 0 is returned.
			if (((AxxSimpleTabPage) pages.get(i)).rect.x == 0) {
				return i;
			}
		}
		return 0;
	}

	// Set first tab
	public int setFirstPage(int index) {
		// For LAST, walks back from the final tab while the sum of width plus indent stays below
		// the component width. Example: with width 200 and indent 10, tabs 60 and 70 wide reach
		// 150, and an 80-wide tab would make 240, so the 70-wide tab becomes first.
		if (index == LAST) {
			int width = getSize().width;
			int soFar = 0;
			int num = index = getPageCount() - 1;
			for (int i = num; i >= 0; i--) {
				AxxSimpleTabPage page = (AxxSimpleTabPage) pages.get(i);
				if (soFar + page.rect.width + indent < width) {
					soFar += page.rect.width + indent;
					index = i;
				} else {
					break;
				}
			}
		}
		
		AxxSimpleTabPage page = (AxxSimpleTabPage) pages.get(index);
		// Offset all pages
		offset += -page.rect.x;
		refresh();
		return index;
	}

	// Return number of tab pages
	public int getPageCount() {
		return pages.size();
	}

	// Check if page is in visible area?
	public boolean isPageVisible(int index) {
		AxxSimpleTabPage page = (AxxSimpleTabPage) pages.get(index);
		int width = getWidth();
		// A zero width means the strip has not been laid out, so every page counts as visible;
		// otherwise the whole trapezoid must lie between 0 and the width.
		if ((page != null && width == 0)
				|| // forced layout, accept all
				(page.rect.x >= 0 && (page.rect.x + page.rect.width + indent * 2) <= width)) {
			return true;
		}
		return false;
	}

	// Make page visible
	public void ensureIndexIsVisible(int index) {
		if (!isPageVisible(index)) {
			// Offset position
			AxxSimpleTabPage page = (AxxSimpleTabPage) pages.get(index);
			// A tab past the left edge is scrolled straight to x 0. A tab past the right edge is
			// reached by advancing the first tab one step at a time, with calcPages after each
			// step, because setFirstPage only flags the layout and isPageVisible reads the
			// rectangles.
			if (page.rect.x < 0) {
				setFirstPage(index);
			} else {
				// Page is located outside visible range
				int num = pages.size();
				for (int i = getFirstPage(); i < num && !isPageVisible(index); i++) {
					setFirstPage(i);
					calcPages();
				}
				repaint();
			}
		}
	}

	// Start renaming the page at the given location
	public void startRename(int x) {
		int i = getPageIndex(x);
		AxxSimpleTabPage tab = null;
		if (i != -1) {
			tab = (AxxSimpleTabPage) pages.get(i);
		}
		// Only allow renaming of the selected tab
		if (tab != null && tab == current) {
			// Create text field if not created
			if (textField == null) {
				// Created once and added as a child. Each key release renames the current page and
				// rebuilds the layout so the tab width follows the text, and Enter also hides the
				// field.
				textField = new JTextField();
				textField.setBorder(null);
				textField.setFont(bold);
				add(textField);
				textField.addKeyListener(new KeyAdapter() {
					public void keyReleased(KeyEvent e) {
						// Update name
						current.setName(textField.getText());
						refresh();
					}
				});
				textField.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Update name
						current.setName(textField.getText());
						textField.setVisible(false);
						refresh();
					}
				});
			}
			// Position editor in location of current page
			textField.setText(current.getName());
			// Covers the label area of the tab, inside its slanted left edge.
			textField.setBounds(current.rect.x + indent, 0,
					current.rect.width, current.rect.height);
			textField.setVisible(true);
			textField.requestFocus();
		}
	}

	// Return current page
	protected AxxSimpleTabPage getCurrent() {
		return current;
	}

	// Invalidate
	public void recalculateTabs() {
		recalc = true;
		refresh();
	}

	/**
	 * Each tick resets counts above 6 to 0 and steps every non-current page whose count is 1 or
	 * more; when no page was stepped the timer stops. Example: a page started at 1 reaches 7 after
	 * six ticks and 0 on the seventh.
	 */
	private class BlinkTask implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			int pagesThatBlink = 0;
			int num = pages.size();
			for (int i = 0; i < num; i++) {
				AxxSimpleTabPage page = (AxxSimpleTabPage) pages.get(i);
				int blink_count = page.getBlinkCount();
				if (blink_count > 6) {
					page.setBlinkCount(0);
				} else if (page != current && blink_count >= 1) {
					page.setBlinkCount(blink_count + 1);
					pagesThatBlink++;
				}
			}
			if (pagesThatBlink == 0) {
				stopBlinking(); // stop blinking till next update!
			}
			repaint();
		}
	}

	// Blink tab
	public void startBlinking() {
		// Restarts blinking by setting the count to 1 on each non-current page whose count is
		// between 1 and 10. Other counts are left alone, and the timer runs only when at least one
		// page was restarted.
		stopBlinking();
		int num = pages.size();
		boolean blink = false;
		for (int i = 0; i < num; i++) {
			AxxSimpleTabPage page = (AxxSimpleTabPage) pages.get(i);
			int blink_count = page.getBlinkCount();
			if (page != current && blink_count >= 1 && blink_count <= 10) {
				page.setBlinkCount(1); // start blinking
				blink = true;
			}
		}
		if (blink) {
			// Create blink timer if missing
			if (blinkTimer == null) {
				// Made on first use and reused; it ticks every half second.
				blinkTimer = new Timer(500, new BlinkTask());
				blinkTimer.setRepeats(true);
			}
			blinkTimer.restart();
		}
	}

	// Stop blinking
	public void stopBlinking() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	public void setHighlightColor(Color color) {
		highlightColor = color;
	}

}
