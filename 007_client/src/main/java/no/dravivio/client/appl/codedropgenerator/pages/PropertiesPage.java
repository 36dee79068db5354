/*
 * Collects the view path and the two labels and publishes them into the shared wizard environment
 * on every change. Choosing a view and every key typed in any of the three fields lead to
 * updateGUI. updateGUI copies all three texts into the environment and resets both generate flags
 * to true, so the report and deleted-file pages search again after any edit. It enables Next only
 * when all three fields are non-empty.
 */
package no.dravivio.client.appl.codedropgenerator.pages;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import no.dravivio.client.gui.AxxBrowseTextfield;
import no.dravivio.client.gui.AxxSpace;
import no.dravivio.client.gui.AxxTextField;
import no.dravivio.client.gui.wizard.WizardPage;

public class PropertiesPage extends WizardPage {

    public static final String ATTR_VIEW = "view";
    public static final String ATTR_FROMLABEL = "from";
    public static final String ATTR_TOLABEL = "to";
    /**
     * Both flags are set to true here and cleared by the report pages after a successful search.
     */
    public static final String ATTR_GENERATE_REPORT = "generateReport";
    public static final String ATTR_GENERATE_DELETED = "generateDeleted";

    private static final int SPACE = 20;

    private AxxBrowseTextfield view;
    private AxxTextField from;
    private AxxTextField to;

    public PropertiesPage() {
        super("View and Labels", "Select the view and the two labels that you want to generate a codedrop from.");

        setLayout(new GridBagLayout());

        final JLabel viewLabel = new JLabel("View Path");
        // This label is excluded by the changed-file search, while the label below is included.
        final JLabel fromLabel = new JLabel("Label Used for Last Codedrop");
        final JLabel toLabel = new JLabel("Label Used for This Codedrop");

        view = new AxxBrowseTextfield();
        view.setOnlyDirectories(true);
        from = new AxxTextField();
        to = new AxxTextField();

        add(viewLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(20, 0, 0, 0), 0, 0));

        add(view, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));

        add(fromLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(20, 0, 0, 0), 0, 0));

        add(from, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));

        add(toLabel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(20, 0, 0, 0), 0, 0));

        add(to, new GridBagConstraints(0, 5, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));

        // A filler at row 10 with full weights takes the extra space and keeps the fields at the
        // top.
        add(new AxxSpace(), new GridBagConstraints(0, 10, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        view.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                // Stores the chosen view at once; updateGUI then stores all three fields again.
                setEnv(ATTR_VIEW, view.getText());
                setEnv(ATTR_GENERATE_REPORT, Boolean.TRUE);
                setEnv(ATTR_GENERATE_DELETED, Boolean.TRUE);
                updateGUI();
            }
        });

        view.getTextField().addKeyListener(new KeyAdapter() {
            public void keyTyped(final KeyEvent e) {
                updateGUI();
            }
        });

        from.addKeyListener(new KeyAdapter() {
            public void keyTyped(final KeyEvent e) {
                updateGUI();
            }
        });

        to.addKeyListener(new KeyAdapter() {
            public void keyTyped(final KeyEvent e) {
                updateGUI();
            }
        });
    }

    private void updateGUI() {
        // keyTyped arrives before the character is inserted into the document, so reading the
        // fields is deferred with invokeLater; otherwise the stored text would miss the last key.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                setEnv(ATTR_VIEW, view.getText());
                setEnv(ATTR_TOLABEL, to.getText());
                setEnv(ATTR_FROMLABEL, from.getText());
                setEnv(ATTR_GENERATE_REPORT, Boolean.TRUE);
                setEnv(ATTR_GENERATE_DELETED, Boolean.TRUE);

                // Only empty strings disable Next; a field holding just spaces counts as filled.
                getNextButton().setEnabled(
                    !view.getText().equals("") && !from.getText().equals("") && !to.getText().equals(""));
            }
        });
    }
}
