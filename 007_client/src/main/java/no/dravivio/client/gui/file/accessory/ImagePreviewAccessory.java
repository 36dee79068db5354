package no.dravivio.client.gui.file.accessory;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;

/**
 * Shows a small preview of the image file selected in a file chooser; it installs itself as the
 * accessory of the chooser.
 */
public class ImagePreviewAccessory extends JComponent implements PropertyChangeListener
{
    private static final long serialVersionUID = 1L;
    private static final int SIZE = 150;

    private Image image;

    public ImagePreviewAccessory(JFileChooser chooser)
    {
        setPreferredSize(new Dimension(SIZE + 10, SIZE + 10));
        chooser.setAccessory(this);
        chooser.addPropertyChangeListener(this);
    }

    public void propertyChange(PropertyChangeEvent e)
    {
        String prop = e.getPropertyName();
        if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(prop))
        {
            load((File) e.getNewValue());
        }
        else if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(prop))
        {
            load(null);
        }
    }

    private void load(File file)
    {
        image = null;
        if (file != null && file.isFile())
        {
            ImageIcon icon = new ImageIcon(file.getPath());
            if (icon.getIconWidth() > 0)
            {
                image = icon.getImage();
                if (icon.getIconWidth() > SIZE || icon.getIconHeight() > SIZE)
                {
                    if (icon.getIconWidth() >= icon.getIconHeight())
                    {
                        image = image.getScaledInstance(SIZE, -1, Image.SCALE_DEFAULT);
                    }
                    else
                    {
                        image = image.getScaledInstance(-1, SIZE, Image.SCALE_DEFAULT);
                    }
                }
                image = new ImageIcon(image).getImage();
            }
        }
        repaint();
    }

    protected void paintComponent(Graphics g)
    {
        if (image != null)
        {
            int x = Math.max(5, (getWidth() - image.getWidth(null)) / 2);
            int y = Math.max(5, (getHeight() - image.getHeight(null)) / 2);
            g.drawImage(image, x, y, this);
        }
    }
}
