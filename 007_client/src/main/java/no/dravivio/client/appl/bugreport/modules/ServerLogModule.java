/*
 * Bug module meant to read the server's log from the "serverlog" storage into logData and show it
 * in a scrolling monospaced text area. isSupported returns false, so BugReport's first pass
 * removes it from the plugin list and builds no row for it. Its load and save leave the stream
 * untouched, and getFilename names its zip entry "ServerLog.log".
 */
package no.dravivio.client.appl.bugreport.modules;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import no.dravivio.client.appl.bugreport.BugAdapter;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.db.Datasource;
import no.dravivio.common.db.Storage;

import org.xmldb.api.modules.BinaryResource;

public class ServerLogModule extends BugAdapter {
    private JTextArea textArea;
    private String logData;

    /**
     * A scrolling monospaced text area in a panel with a preferred size of 150 by 80.
     */
    public JComponent getUI() {
        JPanel panel = new JPanel(new BorderLayout());
        textArea = new JTextArea();
        JScrollPane scroll = new JScrollPane(textArea);
        panel.add(scroll, BorderLayout.CENTER);
        textArea.setFont(new Font("Courier", Font.PLAIN, 12));
        panel.setPreferredSize(new Dimension(150, 80));

        return panel;
    }

    /**
     * Sort weight. SystemModule returns 10.
     */
    public int getOrder()
    {
        return 40;
    }

    public void load(InputStream in) {
        // This data is not stored.
    }

    public void save(OutputStream out) throws Exception {
        // This data is not stored.
    }

    public String getFilename() {
        return getPluginId() + ".log";
    }

    public String getPluginId() {
        return "ServerLog";
    }

    public String getPluginVersion() {
        return "1.0";
    }

    public Class[] getPluginBindings() {
        return null;
    }

    /**
     * Does nothing in MODULE_SERVER_NOGUI mode. Otherwise it returns false when MgtUtil.isCraft()
     * holds, and chooses the log file name from the NM or EM check.
     */
    public boolean gatherData() {
        if (!isMode(BugAdapter.MODULE_SERVER_NOGUI)) {
            if (MgtUtil.isCraft()) {
                return false;
            }
            String storageId = "serverlog";
        try {
            Datasource datasource = Storage.getInstance().getDatasource(storageId);
            String file = null;
            if (MgtUtil.isNM()) file = "NMServer.log";
            else if (MgtUtil.isEM()) file = "EMServer.log";
            BinaryResource resource = datasource.getBinaryResource(storageId, file);
            // A missing resource stores a placeholder message instead of log text.
            if (resource != null) {
                logData = new String((byte[])resource.getContent());
            } else {                
                logData = "(Unable to retrieve log)";
            }
        } catch (Exception ex) {
            // The exception is only printed. The method still returns true.
            ex.printStackTrace();
        }
        }
        return true;
    }

    public boolean isSupported() {
        // This module is disabled
        return false;
    }
}
