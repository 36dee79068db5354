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
		private int alphaNumerator;
		private int alphaDenominator;
		public WhiteFilter(int alphaNumerator, int alphaDenominator) {
			this.alphaNumerator = alphaNumerator;
			this.alphaDenominator = alphaDenominator;
			canFilterIndexColorModel = true;
		}

		// The filterRGB method is defined by the ImageFilter class,
		// and does the actual per-pixel operations.
		public int filterRGB(int x, int y, int rgb) {
			// Keeps the colour and scales alpha by alphaNumerator/alphaDenominator. The >>> keeps alpha
			// in 0..255. With 120/255 an opaque pixel gets alpha 120. alphaDenominator must not be zero.
			return (rgb & 0xffffff) | ((rgb >>> 24) * alphaNumerator / alphaDenominator) << 24;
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
		Image disabledImage = Toolkit.getDefaultToolkit().createImage(prod);
		return new ImageIcon(disabledImage);
	}
	
	public static ImageIcon getDisabledImage(ImageIcon image, int alphaNumerator, int alphaDenominator) {
		ImageProducer prod = new FilteredImageSource(image.getImage()
				.getSource(), new WhiteFilter(alphaNumerator, alphaDenominator));
		Image disabledImage = Toolkit.getDefaultToolkit().createImage(prod);
		return new ImageIcon(disabledImage);
	}
}
