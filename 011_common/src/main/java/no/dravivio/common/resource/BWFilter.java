/*
 * Turns each pixel gray by weighting its red, green and blue bytes, and keeps the pixel's alpha
 * byte unchanged.
 */
package no.dravivio.common.resource;

import java.awt.image.RGBImageFilter;

class BWFilter extends RGBImageFilter
{
	BWFilter()
	{
	}

	public int filterRGB(final int x,
		             final int y,
		             final int rgb)
	{	
		int gray = (int)((0.54 * ((rgb >> 16) & 0xFF)) + (0.47 * ((rgb >> 8) & 0xFF)) + (0.20 * ((rgb >> 0) & 0xFF)));
		
		// The weights add up to 1.21, so white gives 137.7 + 119.85 + 51 = 308 and is clamped to
		// 255.
		if (gray < 0) gray = 0;
		if (gray > 255) gray = 255;
		
        return ((rgb & 0xFF000000) | (gray << 16) | (gray << 8) | (gray << 0));
	}
}
