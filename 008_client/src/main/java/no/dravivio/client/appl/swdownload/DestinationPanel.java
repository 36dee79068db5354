package no.dravivio.client.appl.swdownload;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import no.dravivio.bs.swdl.DownloadModuleId;
import no.dravivio.client.gui.AxxScrollPane;
import no.dravivio.client.gui.ClosePane;

/**
 * The destinations of the software download window: the download modules of the NE chosen
 * (software banks, configuration ...), the update policy and progress of the NE when it has
 * them, and the file transfer server the NE fetches from when this client runs it (TFTP or
 * SFTP). Choosing one shows it in the window.
 */
public class DestinationPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    /** File transfer service type of TFTP. */
    public static final int TFTP = 1;
    /** File transfer service type of SFTP. */
    public static final int SFTP = 2;

    /** Entry of the TFTP server. */
    public static final String TFTP_SERVER = "TFTP Server";
    /** Entry of the SFTP server. */
    public static final String SFTP_SERVER = "SFTP Server";

    private final SoftwareDownload app;
    private final DefaultListModel model = new DefaultListModel();
    private final JList list = new JList(model);

    public DestinationPanel(SoftwareDownload app) {
        super(new BorderLayout());
        this.app = app;
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            public Component getListCellRendererComponent(JList l, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                if (value instanceof DownloadModuleId) {
                    value = ((DownloadModuleId) value).getName();
                }
                return super.getListCellRendererComponent(l, value, index, isSelected, cellHasFocus);
            }
        });
        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting()) {
                    DestinationPanel.this.app.showDestination(list.getSelectedValue());
                }
            }
        });
        ClosePane pane = new ClosePane("Destinations", new AxxScrollPane(list));
        pane.getCloseButton().setVisible(false);
        add(pane, BorderLayout.CENTER);
    }

    /**
     * Lists the destinations of an NE.
     *
     * @param moduleIds the download modules (DownloadModuleId), or null for none
     * @param type the file transfer service type run by this client: 1 TFTP, 2 SFTP, else none
     */
    public void setModules(final List moduleIds, final int type) {
        SoftwareDownload.onEventThread(new Runnable() {
            public void run() {
                model.clear();
                if (moduleIds != null) {
                    for (Iterator i = moduleIds.iterator(); i.hasNext();) {
                        model.addElement(i.next());
                    }
                }
                if (type == TFTP) {
                    model.addElement(TFTP_SERVER);
                } else if (type == SFTP) {
                    model.addElement(SFTP_SERVER);
                }
                if (model.getSize() > 0) {
                    list.setSelectedIndex(0);
                } else {
                    app.showDestination(null);
                }
            }
        });
    }
}
