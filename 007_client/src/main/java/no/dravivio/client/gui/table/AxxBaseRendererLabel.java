package no.dravivio.client.gui.table;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.UIManager;

/**
 * The label the table cells are drawn with. A value marked invalid is drawn in red.
 */
public class AxxBaseRendererLabel extends JLabel {

    private static final long serialVersionUID = 1L;

    /**
     * Text colour of values outside their constraint.
     */
    public static final Color INVALID_COLOR = Color.red;

    private boolean valid = true;

    public AxxBaseRendererLabel() {
        setOpaque(true);
    }

    /**
     * Marks the shown value valid or not; an invalid value is drawn in INVALID_COLOR until marked
     * valid again.
     */
    public void setValid(boolean valid) {
        this.valid = valid;
        if (!valid) {
            super.setForeground(INVALID_COLOR);
        }
    }

    public boolean isValid() {
        return valid;
    }

    public void setForeground(Color fg) {
        super.setForeground(valid ? fg : INVALID_COLOR);
    }

    public void updateUI() {
        super.updateUI();
        setFont(UIManager.getFont("Table.font"));
    }
}
