package no.dravivio.client.appl.report.panels;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The G.826 threshold of a report: a number of errored seconds. The id picks the mode:
 * "G826Threshold" highlights the intervals at or above it (empty: none), every other id filters
 * away those below it (empty: none filtered).
 */
class G826ThresholdParam extends JPanel implements Param {
    private static final long serialVersionUID = 1L;

    /** The highlight threshold when none is given: nothing is highlighted. */
    public static final int NONE = Integer.MAX_VALUE;

    private String id;
    private boolean hilight = false;
    private final JTextField field = new JTextField(5);

    public G826ThresholdParam() {
        setLayout(new GridBagLayout());
        setOpaque(false);
        add(field, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        add(new JLabel(" s"), new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    }

    public void setId(String id) {
        hilight = id.equals("G826Threshold");
        this.id = id;
    }

    /**
     * Text that is no whole number counts as empty.
     */
    public void getValues(Map map) {
        String s = field.getText().trim();
        if (s.length() == 0) {
            map.put(id, Integer.valueOf(hilight ? NONE : 0));
        } else {
            try {
                map.put(id, Integer.valueOf(s));
            } catch (NumberFormatException e) {
                map.put(id, Integer.valueOf(hilight ? NONE : 0));
            }
        }
    }

    public String getLabel() {
        return "Errored seconds " + (hilight ? "highlight" : "filter");
    }
}
