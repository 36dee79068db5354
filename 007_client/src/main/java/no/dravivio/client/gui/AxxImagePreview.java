/*
 * Fixed-size panel with a titled border that shows an image centered in a label, scaled down with
 * its aspect ratio kept when it is larger than the label. The setIcon overloads all end in
 * showPreview, and a null file or image leaves the current picture in place.
 */
package no.dravivio.client.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import no.dravivio.common.resource.ResourceService;

public class AxxImagePreview extends JPanel {
	private TitledBorder border = new TitledBorder("");
	private JLabel preview = new JLabel();

	public AxxImagePreview() {
		this("Preview", null);
	}

	public AxxImagePreview(String title) {
		this(title, null);
	}

	public AxxImagePreview(String title, Icon icon) {
		try {
			// Any exception from building the layout is only printed, and the title and icon are
			// still set.
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		setTitle(title);
		setIcon(icon);
	}

	private void jbInit() throws Exception {
		setBorder(border);
		setLayout(new BorderLayout());

		preview.setHorizontalAlignment(SwingConstants.CENTER);
		setPreviewSize(50, 50);
		add(preview, BorderLayout.CENTER);
	}

	/**
	 * Setting minimum, maximum and preferred to the same size keeps layouts from resizing the
	 * panel; the constructor uses 50 by 50.
	 */
	public void setPreviewSize(int width, int height) {
		Dimension dim = new Dimension(width, height);
		setMaximumSize(dim);
		setMinimumSize(dim);
		setPreferredSize(dim);
	}

	public void setTitle(String text) {
		border.setTitle(text);
	}

	public String getTitle() {
		return border.getTitle();
	}

	public void setIcon(String file) {
		if (file != null) {
			ImageIcon image = ResourceService.getInstance().getImage(file);
			setIcon(image);
		}
	}

	public void setIcon(ImageIcon image) {
		if (image != null) {
			showPreview(image.getImage());
		}
	}

	/**
	 * The cast needs an ImageIcon or null; any other Icon type throws ClassCastException.
	 */
	public void setIcon(Icon icon) {setIcon((ImageIcon) icon);}

	private void showPreview(Image image) {
		if (image != null) {
			int width = image.getWidth(null);
			int height = image.getHeight(null);
			int w = preview.getWidth(), h = preview.getHeight();

			// Before layout the label's size is 0, so the target area falls back to the label's
			// preferred size and then to the panel's preferred size.
			if (w == 0)
				w = preview.getPreferredSize().width;
			if (h == 0)
				h = preview.getPreferredSize().height;
			if (w <= 0)
				w = getPreferredSize().width;
			if (h <= 0)
				h = getPreferredSize().height;

			ImageIcon icon;
			// Images that fit are shown at their own size and are never enlarged.
			if (width <= w && height <= h) {
				icon = new ImageIcon(image);
			} else {
				// Scales the side that overflows most to fit and uses -1 to keep the aspect ratio, so 200 by
				// 100 in a 50 by 50 area becomes 50 by 25; equal ratios take the height branch.
				if ((long) width * h > (long) height * w) {
					icon = new ImageIcon(image.getScaledInstance(w, -1, Image.SCALE_FAST));
				} else {
					icon = new ImageIcon(image.getScaledInstance(-1, h, Image.SCALE_FAST));
				}
			}
			preview.setIcon(icon);
		}
	}
}
