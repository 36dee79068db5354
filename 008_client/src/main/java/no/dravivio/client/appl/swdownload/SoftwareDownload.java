package no.dravivio.client.appl.swdownload;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import no.dravivio.bs.swdl.DownloadModuleId;
import no.dravivio.bs.swdl.SWDownloadMBean;
import no.dravivio.bs.swdl.SoftwareEntry;
import no.dravivio.bs.util.BSUtil;
import no.dravivio.client.appl.swdownload.cmd.RollbackAction;
import no.dravivio.client.appl.swdownload.op.NeSelectOp;
import no.dravivio.client.gui.AppOperation;
import no.dravivio.client.gui.SplitPane;
import no.dravivio.client.gui.ne.AxxNeComboBox;
import no.dravivio.client.gui.template.CommonWindow;
import no.dravivio.client.gui.template.IFileOperations;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.Env;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.mgt.MOID;

/**
 * The software download window: the NE chosen (in a craft client the one connected), its
 * destinations on the left ({@link DestinationPanel}), and on the right the one chosen: a
 * download module ({@link NEModulePanel}), the update policy, or the file transfer server.
 * Status of the NE's operations comes from the software download service through the status
 * listener while the NE is chosen. Save writes the settings of the server or the policy shown.
 */
public class SoftwareDownload extends CommonWindow implements IFileOperations {
    private static final long serialVersionUID = 1L;

    /** Class of the software download service. */
    public static final String SERVICE = "no.dravivio.bs.swdl.SWDownload";

    /** Pseudo module of the update policy (download feature 0x20). */
    public static final DownloadModuleId updatePolicyModule = new DownloadModuleId(null, "Update Policy", -1, false);
    /** Pseudo module of the progress of the NE (download feature 0x80). */
    public static final DownloadModuleId progressModule = new DownloadModuleId(null, "Progress", -1, false);

    static {
        updatePolicyModule.setIndex(-2);
        progressModule.setIndex(-3);
    }

    /** The software download service (set when the first window opens). */
    public static SWDownloadMBean swDownload;

    private static final String EMPTY = "empty";
    private static final String MODULE = "module";
    private static final String POLICY = "policy";
    private static final String TFTP = "tftp";
    private static final String SFTP = "sftp";

    private AxxNeComboBox neCombo;
    private final JLabel neTimeLabel = new JLabel(" ");
    private DestinationPanel destinationPanel;
    private NEModulePanel neModuleUI;
    private UpdatePolicyPanel updatePolicyPanel;
    private TFTPServerPanel tftpPanel;
    private SSHDServerPanel sshdPanel;
    private final CardLayout cards = new CardLayout();
    private final JPanel right = new JPanel(cards);

    private MOID currentNE;
    private int features;
    private DownloadModuleId lastSelectedDownloadId;

    /** Forwards the NE's status from the service to the window. */
    private final IStatusFeedback statusListener = new IStatusFeedback() {
        public void setStatusText(String text) {
            SoftwareDownload.this.setStatusText(text);
        }

        public void setStatusText(String text, int mode) {
            SoftwareDownload.this.setStatusText(text, mode);
        }

        public void setStatusProgress(int progress) {
            SoftwareDownload.this.setStatusProgress(progress);
        }

        public void setStatus(Object id, Object statusValue) {
            if (statusValue instanceof SoftwareEntry) {
                neModuleUI.refreshStatus((SoftwareEntry) statusValue);
            }
        }
    };

    public void initUI() {
        initUI(SoftwareDownloadApplicationContext.ACTIONS);
        setTitle("Software Download");
        appContext.add("filename", "nofile");
        if (swDownload == null) {
            try {
                swDownload = (SWDownloadMBean) BSUtil.getInstance().getMBeanProxy(SERVICE);
            } catch (Exception e) {
                log.error("No software download service", e);
                showErrorDialog("The server has no software download service.");
            }
        }

        destinationPanel = new DestinationPanel(this);
        neModuleUI = new NEModulePanel(this);
        neModuleUI.setRollbackAction((RollbackAction) appContext.getAction(RollbackAction.class));
        updatePolicyPanel = new UpdatePolicyPanel();
        addCleanUp(updatePolicyPanel);

        right.add(new JPanel(), EMPTY);
        right.add(neModuleUI, MODULE);
        right.add(updatePolicyPanel, POLICY);

        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        if (!MgtUtil.isCraft()) {
            neCombo = new AxxNeComboBox("swdownload");
            neCombo.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    selectNE(neCombo.getSelectedNE());
                }
            });
            top.add(new JLabel("Network element:"));
            top.add(neCombo);
        }
        top.add(neTimeLabel);

        SplitPane split = new SplitPane(SplitPane.HORIZONTAL_SPLIT, destinationPanel, right);
        split.setDividerLocation(200);
        setLayout(new BorderLayout());
        add(top, BorderLayout.NORTH);
        add(split, BorderLayout.CENTER);
        setSize(800, 550);

        if (MgtUtil.isCraft()) {
            selectNE((MOID) Env.getInstance().getObject("EQUIPMENT.MOID"));
        }
    }

    /**
     * Chooses an NE: its destinations are read on the window's thread.
     */
    public void selectNE(MOID ne) {
        appContext.addOp(new NeSelectOp(this, ne));
    }

    /**
     * Shows a destination chosen in the destination panel (null for none).
     */
    void showDestination(Object destination) {
        if (destination == updatePolicyModule) {
            cards.show(right, POLICY);
        } else if (DestinationPanel.TFTP_SERVER.equals(destination)) {
            if (tftpPanel == null) {
                tftpPanel = new TFTPServerPanel();
                addCleanUp(tftpPanel);
                right.add(tftpPanel, TFTP);
            }
            cards.show(right, TFTP);
        } else if (DestinationPanel.SFTP_SERVER.equals(destination)) {
            if (sshdPanel == null) {
                sshdPanel = new SSHDServerPanel();
                addCleanUp(sshdPanel);
                right.add(sshdPanel, SFTP);
            }
            cards.show(right, SFTP);
        } else if (destination instanceof DownloadModuleId) {
            final DownloadModuleId id = (DownloadModuleId) destination;
            lastSelectedDownloadId = id;
            neModuleUI.setDownloadModuleId(id == progressModule ? null : id);
            cards.show(right, MODULE);
            if (id != progressModule) {
                appContext.addOp(new AppOperation() {
                    public Object execute() {
                        try {
                            neModuleUI.initDownloadUI(true);
                            return SUCCESS;
                        } catch (Exception e) {
                            appContext.error("Unable to read the software of " + id.getName(), e);
                            appContext.setStatusText("Unable to read the software of " + id.getName());
                            return ERROR;
                        }
                    }
                });
            }
        } else {
            cards.show(right, EMPTY);
        }
    }

    public void open(String location) {
    }

    public void save(String location) {
        if (tftpPanel != null && tftpPanel.isShowing()) {
            tftpPanel.save();
        } else if (sshdPanel != null && sshdPanel.isShowing()) {
            sshdPanel.save();
        } else if (updatePolicyPanel.isShowing()) {
            updatePolicyPanel.apply();
        }
    }

    public void cleanUp() {
        if (currentNE != null && swDownload != null) {
            try {
                swDownload.removeStatusListener(statusListener);
            } catch (Exception e) {
                log.warn("Unable to remove the download status listener", e);
            }
        }
        super.cleanUp();
    }

    /** Runs on the event thread. */
    static void onEventThread(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    public SWDownloadMBean getSWDownloadMBean() {
        return swDownload;
    }

    public NEModulePanel getNeModuleUI() {
        return neModuleUI;
    }

    public DestinationPanel getDestinationPanel() {
        return destinationPanel;
    }

    public UpdatePolicyPanel getUpdatePolicyPanel() {
        return updatePolicyPanel;
    }

    public IStatusFeedback getStatusListener() {
        return statusListener;
    }

    public MOID getCurrentNE() {
        return currentNE;
    }

    public void setCurrentNE(MOID ne) {
        currentNE = ne;
    }

    /**
     * Shows the time of the NE (null: none).
     */
    public void setNeTime(final Date time) {
        onEventThread(new Runnable() {
            public void run() {
                neTimeLabel.setText(time != null ? "NE time: " + DateFormat.getDateTimeInstance().format(time) : " ");
            }
        });
    }

    /**
     * @param features the download features of the NE
     */
    public void setFeatures(int features) {
        this.features = features;
    }

    /**
     * @return the download module chosen last, or null
     */
    public DownloadModuleId getLastSelectedDownloadId() {
        return lastSelectedDownloadId;
    }
}
