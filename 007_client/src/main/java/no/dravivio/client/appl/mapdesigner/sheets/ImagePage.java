package no.dravivio.client.appl.mapdesigner.sheets;

import java.awt.Dimension;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTextField;

import com.loox.jloox.LxAbstractImage;
import com.loox.jloox.LxComponent;

/**
 * The picture of an image component: its name (an image resource or file) and a preview.
 */
public class ImagePage extends SheetPage {
    private static final long serialVersionUID = 1L;
    private static final int PREVIEW = 120;

    private final JTextField image = new JTextField(25);
    private final JLabel preview = new JLabel();

    public ImagePage() {
        addRow("Image:", image);
        preview.setPreferredSize(new Dimension(PREVIEW, PREVIEW));
        addRow("", preview);
        endRows();
    }

    public void updateGUI(Object o) {
        if (!(o instanceof LxAbstractImage)) {
            return;
        }
        LxAbstractImage c = (LxAbstractImage) o;
        filling = true;
        image.setText(text(c.getImageName()));
        filling = false;
        Image img = c.getImage();
        preview.setIcon(img != null ? new ImageIcon(img.getScaledInstance(PREVIEW, -1, Image.SCALE_SMOOTH)) : null);
    }

    public void apply(LxComponent comp) {
        if (comp instanceof LxAbstractImage) {
            LxAbstractImage c = (LxAbstractImage) comp;
            String name = value(image);
            if (name != null && !name.equals(c.getImageName())) {
                c.setImageName(name);
            }
        }
    }
}
