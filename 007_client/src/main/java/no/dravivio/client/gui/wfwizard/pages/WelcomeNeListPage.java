package no.dravivio.client.gui.wfwizard.pages;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import no.dravivio.client.gui.table.GUIMOIDRenderer;
import no.dravivio.client.gui.wfwizard.WorkflowPage;
import no.dravivio.client.gui.wfwizard.WorkflowWizardModel;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;

/**
 * The first page of a network element workflow: its title and description, and the network
 * elements the workflow can be run on (those with the workflow's feature enabled).
 */
public abstract class WelcomeNeListPage extends WorkflowPage {

    public String getId() {
        return WorkflowWizardModel.WELCOME;
    }

    /** The title of the page. */
    public String getTitle() {
        return "Welcome";
    }

    public String getName() {
        return getTitle();
    }

    /** The list of the network elements of the workflow (see {@link #getNeList(String)}). */
    protected abstract Component getNeList();

    /**
     * A list of the network elements that have the workflow's feature enabled (the workflow id
     * in lower case + "wiz", e.g. "comwiz" for "COM").
     *
     * @param workflowId the workflow, such as "COM"
     */
    protected Component getNeList(String workflowId) {
        DefaultListModel model = new DefaultListModel();
        MOIDList nes = MgtUtil.getInstance().getNeRoots(workflowId.toLowerCase() + "wiz");
        if (nes != null) {
            for (int i = 0; i < nes.size(); i++) {
                model.addElement(GUIMOID.getInstance((MOID) nes.get(i)));
            }
        }
        JList list = new JList(model);
        list.setCellRenderer(new GUIMOIDRenderer());
        list.setEnabled(false);
        JPanel p = new JPanel(new BorderLayout(0, 5));
        p.setOpaque(false);
        p.add(new JLabel("The wizard can be used with these network elements:"), BorderLayout.NORTH);
        p.add(new JScrollPane(list), BorderLayout.CENTER);
        return p;
    }

    public Component getComponent() {
        if (panel == null) {
            super.getComponent();
            Component list = getNeList();
            if (list instanceof javax.swing.JComponent) {
                ((javax.swing.JComponent) list).setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
            }
            addCenter(list);
        }
        return panel;
    }
}
