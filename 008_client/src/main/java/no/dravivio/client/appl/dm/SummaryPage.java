/*
 * Shows, read-only, the chain of incremental upgrade steps, built from the UpgradeInfo that other
 * code stores with setUpgradeInfo. The text is rebuilt from the MigrationManager each time the
 * page is about to be shown, so a later setUpgradeInfo call shows on the next visit. Finish is
 * always enabled on this page.
 */
package no.dravivio.client.appl.dm;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import no.dravivio.bs.dm.ApplicationUpgrade;
import no.dravivio.bs.dm.MigrationManager;
import no.dravivio.bs.dm.UpgradeInfo;
import no.dravivio.client.gui.wizard.WizardPage;
import no.dravivio.common.build.AppRelease;

public class SummaryPage extends WizardPage {
    UpgradeInfo info = null;
    JScrollPane scroll = new JScrollPane();
    JTextArea textArea = new JTextArea();
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    MigrationManager manager = null;


    public SummaryPage(MigrationManager manager) {
        super("Summary", "Verify list of actions and execute 'Finish'. \nNOTE: It is highly recommended that a backup of the database is done prior an upgrade.");

        this.manager = manager;
        setLayout(new BorderLayout());
        add(getPanel(), BorderLayout.CENTER);

    }

    private JPanel getPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(gridBagLayout1);

        // The internal padding of 386 by 172 pixels adds to the scroll pane's minimum and
        // preferred size, so the text area starts large.
        panel.add(scroll,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(3, 2, 0, 2), 386, 172));
        // Adding the text area to the viewport makes it the view that the scroll pane scrolls.
        scroll.getViewport().add(textArea, null);
        textArea.setEditable(false);

        return panel;
    }

    public boolean isFinishEnabled() {
        return true;
    }

    protected void pageWillBecomeVisible(int step) {
        StringBuffer summary = new StringBuffer();
        // With no info the page shows "No actions". With info but an empty transition path, the
        // text area is left empty.
        if (info != null) {
            ApplicationUpgrade[] pls = manager.getApplicationTransitionPath(info);

            for (int i = 0; i < pls.length; i++) {

                ApplicationUpgrade plugin = pls[i];

                AppRelease tmpSrc = plugin.getSourceRelease();
                AppRelease tmpTrg = plugin.getTargetRelease();

                // Each upgrade adds a block: "Incremental step #1", then Source and Target lines
                // with application and release, a dashed rule, one " + " line per action
                // description and a blank line. Using i + 1 makes the numbering start at 1.
                summary.append("Incremental step #" + (i + 1) + "\n");
                summary.append("  Source: ");
                summary.append(tmpSrc.getApplication() + " ");
                summary.append(tmpSrc.getRelease());
                summary.append("\n  Target: ");
                summary.append(tmpTrg.getApplication() + " ");
                summary.append(tmpTrg.getRelease());
                summary.append("\n-------------------------------------------------------------------------------------------------------");

                String[] descrs = plugin.getActionDescriptions();
                for (int j = 0; j < descrs.length; j++) {
                    String descr = descrs[j];
                    summary.append("\n + " + descr);
                }
                summary.append("\n\n");
            }
        } else {
            summary.append("No actions");
        }

        // Replaces the whole text, so nothing from an earlier visit remains.
        textArea.setText(summary.toString());
    }

    public void setUpgradeInfo(UpgradeInfo info) {
        this.info = info;
    }

    public UpgradeInfo getUpgradeInfo() {
        return info;
    }

}
