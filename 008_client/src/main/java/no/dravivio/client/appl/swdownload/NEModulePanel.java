package no.dravivio.client.appl.swdownload;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.ListSelectionModel;

import no.dravivio.bs.swdl.DownloadModuleId;
import no.dravivio.bs.swdl.SWDownloadMBean;
import no.dravivio.bs.swdl.SoftwareEntry;
import no.dravivio.client.appl.swdownload.cmd.RollbackAction;
import no.dravivio.client.appl.swdownload.dlwizard.DownloadWizard;
import no.dravivio.client.gui.AppOperation;
import no.dravivio.client.gui.AxxScrollPane;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.AxxTableColumnModel;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.util.Filter;

/**
 * A download module of the NE (software banks, configuration, licences ...): the software it
 * holds, the status of the operation running on it, and the operations: download from the
 * repository (the download wizard), upload, cancel, restart and rollback.
 */
public class NEModulePanel extends JPanel {
    private static final long serialVersionUID = 1L;

    /** The entries of the element's software ({@link SWDownloadMBean#getSoftwareEntries}). */
    private static final int SW_ON_NE = 0;

    private static final String[] STATUS = new String[21];

    static {
        STATUS[0] = "Idle";
        STATUS[1] = "Active";
        STATUS[2] = "Failed";
        STATUS[3] = "Downloading";
        STATUS[4] = "Flashing";
        STATUS[5] = "Waiting for restart";
        STATUS[7] = "Finished";
        STATUS[8] = "Uploading";
        STATUS[9] = "Active after next restart";
        STATUS[10] = "Awaiting download";
        STATUS[12] = "Awaiting activation";
        STATUS[13] = "Activating";
        STATUS[14] = "Rolling back";
        STATUS[17] = "Initiating";
        STATUS[18] = "Cancelling";
        STATUS[19] = "Aligning";
        STATUS[20] = "Awaiting commit";
    }

    private final SoftwareDownload app;
    private final AxxTableModel model = new AxxTableModel();
    private final AxxTable table = new AxxTable(model);
    private final JLabel moduleLabel = new JLabel(" ");
    private final JLabel statusLabel = new JLabel(" ");
    private final JProgressBar progressBar = new JProgressBar(0, 100);
    private final JButton downloadButton = new JButton("Download...");
    private final JButton uploadButton = new JButton("Upload");
    private final JButton cancelButton = new JButton("Cancel");
    private final JButton restartButton = new JButton("Restart");
    private final JButton rollbackButton = new JButton();

    private DownloadModuleId moduleId;
    private boolean actionsAllowed;

    public NEModulePanel(SoftwareDownload app) {
        super(new BorderLayout(0, 6));
        this.app = app;
        table.installDefaultCells();
        table.setEditable(false);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        ((AxxTableColumnModel) table.getColumnModel()).setFilter(new Filter(0, new String[] {
            SoftwareEntry.NAME, SoftwareEntry.VERSION, SoftwareEntry.DATE, SoftwareEntry.LOCATION}));

        JPanel status = new JPanel(new GridLayout(3, 1));
        status.add(moduleLabel);
        status.add(statusLabel);
        status.add(progressBar);
        progressBar.setStringPainted(true);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(downloadButton);
        buttons.add(uploadButton);
        buttons.add(cancelButton);
        buttons.add(restartButton);
        buttons.add(rollbackButton);

        add(status, BorderLayout.NORTH);
        add(new AxxScrollPane(table), BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);

        downloadButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                download();
            }
        });
        uploadButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                final DownloadModuleId id = moduleId;
                final SoftwareEntry entry = getSelectedEntry();
                run("Starting upload...", new Command() {
                    boolean run(SWDownloadMBean swdl) {
                        return swdl.startUpload(id, entry);
                    }
                });
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                final DownloadModuleId id = moduleId;
                final SoftwareEntry entry = getSelectedEntry();
                run("Cancelling...", new Command() {
                    boolean run(SWDownloadMBean swdl) {
                        return swdl.cancelDownload(id, entry);
                    }
                });
            }
        });
        restartButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                final DownloadModuleId id = moduleId;
                run("Restarting...", new Command() {
                    boolean run(SWDownloadMBean swdl) {
                        swdl.restart(id);
                        return true;
                    }
                });
            }
        });
        initDownloadUI(false);
    }

    /**
     * Sets the rollback button from the window's action.
     */
    void setRollbackAction(RollbackAction action) {
        rollbackButton.setAction(action);
    }

    /**
     * @param id the module shown, or null for none
     */
    public void setDownloadModuleId(DownloadModuleId id) {
        moduleId = id;
    }

    /**
     * Clears the module shown, or (with load) reads the software of the module set.
     */
    public void initDownloadUI(final boolean load) {
        SoftwareDownload.onEventThread(new Runnable() {
            public void run() {
                model.removeAll();
                moduleLabel.setText(moduleId != null ? moduleId.getName() + " (" + moduleId.getTypeString() + ")" : " ");
                updateButtons();
            }
        });
        if (load && moduleId != null) {
            List entries = app.getSWDownloadMBean().getSoftwareEntries(moduleId, SW_ON_NE);
            if (entries != null) {
                for (Iterator i = entries.iterator(); i.hasNext();) {
                    model.add((SoftwareEntry) i.next());
                }
            }
            if (model.getRowCount() == 0) {
                table.setViewText("No software");
            } else {
                table.setViewText(null);
            }
        }
    }

    /**
     * Shows the status of the operation of an entry (from the NE's status, or a status refresh
     * from the server).
     */
    public void refreshStatus(final SoftwareEntry entry) {
        SoftwareDownload.onEventThread(new Runnable() {
            public void run() {
                if (entry == null) {
                    statusLabel.setText(" ");
                    progressBar.setValue(0);
                    return;
                }
                String info = entry.getAdditionalStatusInfo();
                statusLabel.setText("Status: " + getStatusText(entry.getStatusInt())
                        + (info != null ? " - " + info : ""));
                int progress = entry.getProgress();
                progressBar.setIndeterminate(progress == -2);
                progressBar.setValue(progress >= 0 ? progress : 0);
            }
        });
    }

    /**
     * @return the text of a download status (SoftwareEntry status)
     */
    public static String getStatusText(int status) {
        String text = status >= 0 && status < STATUS.length ? STATUS[status] : null;
        return text != null ? text : "Status " + status;
    }

    /**
     * Allows or forbids the operations (while no NE is loaded, none are).
     */
    public void setActionsAllowed(boolean allowed) {
        actionsAllowed = allowed;
        SoftwareDownload.onEventThread(new Runnable() {
            public void run() {
                updateButtons();
            }
        });
    }

    private void updateButtons() {
        boolean enabled = actionsAllowed && moduleId != null;
        downloadButton.setEnabled(enabled);
        uploadButton.setEnabled(enabled);
        cancelButton.setEnabled(enabled);
        restartButton.setEnabled(enabled && moduleId.isRestartable());
    }

    /**
     * @return the entry selected, else the first, else null
     */
    SoftwareEntry getSelectedEntry() {
        int row = table.getSelectedRow();
        if (row == -1 && model.getRowCount() > 0) {
            row = 0;
        }
        return row != -1 ? (SoftwareEntry) model.getRow(row) : null;
    }

    private void download() {
        DownloadWizard wizard = new DownloadWizard(app, moduleId);
        wizard.initUI();
        wizard.setVisible(true);
    }

    /** An operation on the module. */
    private abstract static class Command {
        abstract boolean run(SWDownloadMBean swdl);
    }

    private void run(final String text, final Command command) {
        final DownloadModuleId id = moduleId;
        if (id == null) {
            return;
        }
        app.getApplicationContext().addOp(new AppOperation() {
            public Object execute() {
                appContext.setStatusText(text);
                try {
                    if (!command.run(app.getSWDownloadMBean())) {
                        appContext.showErrorDialog("The operation was refused for " + id.getName());
                        return ERROR;
                    }
                    appContext.setStatusText("");
                    return SUCCESS;
                } catch (Exception ex) {
                    appContext.error("Operation on " + id.getName() + " failed", ex);
                    appContext.showErrorDialog("Operation failed: " + ex.getMessage());
                    appContext.setStatusText("");
                    return ERROR;
                }
            }
        });
    }
}
