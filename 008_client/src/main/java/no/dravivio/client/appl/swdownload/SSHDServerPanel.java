/*
 * Builds a Swing panel for the SSH service. It holds a settings form bound to the SFTP management
 * object and a log table fed by the global MessageService. initTableUI lays out the widgets, binds
 * the form through refresh, sets up the three-column table and registers cbListener, whose msg
 * callback passes each incoming message to add. add keeps only messages from the SSH modules and
 * caps the table at maxInTable rows by evicting the oldest timestamp. save applies the form and
 * restarts the SFTP implementation through saveCallback, recording the outcome in server_status;
 * cleanUp unregisters the listener and releases the form when the panel is discarded.
 */
package no.dravivio.client.appl.swdownload;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.AxxGroupLabel;
import no.dravivio.client.gui.AxxParagraph;
import no.dravivio.client.gui.AxxScrollPane;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.MessageService;
import no.dravivio.client.gui.attributes.AxxAttributePanel;
import no.dravivio.client.gui.border.AxxFormBorder;
import no.dravivio.client.gui.table.AxxMessageCell;
import no.dravivio.client.gui.table.AxxSeverityRenderer;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.gui.table.DateTimeEditor;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.ICallback;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.Logger;
import no.dravivio.common.OrderedMap;
import no.dravivio.common.msg.Msg;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.common.user.CallbackObject;
import no.dravivio.mgt.MOID;
import no.dravivio.ssh.SFTPMBean;

/**
 * This panel shows the message log and settings of the SSH server
 */
public class SSHDServerPanel extends JPanel implements ICleanUp {
  private static final Logger log = Logger.getLogger(SSHDServerPanel.class);
  private static final String TIME_COLUMN     = "Time";
  private static final String SEVERITY_COLUMN = "Severity";
  private static final String MESSAGE_COLUMN  = "Message";
  private ImageIcon policyIcon = ResourceService.getInstance().getImage("32x32/Computer.gif");
  private String title =
    "The SSH daemon is an embedded service that will provide software and config to the equipment. " +
    "The log below shows all activity on the SSHd service. " +
    "You can also adjust settings to use either the internal embedded or an external SSH daemon . " +
    "Press Save to update settings.";
  private AxxParagraph titleLabel = new AxxParagraph(policyIcon, "SSH Server", title);
  private AxxTable table = new AxxTable();
  private AxxScrollPane scrollPane = new AxxScrollPane();
  private AxxTableModel model = new AxxTableModel();
  /**
   * Upper bound on log rows: add evicts one row each time the count goes above it, so a full table
   * settles at exactly this many.
   */
  private int maxInTable = 1000; // TODO Store this as a setting
  /**
   * Created in initTableUI, so it is null until then; cleanUp checks for that.
   */
  private AxxAttributePanel settingsPanel;
  private static final String CN_SFTP = "no.dravivio.ssh.SFTP";
  private static final int SERVER_STOPPED = 0;
  private static final int SERVER_RUNNING = 1;
  /**
   * Holds SERVER_STOPPED or SERVER_RUNNING. It is set by resovleServerStatus at construction and
   * on refresh, and by saveCallback after a restart, and it is read through getServerStatus.
   */
  private int server_status = SERVER_STOPPED;

  public SSHDServerPanel() {
    initTableUI();
  }

  /**
   * Initializes the UI with Alternate Foreground Color.
   */
  public void initTableUI() {
    setOpaque(true);
    setBackground(Color.WHITE);
    setBorder(new EmptyBorder(10,10,10,10));
    setLayout(new GridBagLayout());
    Font font = DesktopWindow.getFont();
    // The title font is the desktop font enlarged by 4 points, with the bold flag added to its
    // style.
    font = new Font(font.getName(), font.getStyle() + Font.BOLD, font.getSize() + 4);
    titleLabel.setTitleFont(font);
    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 20, 0));
    buttonPanel.setOpaque(false);
    JButton clearButton = new JButton("Clear log");
    clearButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        clearLog();
      }
    });
    buttonPanel.add(clearButton);
    /*
     * Settings
     */
    int y = 0;
    settingsPanel = new AxxAttributePanel();
    // refresh must run after settingsPanel exists, because it binds the form to the SFTP object's
    // attributes; it also sets server_status.
    refresh();
    add(titleLabel, new GridBagConstraints(0, y++, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 4, 0), 0, 0));
    add(new AxxGroupLabel("Settings"), new GridBagConstraints(0, y++, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10), 0, 0));
    add(settingsPanel, new GridBagConstraints(0, y++, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 10, 0, 0), 0, 0));
    /*
     * Log
     */
    add(new AxxGroupLabel("Log"), new GridBagConstraints(0, y++, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 10), 0, 0));
    add(scrollPane, new GridBagConstraints(0, y++, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 0, 0));
    add(buttonPanel, new GridBagConstraints(0, y++, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 50, 0, 10), 0, 0));
    table.addRenderer(SEVERITY_COLUMN, new AxxSeverityRenderer());
    table.addRenderer(TIME_COLUMN, new DateTimeEditor());
    // One AxxMessageCell instance both renders and edits the Message column, which holds the
    // LongMessage values that add stores there.
    AxxMessageCell editor = new AxxMessageCell();
    table.addRenderer(MESSAGE_COLUMN, editor);
    table.addEditor(MESSAGE_COLUMN, editor);
    model.addColumn(SEVERITY_COLUMN);
    model.addColumn(TIME_COLUMN);
    model.addColumn(MESSAGE_COLUMN);
    table.setModel(model);
    // Column indexes 0, 1 and 2 follow the addColumn order above: Severity, Time, Message.
    table.getColumnModel().getColumn(0).setPreferredWidth(70);
    table.getColumnModel().getColumn(1).setPreferredWidth(120);
    table.getColumnModel().getColumn(2).setPreferredWidth(300);
    // With auto-resize off, the preferred widths stay fixed and the scroll pane scrolls
    // horizontally when the columns are wider than the view.
    table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    table.setAlternateForeground(true);
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    scrollPane.setBorder(new AxxFormBorder());
    scrollPane.getViewport().add(table);
    // Field initializers run before the constructor body, so cbListener is already set here even
    // though it is declared below. From now on MessageService holds a reference to this panel
    // until cleanUp removes it.
    MessageService.getInstance().addListener(cbListener);
    server_status = resovleServerStatus();
  }

  /**
   * Adapts the MessageService callback interface to add; only msg does any work, and generic
   * callbacks are ignored.
   */
  CallbackObject cbListener = new CallbackObject() {
    public void msg(Msg msg) {
      SSHDServerPanel.this.add(msg);
    }

    public void callback(Object object) {
    }
  };

  public void cleanUp() {
    MessageService.getInstance().removeListener(cbListener);
    if (settingsPanel != null) {
      settingsPanel.cleanUp();
    }
  }

  /**
   * Turns one Msg into a table row. The message is dropped when its Module attribute is missing or
   * starts with neither "common.ssh" nor "com.maverick". Otherwise only the Message, Time and
   * Severity attributes are copied, skipping null keys or values, and Message is wrapped in a
   * LongMessage for the message cell.
   */
  public void add(Msg msg) {
    if (msg == null) {
      return;
    }
    OrderedMap map = new OrderedMap();
    Map<String, String> attribs = msg.getAttributes();
    Iterator<String> iter = attribs.keySet().iterator();
    String module = attribs.get("Module");
    if (module == null || (!module.startsWith("common.ssh") && !module.startsWith("com.maverick"))) {
      return;
    }
    while (iter.hasNext()) {
      String key = iter.next();
      Object value = attribs.get(key);
      if (key == null || value == null) {
        continue;
      }
      if (key.equals(MESSAGE_COLUMN) || key.equals(TIME_COLUMN) || key.equals(SEVERITY_COLUMN)) {
        if (key.equals(MESSAGE_COLUMN)) {
          value = new AxxMessageCell.LongMessage(value.toString());
        }
        map.put(key.toString(), value);
      }
    }
    model.add(map);
    // Trimming happens after the insert. With maxInTable at 1000, adding row 1001 removes the row
    // with the smallest Time, which brings the count back to 1000; the evicted row is the new one
    // if its Time is the oldest.
    if (model.getRowCount() > maxInTable) {
      int row = findRowWithLowestTimestamp();
      if (row != -1) {
        model.removeRow(row);
      }
    }
  }

  /**
   * Returns the index of the row with the smallest Time value, or -1 when the model has no Time
   * column or no rows. The starting value -1 means nothing has been seen yet, so the first row
   * becomes the candidate. On ties the earliest index wins: times 500, 300, 300 give row 1. Each
   * Time cell is cast to Long.
   */
  private int findRowWithLowestTimestamp() {
    int row = -1;
    int col = model.getColumnIndex(TIME_COLUMN);
    if (col > -1) {
      int cnt = model.getRowCount();
      long lowest = -1;
      for (int i = 0; i < cnt; i++) {
        Long date = (Long) model.getValueAt(i, col);
        if (lowest == -1 || lowest > date) {
          lowest = date;
          row = i;
        }
      }
    }
    return row;
  }

  /**
   * Clears the log.
   */
  private void clearLog() {
    // Rows are dropped without recording what was cleared, so any later message from the SSH
    // modules is shown again regardless of its timestamp.
    model.removeAll();
  }

  /**
   * apply receives saveCallback, whose call method restarts the SFTP implementation and updates
   * server_status.
   */
  public void save() {
    settingsPanel.apply(saveCallback);
  }

  /**
   * Restarts the SFTP implementation through its management proxy: terminate first, then start,
   * then read isImplementationRunning to set server_status. Any exception, including a failed
   * proxy lookup, is logged and sets the status to SERVER_STOPPED.
   */
  private ICallback saveCallback = new ICallback() {
    public void call(Object o) {
      try {
        SFTPMBean sftp = (SFTPMBean) (MgtUtil.getInstance().getMBeanProxy(CN_SFTP));
        sftp.terminateImplementation();
        sftp.startImplementation();
        if (sftp.isImplementationRunning()) {
          server_status = SERVER_RUNNING;
        } else {
          server_status = SERVER_STOPPED;
        }
      } catch (Exception ex) {
        log.error("Restarting SSHd server failed", ex);
        server_status = SERVER_STOPPED;
      }
    }
  };

  /**
   * Prompts only when the form has unsaved edits. Yes goes through save; any other answer discards
   * the edits with clearEditedRows, so the form no longer reports changes.
   */
  public void askSaveChanges() {
    if (settingsPanel.hasChanges()) {
      DesktopWindow dw = DesktopWindow.getDesktopWindow(this);
      ApplicationContext appContext = dw.getApplicationContext();

      int res = appContext.showWarningDialog("Do you want to save the changes you made?", "SSH Settings", JOptionPane.YES_NO_OPTION);
      if (res == JOptionPane.YES_OPTION) {
        save();
      } else {
        settingsPanel.clearEditedRows();
      }
    }
  }


  /**
   * Rebinds the form to the current SFTP management object under the label "SFTP" and re-reads the
   * running state. If the object is not found, the form keeps its previous source; a
   * ClassNotFoundException is ignored here.
   */
  public void refresh() {
    try {
      MOID sftpMoid = MgtUtil.getInstance().getMOID(CN_SFTP);
      if (sftpMoid != null) {
        settingsPanel.setSource(sftpMoid, "SFTP");
      }
    } catch (ClassNotFoundException e) {
    }
    server_status = resovleServerStatus();
  }

  public int getServerStatus() {
    return server_status;
  }

  /**
   * Reports SERVER_RUNNING only when the SFTP proxy exists and says its implementation is running;
   * a null proxy or a ClassNotFoundException yields SERVER_STOPPED. Other exceptions from the
   * lookup are not caught here and reach the caller.
   */
  private int resovleServerStatus() {
    int rc = SERVER_STOPPED;
    SFTPMBean sftp;
    try {
      sftp = (SFTPMBean) (MgtUtil.getInstance().getMBeanProxy(CN_SFTP));
      if (sftp != null) {
        if (sftp.isImplementationRunning()) {
          rc = SERVER_RUNNING;
        } else {
          rc = SERVER_STOPPED;
        }
      }
    } catch (ClassNotFoundException e) {
      rc = SERVER_STOPPED;
    }
    return rc;
  }

}
