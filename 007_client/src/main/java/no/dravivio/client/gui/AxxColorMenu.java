/*
 * Shows a popup of color swatches, with a "Transparent" button above them and a "More Colors..."
 * button below, and records the color the user picks. Each swatch is a toggle button whose icon is
 * the shared Color.gif image run through a filter set to that swatch's color. The button-to-color
 * pairs go into map, which the shared colorAction reads to learn what was clicked. A click stores
 * the color with setColor, closes the menu path and calls fireSelected; "More Colors..." opens a
 * modal chooser dialog instead and does the same when it is confirmed. getColor returns the last
 * stored color, which is white until anything is picked.
 */
package no.dravivio.client.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.FilteredImageSource;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.MenuSelectionManager;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.common.ColorReplaceFilter;
import no.dravivio.common.GUIUtil;
import no.dravivio.common.resource.ResourceService;

/**
 * Draws a popup menu contains a number of buttons to represent
 * standard colors. User can also select custom color or transparent
 * color.
 */
public class AxxColorMenu extends AxxPopupMenu {
	private static final Border BORDER = new LineBorder(Color.black);

	/**
	 * A constant used to indicate transparent color.
	 */
	public final static Color TRANSPARENT_COLOR = new Color(0, 0, 0, 0);

	/**
	 * Shared by all instances; each swatch gets a filtered copy built from this image's source, so
	 * this image itself is never changed.
	 */
	protected static ImageIcon colorEntryIcon = ResourceService.getInstance().getImage("Color.gif");
	/**
	 * Shared and mutable: createColorEntry sets its color just before each swatch image is made.
	 */
	protected static ColorReplaceFilter colorFilter = new ColorReplaceFilter(Color.red);

	/**
	 * Null until "More Colors..." is first pressed; the dialog is then built once and reused, and
	 * chooser is the chooser inside it.
	 */
	protected JColorChooser chooser = null;
	protected JDialog dlg = null;
	protected JPanel popupContent = new JPanel();
	protected JPanel center = new JPanel();

	//holds all created color entries
	protected HashMap map = new HashMap(45);

	protected AxxToggleButton transparentItem;
	protected AxxButton moreColorsItem;
	/**
	 * Last color stored by setColor; it is not tied to any button's selected state.
	 */
	protected Color color = Color.white;

	/**
	 * Shared by the transparent button and all 40 swatches, so the clicked button is told apart
	 * only by looking e.getSource() up in map.
	 */
	AxxAction colorAction = new AxxAction() {
		public void actionPerformed(ActionEvent e) {
			// Stores the new color before the open popup closes, so its popup listeners see it.
			setColor((Color) map.get(e.getSource()));
			MenuSelectionManager.defaultManager().clearSelectedPath();
			fireSelected((AxxToggleButton) e.getSource());
		}

		public AxxResult execute(AxxParam p) {
			return null;
		}
	};

	public AxxColorMenu() {
		// Throwaway item used only to measure a menu row; h is its height plus 3, so both wide
		// buttons match a menu row.
		JMenuItem tmp = new JMenuItem("X");
		int h = tmp.getPreferredSize().height + 3;

		popupContent.setLayout(new BorderLayout());
		popupContent.add(transparentItem = new AxxToggleButton(colorAction), BorderLayout.NORTH);

		// The width of 10 is ignored, since BorderLayout stretches NORTH and SOUTH components to
		// the full width.
		transparentItem.setPreferredSize(new Dimension(10, h));

		transparentItem.setText("Transparent");
		map.put(transparentItem, TRANSPARENT_COLOR);

		// Filled left to right in the order added, so the 40 calls below must stay in rows of 8.
		center.setLayout(new GridLayout(5, 8));
		//First row
		center.add(createColorEntry(Color.black));
		center.add(createColorEntry(new Color(0x993300)));
		center.add(createColorEntry(new Color(0x333300)));
		center.add(createColorEntry(new Color(0x003300)));
		center.add(createColorEntry(new Color(0x003366)));
		center.add(createColorEntry(new Color(0x000080)));
		center.add(createColorEntry(new Color(0x333399)));
		center.add(createColorEntry(new Color(0x333333)));
		//Second row
		center.add(createColorEntry(new Color(0x800000)));
		center.add(createColorEntry(new Color(0xFF6600)));
		center.add(createColorEntry(new Color(0x808000)));
		center.add(createColorEntry(new Color(0x008000)));
		center.add(createColorEntry(new Color(0x008080)));
		center.add(createColorEntry(Color.blue));
		center.add(createColorEntry(new Color(0x666699)));
		center.add(createColorEntry(new Color(0x808080)));
		//third row
		center.add(createColorEntry(Color.red));
		center.add(createColorEntry(new Color(0xFF9900)));
		center.add(createColorEntry(new Color(0x99CC00)));
		center.add(createColorEntry(new Color(0x339966)));
		center.add(createColorEntry(new Color(0x33CCCC)));
		center.add(createColorEntry(new Color(0x3366FF)));
		center.add(createColorEntry(new Color(0x800080)));
		center.add(createColorEntry(new Color(0x999999)));
		//fourth row
		center.add(createColorEntry(new Color(0xFF00FF)));
		center.add(createColorEntry(new Color(0xFFcc00)));
		center.add(createColorEntry(new Color(0xFFFF00)));
		center.add(createColorEntry(new Color(0x00FF00)));
		center.add(createColorEntry(new Color(0x00FFFF)));
		center.add(createColorEntry(new Color(0x00CCFF)));
		center.add(createColorEntry(new Color(0x993366)));
		center.add(createColorEntry(new Color(0xC0C0C0)));
		// fifth row
		center.add(createColorEntry(new Color(0xFF99CC)));
		center.add(createColorEntry(new Color(0xFFCC99)));
		center.add(createColorEntry(new Color(0xFFFF99)));
		center.add(createColorEntry(new Color(0xCCFFCC)));
		center.add(createColorEntry(new Color(0xCCFFFF)));
		center.add(createColorEntry(new Color(0x99CCFF)));
		center.add(createColorEntry(new Color(0xCC99FF)));
		center.add(createColorEntry(Color.white));
		popupContent.add(center, BorderLayout.CENTER);

		moreColorsItem = new AxxButton("More Colors...", null);
		popupContent.add(moreColorsItem, BorderLayout.SOUTH);
		moreColorsItem.setPreferredSize(new Dimension(10, h));
		// Not wired to colorAction, so this button opens the chooser instead of picking a color.
		moreColorsItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
				moreColorsItem.setBorderPainted(false);
				// Modal, so dlg.setVisible(true) blocks until it closes; OK stores
				// chooser.getColor() and fires the selection, while Cancel has no listener and
				// leaves color unchanged.
				if (dlg == null)
					dlg = JColorChooser.createDialog(null,
													 "Custom color",
													 true,
													 chooser = new JColorChooser(),
													 new ActionListener() {
														 public void actionPerformed(ActionEvent e) {
															 setColor(chooser.getColor());
															 fireSelected(moreColorsItem);
														 }
													 },
													 null);
				dlg.setVisible(true);
			}
		});

		add(popupContent);

		// With opacity off, the popup's own background shows through behind the buttons.
		popupContent.setOpaque(false);
		center.setOpaque(false);
		moreColorsItem.setOpaque(false);
		transparentItem.setOpaque(false);

		if (GUIUtil.IS_XP) {
			moreColorsItem.setBorder(BORDER);
			transparentItem.setBorder(BORDER);
		}
	}

	/**
	 * Builds one swatch button for color and registers it in map; the caller adds it to the grid.
	 */
	private AxxToggleButton createColorEntry(Color color) {
		//clone the colorEntryIcon image
		colorFilter.setColor(color);

		Image image = Toolkit.getDefaultToolkit().
				createImage(new FilteredImageSource(colorEntryIcon.getImage().getSource(), colorFilter));

		//create a transparent colored button , and return it to the caller
		AxxToggleButton btn = new AxxToggleButton(colorAction);
		btn.setShowGrayIcon(false);
		btn.setIcon(new ImageIcon(image));
		btn.setOpaque(false);
		if(GUIUtil.IS_XP)
			btn.setBorder(BORDER);
		map.put(btn, color);
		return btn;
	}

	/**
	 * Sets whether "transparent" button should be shown.
	 */
	public void setShowTransparentColor(boolean visible) {
		transparentItem.setVisible(visible);
	}

	/**
	 * Sets whether "More Colors..." button should be shown.
	 */
	public void setShowCustomColor(boolean visible) {
		moreColorsItem.setVisible(visible);
	}

	/**
	 * Sets which color to be displayed.
	 */
	public void setColor(Color color) {
		// Only stores the value; no swatch is selected or repainted.
		this.color = color;
	}

	/**
	 * Gets the selected color.
	 */
	public Color getColor() {
		return color;
	}

	/**
	 * Sets the transparent color menu item label text.
	 */
	public void setTransparentLabel(String label) {
		transparentItem.setText(label);
	}
}
