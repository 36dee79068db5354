/*
 * Builds a Swing panel for the TFTP service: a settings form bound to the TFTP management object
 * and a read-only log table fed by the global MessageService. initTableUI lays out the widgets,
 * binds the form through refresh, and registers cbListener, which forwards each message to add.
 * add keeps messages from the TFTP modules, drops any that are not newer than the last cleared
 * entry, and caps the table at maxInTable rows. clearLog records the newest cleared timestamp in
 * the static dateOnLastClear, so every instance of the panel shares that filter; cleanUp
 * unregisters the listener and releases the form.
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
import no.dravivio.common.ICleanUp;
import no.dravivio.common.Logger;
import no.dravivio.common.OrderedMap;
import no.dravivio.common.msg.Msg;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.common.user.CallbackObject;
import no.dravivio.mgt.MOID;

/**
 * This panel shows the message log of the TFTP server
 */
public class TFTPServerPanel extends JPanel implements ICleanUp {
  private Logger log = Logger.getLogger(TFTPServerPanel.class);
  private static final String TIME_COLUMN     = "Time";
  private static final String SEVERITY_COLUMN = "Severity";
  private static final String MESSAGE_COLUMN  = "Message";
  private ImageIcon policyIcon = ResourceService.getInstance().getImage("32x32/Computer.gif");
  private String title =
      "The TFTP server is an embedded service that will provide software and config to the equipment. " +
      "The log below shows all activity on the tftp server. " +
      "The settings can also be adjusted here. " +
      "It is important that the host address is set to the interface that communicates with the equipment if you have several interfaces. The default 0.0.0.0 will accept tftp requests from all interfaces. " +
      "Press save to update settings.";
  private AxxParagraph titleLabel = new AxxParagraph(policyIcon, "TFTP Server", title);
  private AxxTable table = new AxxTable();
  private AxxScrollPane scrollPane = new AxxScrollPane();
  private AxxTableModel model = new AxxTableModel();
  /**
   * Upper bound on log rows: add evicts one row each time the count goes above it.
   */
  private int maxInTable = 1000; // TODO Store this as a setting
  private AxxAttributePanel settingsPanel;

  public TFTPServerPanel() {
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
    // refresh needs settingsPanel to exist; when MgtUtil.isLCT() is true it binds nothing, and the
    // form stays empty.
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

    table.installDefaultCells();
    table.addRenderer(SEVERITY_COLUMN, new AxxSeverityRenderer());
    table.addRenderer(TIME_COLUMN, new DateTimeEditor());
    // Every cell is read-only, including the Message column, which gets no renderer of its own
    // here.
    table.setEditable(false);
    model.addColumn(SEVERITY_COLUMN);
    model.addColumn(TIME_COLUMN);
    model.addColumn(MESSAGE_COLUMN);
    table.setModel(model);
    // Column indexes 0, 1 and 2 follow the addColumn order above: Severity, Time, Message.
    table.getColumnModel().getColumn(0).setPreferredWidth(70);
    table.getColumnModel().getColumn(1).setPreferredWidth(120);
    table.getColumnModel().getColumn(2).setPreferredWidth(300);
    table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    table.setAlternateForeground(true);
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    scrollPane.setBorder(new AxxFormBorder());
    scrollPane.getViewport().add(table);
    // cbListener is a field initialized before the constructor body runs, so it is already set
    // here; MessageService keeps this panel reachable until cleanUp removes it.
    MessageService.getInstance().addListener(cbListener);
  }

  /**
   * Adapts the MessageService callback interface to add; generic callbacks are ignored.
   */
  CallbackObject cbListener = new CallbackObject() {
    public void msg(Msg msg) {
      TFTPServerPanel.this.add(msg);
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
   * Turns one Msg into a table row. The message is dropped when Module is missing or starts with
   * neither "tftp.axxtftp.TFTPServer" nor "tftp.common". Otherwise only the Message, Time and
   * Severity attributes are copied, skipping null keys or values, and Message is wrapped in a
   * LongMessage.
   */
  public void add(Msg msg) {
    if (msg == null) {
      return;
    }
    OrderedMap map = new OrderedMap();
    Map attribs = msg.getAttributes();
    Iterator iter = attribs.keySet().iterator();
    String module = (String)attribs.get("Module");
    if (module == null || (!module.startsWith("tftp.axxtftp.TFTPServer") && !module.startsWith("tftp.common"))) {
      return;
    }
    boolean doAdd = true;
    while (iter.hasNext()) {
      Object key = iter.next();
      Object value = attribs.get(key);
      if (key == null || value == null) {
        continue;
      }
      if (key.equals(MESSAGE_COLUMN) || key.equals(TIME_COLUMN) || key.equals(SEVERITY_COLUMN)) {
        // Skip messages that were already in the log when it was last cleared
        if (key.equals(TIME_COLUMN)) {
          // A Time equal to the recorded value is also skipped. After a clear at 250, a message
          // stamped 250 is dropped and one stamped 251 is kept; the break abandons the partly
          // built row.
          if (dateOnLastClear != null && dateOnLastClear >= (Long)value) {
            doAdd = false;
            break;
          }
        }
        if (key.equals(MESSAGE_COLUMN)) {
          value = new AxxMessageCell.LongMessage(value.toString());
        }
        map.put(key.toString(), value);
      }
    }
    if (doAdd) {
      model.add(map);
      // Trimming follows the insert: the row with the smallest Time goes, which can be the new row
      // itself.
      if (model.getRowCount() > maxInTable) {
        int row = findRowWithLowestTimestamp();
        if (row != -1) {
          model.removeRow(row);
        }
        return;
      }
    }
  }

  /**
   * Returns the index of the row with the smallest Time, or -1 when there is no Time column or no
   * rows. The starting value -1 means nothing has been seen yet, and ties keep the earliest index:
   * times 500, 300, 300 give row 1.
   */
  private int findRowWithLowestTimestamp() {
    int row = -1;
    int col = model.getColumnIndex(TIME_COLUMN);
    if (col > -1) {
      int cnt = model.getRowCount();
      long lowest = -1;
      for (int i = 0; i < cnt; i++) {
        Long date = (Long)model.getValueAt(i, col);
        if (lowest == -1 || lowest > date) {
          lowest = date;
          row = i;
        }
      }
    }
    return row;
  }

  /**
   * Newest Time seen among the rows removed by any clearLog call. Because it is static, a clear in
   * one TFTPServerPanel also filters messages for every other instance; it stays null until the
   * first clear of a non-empty table.
   */
  private static Long dateOnLastClear = null;

  /**
   * Clears the log.
   */
  private void clearLog() {
    // Scans the rows before removing them to raise dateOnLastClear to the largest Time present.
    // For example, rows stamped 100 and 250 with a previous value of 180 leave it at 250; an empty
    // table leaves it unchanged.
    int rc = model.getRowCount();
    for (int i = 0; i < rc; i++) {
      Long time = (Long)model.getRow(i).get(TIME_COLUMN);
      if (dateOnLastClear == null || dateOnLastClear < time) {
        dateOnLastClear = time;
      }
    }
    model.removeAll();
  }

  public void save() {
    // Applies the edits to the bound TFTP object with no follow-up callback or status tracking.
    settingsPanel.apply();
  }
  
  /**
   * Prompts only when the form has unsaved edits; Yes saves, and any other answer discards the
   * edits through clearEditedRows.
   */
  public void askSaveChanges() {
    if (settingsPanel.hasChanges()) {
      DesktopWindow dw = DesktopWindow.getDesktopWindow(this);
      ApplicationContext appContext = dw.getApplicationContext();

      int res = appContext.showWarningDialog("Do you want to save the changes you made?", "TFTP Settings", JOptionPane.YES_NO_OPTION);
      if (res == JOptionPane.YES_OPTION) {
        save();
      } else {
        settingsPanel.clearEditedRows();
      }
    }
  }

  /**
   * Binds the form to the TFTP management object under the label "TFTP", unless MgtUtil.isLCT() is
   * true. If the object is not found, the form is left as it was; a ClassNotFoundException is
   * logged and printed.
   */
  public void refresh() {
    if (!MgtUtil.isLCT()) {
      try {
        MOID tftpMoid = MgtUtil.getInstance().getMOID("no.dravivio.tftp.axxtftp.AXXTFTP");
        if (tftpMoid != null) {
          settingsPanel.setSource(tftpMoid, "TFTP");
        }
      } catch (ClassNotFoundException e) {
        log.error("Unable to find TFTP Service!", e);
        e.printStackTrace();
      }
    }
  }


}
