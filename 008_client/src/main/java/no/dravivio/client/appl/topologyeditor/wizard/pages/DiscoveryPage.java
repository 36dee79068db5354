/*
 * Builds the wizard page that starts a discovery run and shows its progress per network element in
 * a table. getComponent builds the panel once and ties a multi-status feedback object to the
 * feedback panel through a listener. pageWillBecomeVisible uses those fields, so the component
 * must exist before the page is shown. On the first showing it restores column settings, clears
 * old rows and queues an operation that passes the feedback object to a "Discovery" call.
 */
package no.dravivio.client.appl.topologyeditor.wizard.pages;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JPanel;

import no.dravivio.client.appl.topologyeditor.wizard.TopologyDiscoveryWizard;
import no.dravivio.client.gui.AppOperation;
import no.dravivio.client.gui.EntryBorder;
import no.dravivio.client.gui.feedback.MultiStatusListener;
import no.dravivio.client.gui.feedback.ProcessFeedbackPanel;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.gui.table.TableManager;
import no.dravivio.client.gui.wfwizard.WorkflowPage;
import no.dravivio.client.util.ConvUtil;
import no.dravivio.client.util.Filter;
import no.dravivio.im.common.feedback.BasicMultiStatusFeedback;
import no.dravivio.im.common.feedback.IMultiStatusFeedback;

/**
 * 
 * This page triggers the discovery process and provides the user with feedback regarding current
 * status.
 */

public class DiscoveryPage extends WorkflowPage {
    /**
     * Column headings of the feedback table, also used as the column list when saved settings are
     * read.
     */
    private static final Filter COLUMNS = new Filter(0, new String[] { "Network Element", "Progress",
            "Current Operation" });

    private ProcessFeedbackPanel feedbackPanel;
    private IMultiStatusFeedback multiStatus;

    /**
     * Method getComponent initializes and returns the component used for displaying the contents of
     * this wizard panel.
     */

    public Component getComponent() {
        // Built only once, so the feedback panel and feedback object below are created once per
        // page instance.
        if (panel == null) {
            super.getComponent();
            panel = new JPanel();
            panel.setLayout(new BorderLayout());

            feedbackPanel = new ProcessFeedbackPanel(false, false);
            panel.add(feedbackPanel, BorderLayout.CENTER);
            multiStatus = new BasicMultiStatusFeedback();
            new MultiStatusListener(feedbackPanel, multiStatus);
            feedbackPanel.setTableBorder(new EntryBorder());
        }

        return panel;
    }

    /**
     * Will become visible.
     */

    public void pageWillBecomeVisible() {
        // The cached flag limits setup and the discovery run to the first showing, so moving back
        // and forward does not start discovery again.
        if (!isCached()) {
            setCached(true);

            // Settings key is the wizard ID plus the page id, here
            // "TopologyWizard.DATA_COLLECTION".
            TableManager.getInstance().readTableSettings(TopologyDiscoveryWizard.ID + getId(),
                    ConvUtil.toArrayList(COLUMNS), feedbackPanel.getTable(), true);
            ((AxxTableModel) feedbackPanel.getTable().getModel()).removeAll();
            // Discovery is queued on the application context instead of running here, and the
            // operation returns SUCCESS once get returns.
            getApplicationContext().addOp(new AppOperation() {
                public Object execute() {
                    get("Discovery", multiStatus);
                    return SUCCESS;
                }
            });
        }
    }

    /**
     * Will become invisible.
     */

    public void pageWillBecomeInvisible() {
        // Uses the same key as the read, so the user's column layout carries over to the next
        // opening.
        TableManager.getInstance().storeTableSettings(TopologyDiscoveryWizard.ID + getId(), feedbackPanel.getTable(),
                true);
    }

    /**
     * Part of the table-settings key, so changing it orphans saved layouts.
     */
    public String getId() {
        return "DATA_COLLECTION";
    }

    public Icon getIcon() {
        return null;
    }

    public Icon getSmallIcon() {
        return null;
    }

    public String getName() {
        return "Discovering Links";
    }

    public String getDescription() {
        return "Please wait for the discovery to find all links based on scope. "
                + "When it is finished, press next to view and edit results.";
    }

}
