package no.dravivio.common;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;

import javax.swing.ImageIcon;

/**
 * Convenience methods for working with GUIs
 */
public class GUIUtil {

	/**
	 * These are exact matches on os.name, so other Windows versions give false for both.
	 */
	public static final boolean IS_XP 	= System.getProperty("os.name").equals("Windows XP");
	public static final boolean IS_VISTA 	= System.getProperty("os.name").equals("Windows Vista");
	
	private static class BWFilter extends RGBImageFilter {
		public BWFilter() {
			// Allowed because filterRGB ignores x and y, so the colour map can be filtered instead
			// of each pixel.
			canFilterIndexColorModel = true;
		}

		// The filterRGB method is defined by the ImageFilter class,
		// and does the actual per-pixel operations.
		public int filterRGB(int x, int y, int rgb) {

			// Change the pixels to shades of gray using a weighted sum.

			int gray = (int) (0.54 * ((rgb >> 16) & 0xff) + 0.47
					* ((rgb >> 8) & 0xff) + 0.2 * (rgb & 0xff));

			// Just checking to make sure we're not going to overflow.

			if (gray < 0) {
				gray = 0;
			}
			// The weights sum to 1.21, so bright pixels exceed 255. White gives about 308 and is
			// clamped here. The alpha byte is carried over unchanged.
			if (gray > 255) {
				gray = 255;
			}

			// We construct the gray pixel by setting all the bit values.
			return rgb & 0xff000000 | (gray << 16) | (gray << 8) | (gray << 0);
		}
	}
	
	private static BWFilter bwFilter = new BWFilter();

	private static class WhiteFilter extends RGBImageFilter {
		private int val1;
		private int val2;
		public WhiteFilter(int val1, int val2) {
			this.val1 = val1;
			this.val2 = val2;
			canFilterIndexColorModel = true;
		}

		// The filterRGB method is defined by the ImageFilter class,
		// and does the actual per-pixel operations.
		public int filterRGB(int x, int y, int rgb) {
			// Keeps the colour and scales alpha by val1/val2. The >>> keeps alpha in 0..255. With
			// 120/255 an opaque pixel gets alpha 120. val2 must not be zero.
			return (rgb & 0xffffff) | ((rgb >>> 24) * val1 / val2) << 24;
		}
	}
	
	/**
	 * Used by getDisabledImage(ImageIcon) for every image.
	 */
	private static WhiteFilter whiteFilter = new WhiteFilter(120,255);
	
	public static ImageIcon getGrayImage(ImageIcon image) {
		ImageProducer prod = new FilteredImageSource(image.getImage()
				.getSource(), bwFilter);
		Image grayImage = Toolkit.getDefaultToolkit().createImage(prod);
		return new ImageIcon(grayImage);
	}
	
	public static ImageIcon getDisabledImage(ImageIcon image) {
		ImageProducer prod = new FilteredImageSource(image.getImage()
				.getSource(), whiteFilter);
		Image grayImage = Toolkit.getDefaultToolkit().createImage(prod);
		return new ImageIcon(grayImage);
	}
	
	public static ImageIcon getDisabledImage(ImageIcon image, int value1, int value2) {
		ImageProducer prod = new FilteredImageSource(image.getImage()
				.getSource(), new WhiteFilter(value1, value2));
		Image grayImage = Toolkit.getDefaultToolkit().createImage(prod);
		return new ImageIcon(grayImage);
	}
}
