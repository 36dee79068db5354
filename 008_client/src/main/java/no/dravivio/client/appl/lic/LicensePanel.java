package no.dravivio.client.appl.lic;

import java.awt.BorderLayout;
import java.text.DateFormat;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import no.dravivio.common.lm.LicenseInfo;

/**
 * A table of licenses: feature, expiry, how many may be active and whether it is locked to a
 * node.
 */
public class LicensePanel extends JPanel {
    private static final long serialVersionUID = 1L;

    private static final String[] COLUMNS = {"Feature", "Expires", "Max active", "Node locked"};

    private final DefaultTableModel model = new DefaultTableModel(COLUMNS, 0) {
        private static final long serialVersionUID = 1L;

        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };

    public LicensePanel() {
        super(new BorderLayout());
        add(new JScrollPane(new JTable(model)), BorderLayout.CENTER);
    }

    /**
     * Removes the licenses shown.
     */
    public void clear() {
        model.setRowCount(0);
    }

    /**
     * Adds a license to the table.
     */
    public void showLicense(LicenseInfo info) {
        String expires = info.getExpiryDate() != null
            ? DateFormat.getDateInstance().format(info.getExpiryDate()) : "Never";
        if (info.isExpired()) {
            expires = expires + " (expired)";
        }
        model.addRow(new Object[] {
            info.getFeature(),
            expires,
            info.getMaxActive() > 0 ? String.valueOf(info.getMaxActive()) : "Unlimited",
            info.isNodeLocked() ? "Yes" : "No"
        });
    }

    /**
     * @return the number of licenses shown
     */
    public int getLicenseCount() {
        return model.getRowCount();
    }
}
