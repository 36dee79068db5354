/*
 * Shared layout for report pages: a status label on top, a scrolling list backed by model in the
 * middle and a progress bar below. Subclasses fill model and status and switch the bar on and off.
 */
package no.dravivio.client.appl.codedropgenerator.pages;

import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;

import no.dravivio.client.gui.AxxProgressBar;
import no.dravivio.client.gui.wizard.WizardPage;

public abstract class AbstractReportPage extends WizardPage {

    protected static final String ERROR_TITLE = "Report Error";
    protected static final String ERROR_MSG = "Unable to generate report";

    protected JList list;
    protected ProgressBar progress;
    protected JLabel status;

    /**
     * Subclasses add found entries here; the JList shows them through the model.
     */
    protected DefaultListModel model = new DefaultListModel();

    public AbstractReportPage() {
        setLayout(new GridBagLayout());

        list = new JList(model);
        final JScrollPane scrollPane = new JScrollPane(list);
        progress = new ProgressBar();
        status = new JLabel();

        add(status, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(20, 0, 0, 0), 0, 0));

        // Weights of 1.0 in both directions let the list take all extra space when the wizard is
        // resized.
        add(scrollPane, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));

        add(progress, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(2, 0, 10, 0), 0, 0));
    }

    /**
     * Bar with range 0 to 100. setPainted(false) suppresses all painting, so the bar disappears
     * without leaving the layout and the rows do not shift.
     */
    class ProgressBar extends AxxProgressBar {

        private boolean paint = true;

        public ProgressBar() {
            super(0, 100);
        }

        public void setPainted(final boolean enabled) {
            paint = enabled;
        }

        public void paint(final Graphics g) {
            if (paint) {
                super.paint(g);
            }
        }
    }
}
