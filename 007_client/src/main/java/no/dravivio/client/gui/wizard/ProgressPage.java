package no.dravivio.client.gui.wizard;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * The last page of a wizard doing work after Finish: a list of the steps of the work, each
 * ticked off as it is done, and a progress bar. May be called from any thread.
 */
public class ProgressPage extends WizardPage {
    private static final long serialVersionUID = 1L;

    private static final String DONE = "\u2713 ";
    private static final String TODO = "    ";

    private final JProgressBar progress = new JProgressBar(0, 100);
    private final JLabel[] noSteps = new JLabel[0];
    private JLabel[] steps = noSteps;
    private String[] texts = new String[0];
    private int done = 0;

    public ProgressPage(String title, String description) {
        super(title, description);
        setLayout(new GridBagLayout());
        progress.setStringPainted(true);
    }

    /**
     * Shows the steps of the work, none done yet.
     */
    public void setList(final String[] list) {
        run(new Runnable() {
            public void run() {
                removeAll();
                texts = list.clone();
                steps = new JLabel[list.length];
                done = 0;
                for (int i = 0; i < list.length; i++) {
                    steps[i] = new JLabel(TODO + list[i]);
                    add(steps[i], new GridBagConstraints(0, i, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                            GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 10), 0, 0));
                }
                add(progress, new GridBagConstraints(0, list.length, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH,
                        GridBagConstraints.HORIZONTAL, new Insets(20, 10, 0, 10), 0, 0));
                progress.setValue(0);
                revalidate();
                repaint();
            }
        });
    }

    /** Sets the progress bar (0 to 100). */
    public void setProgress(final int percent) {
        run(new Runnable() {
            public void run() {
                progress.setValue(percent);
            }
        });
    }

    /**
     * Ticks off the next steps of the list.
     *
     * @param count how many steps were done
     */
    public void tickNext(final int count) {
        run(new Runnable() {
            public void run() {
                for (int i = 0; i < count && done < steps.length; i++, done++) {
                    steps[done].setText(DONE + texts[done]);
                }
            }
        });
    }

    private static void run(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }
}
