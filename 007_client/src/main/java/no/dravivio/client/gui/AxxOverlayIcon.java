package no.dravivio.client.gui;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.SwingConstants;

import no.dravivio.common.resource.ResourceService;

/**
 * An icon made of a base image with a smaller image (e.g. a state) drawn over one of its corners:
 * SwingConstants.BOTTOM puts it at the bottom right, TOP at the top left, LEFT at the bottom left,
 * RIGHT at the top right and any other value in the middle.
 */
public class AxxOverlayIcon extends ImageIcon
{
    private final Image base;

    public AxxOverlayIcon(Image base, Image overlay, int alignment)
    {
        super(base);
        this.base = base;
        setOverlayImage(overlay, alignment);
    }

    /**
     * An overlay icon of two images of the image resources.
     */
    public AxxOverlayIcon(String baseName, String overlayName, int alignment)
    {
        this(ResourceService.getInstance().getImage(baseName).getImage(),
             overlayName != null ? ResourceService.getInstance().getImage(overlayName).getImage() : null, alignment);
    }

    /**
     * Replaces the overlay; null shows the base image only.
     */
    public void setOverlayImage(Image overlay, int alignment)
    {
        int w = Math.max(1, new ImageIcon(base).getIconWidth());
        int h = Math.max(1, new ImageIcon(base).getIconHeight());
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.drawImage(base, 0, 0, null);
        if (overlay != null)
        {
            ImageIcon o = new ImageIcon(overlay);
            int ow = o.getIconWidth();
            int oh = o.getIconHeight();
            int x;
            int y;
            switch (alignment)
            {
                case SwingConstants.BOTTOM:
                    x = w - ow;
                    y = h - oh;
                    break;
                case SwingConstants.TOP:
                    x = 0;
                    y = 0;
                    break;
                case SwingConstants.LEFT:
                    x = 0;
                    y = h - oh;
                    break;
                case SwingConstants.RIGHT:
                    x = w - ow;
                    y = 0;
                    break;
                default:
                    x = (w - ow) / 2;
                    y = (h - oh) / 2;
            }
            g.drawImage(overlay, x, y, null);
        }
        g.dispose();
        setImage(img);
    }
}
