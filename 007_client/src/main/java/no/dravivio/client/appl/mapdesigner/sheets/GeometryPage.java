package no.dravivio.client.appl.mapdesigner.sheets;

import javax.swing.JTextField;

import com.loox.jloox.LxComponent;

/**
 * The position and size of a map component.
 */
public class GeometryPage extends SheetPage {
    private static final long serialVersionUID = 1L;

    private final JTextField x = new JTextField(8);
    private final JTextField y = new JTextField(8);
    private final JTextField width = new JTextField(8);
    private final JTextField height = new JTextField(8);

    public GeometryPage() {
        addRow("X:", x);
        addRow("Y:", y);
        addRow("Width:", width);
        addRow("Height:", height);
        endRows();
    }

    public void updateGUI(Object o) {
        LxComponent c = (LxComponent) o;
        filling = true;
        x.setText(Double.toString(c.getX()));
        y.setText(Double.toString(c.getY()));
        width.setText(Double.toString(c.getWidth()));
        height.setText(Double.toString(c.getHeight()));
        filling = false;
    }

    /** Moves and sizes the component as the fields say (fields that are no number keep it). */
    public void apply(LxComponent c) {
        double nx = number(x, c.getX()), ny = number(y, c.getY());
        double nw = number(width, c.getWidth()), nh = number(height, c.getHeight());
        if (nx != c.getX() || ny != c.getY() || nw != c.getWidth() || nh != c.getHeight()) {
            c.setBounds(nx, ny, Math.max(0, nw), Math.max(0, nh));
        }
    }
}
