package no.dravivio.client.appl.mapdesigner.sheets;

import javax.swing.JTextField;

import com.loox.jloox.LxAbstractCircle;
import com.loox.jloox.LxComponent;

/**
 * The arc of a circle component: start angle and extent in degrees (360 for the whole
 * ellipse).
 */
public class CirclePage extends SheetPage {
    private static final long serialVersionUID = 1L;

    private final JTextField start = new JTextField(6);
    private final JTextField extent = new JTextField(6);

    public CirclePage() {
        addRow("Start angle:", start);
        addRow("Extent:", extent);
        endRows();
    }

    public void updateGUI(Object o) {
        if (!(o instanceof LxAbstractCircle)) {
            return;
        }
        LxAbstractCircle c = (LxAbstractCircle) o;
        filling = true;
        start.setText(Double.toString(c.getStartAngle()));
        extent.setText(Double.toString(c.getExtent()));
        filling = false;
    }

    public void apply(LxComponent comp) {
        if (comp instanceof LxAbstractCircle) {
            LxAbstractCircle c = (LxAbstractCircle) comp;
            double s = number(start, c.getStartAngle()), e = number(extent, c.getExtent());
            if (s != c.getStartAngle()) {
                c.setStartAngle(s);
            }
            if (e != c.getExtent()) {
                c.setExtent(e);
            }
        }
    }
}
