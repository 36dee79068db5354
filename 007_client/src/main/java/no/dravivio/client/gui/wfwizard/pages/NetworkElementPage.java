package no.dravivio.client.gui.wfwizard.pages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import no.dravivio.client.gui.table.GUIMOIDRenderer;
import no.dravivio.client.gui.wfwizard.WorkflowPage;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.Env;
import no.dravivio.common.Logger;
import no.dravivio.im.common.wfm.WFEngine;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;

/**
 * The page choosing the network element of a workflow (its "NE" attribute) among those with the
 * workflow's feature enabled, and showing that element's current configuration.
 */
public class NetworkElementPage extends WorkflowPage {
    /** The activity of the page. */
    public static final String ID = "SELECT_NETWORK_ELEMENT";

    private final String workflowId;
    private String configurationTitle = "Current Configuration";
    private JComboBox nes;
    private JLabel title;
    private DefaultTableModel configuration;
    private boolean filling = false;

    /**
     * @param workflowId the workflow, such as "COM" (its NEs have the feature "comwiz")
     */
    public NetworkElementPage(String workflowId) {
        this.workflowId = workflowId;
    }

    public String getId() {
        return ID;
    }

    public String getName() {
        return "Network Element";
    }

    public String getDescription() {
        return "Select the network element to configure.";
    }

    /** The title of the table of the element's current configuration. */
    public void setConfigurationTitle(String title) {
        configurationTitle = title;
        if (this.title != null) {
            this.title.setText(title);
        }
    }

    public Component getComponent() {
        if (panel == null) {
            super.getComponent();
            nes = new JComboBox();
            nes.setRenderer(new GUIMOIDRenderer());
            nes.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (!filling && nes.getSelectedItem() instanceof MOID) {
                        select((MOID) nes.getSelectedItem());
                    }
                }
            });
            configuration = new DefaultTableModel(new Object[] {"Property", "Value"}, 0) {
                private static final long serialVersionUID = 1L;

                public boolean isCellEditable(int row, int column) {
                    return false;
                }
            };
            title = new JLabel(configurationTitle);
            title.setFont(TITLE_FONT);
            JPanel top = new JPanel(new BorderLayout(5, 0));
            top.setOpaque(false);
            top.add(new JLabel("Network element:"), BorderLayout.WEST);
            top.add(nes, BorderLayout.CENTER);
            JPanel center = new JPanel(new BorderLayout(0, 5));
            center.setOpaque(false);
            center.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
            center.add(title, BorderLayout.NORTH);
            center.add(new JScrollPane(new JTable(configuration)), BorderLayout.CENTER);
            panel.add(top, BorderLayout.NORTH);
            addCenter(center);
        }
        return panel;
    }

    public void pageWillBecomeVisible() {
        getComponent();
        if (isCached()) {
            return;
        }
        filling = true;
        nes.removeAllItems();
        MOIDList list = MgtUtil.getInstance().getNeRoots(workflowId.toLowerCase() + "wiz");
        Object current = get(WFEngine.ATT_NE);
        if (current == null) {
            current = Env.getInstance().getObject("EQUIPMENT.MOID");
        }
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                nes.addItem(GUIMOID.getInstance((MOID) list.get(i)));
            }
        }
        filling = false;
        if (current instanceof MOID) {
            nes.setSelectedItem(GUIMOID.getInstance((MOID) current));
        } else if (nes.getItemCount() > 0) {
            nes.setSelectedIndex(0);
        }
        setCached(true);
    }

    /** Makes the element the workflow's and shows its configuration. */
    private void select(MOID ne) {
        try {
            if (!ne.equals(get(WFEngine.ATT_NE))) {
                set(WFEngine.ATT_NE, ne);
            }
            showConfiguration(mgr.getNEConfiguration());
        } catch (RuntimeException e) {
            Logger.getLogger().error("Unable to select " + ne, e);
            getApplicationContext().showErrorDialog("Unable to read the configuration of the network element.");
        }
    }

    private void showConfiguration(Map config) {
        configuration.setRowCount(0);
        if (config != null) {
            for (Iterator i = config.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                configuration.addRow(new Object[] {e.getKey(), e.getValue()});
            }
        }
    }
}
