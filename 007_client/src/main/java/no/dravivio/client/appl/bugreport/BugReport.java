/*
 * Builds a desktop window that loads bug-report modules as plugins, shows each supported module's
 * gathered data in a row with a checkbox, and writes the checked modules into a timestamped zip
 * file. initUI lays out the window and stores the report time in appContext. It then defers plugin
 * loading and queues getModules, which runs initComponents to build the rows and call gatherData
 * on each module. The Save link queues saveOp, which writes one zip entry per registered module
 * whose header is still enabled. The plugins list and the headers, checks and panels lists share
 * one index once unsupported plugins have been removed.
 */
package no.dravivio.client.appl.bugreport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import no.dravivio.client.gui.AppOperation;
import no.dravivio.client.gui.AxxGroupLabel;
import no.dravivio.client.gui.AxxHyperlink;
import no.dravivio.client.gui.AxxParagraph;
import no.dravivio.client.gui.AxxScrollPane;
import no.dravivio.client.gui.ClientUtil;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.common.Env;
import no.dravivio.common.IEnvParam;
import no.dravivio.common.PluginContainer;
import no.dravivio.common.PluginManager;
import no.dravivio.common.resource.ResourceService;

/**
 * Creates a zip file with bug report information
 */
public class BugReport extends DesktopWindow implements IEnvParam {
    /**
     * The desktop font in bold and 4 points larger, so a 12-point font gives 16. The header uses
     * it as its title font.
     */
    public final static Font TITLE_FONT =
        new Font(DesktopWindow.getFont().getName(), Font.BOLD, DesktopWindow.getFont().getSize() + 4);

    /// Collection of bug modules to participate
    private ArrayList bugModules = new ArrayList();

    ///// UI Components
    private JLabel messageLabel = new JLabel(" ");
    private AxxHyperlink saveLink;

    /**
     * Set once in initUI and shared through appContext as "ReportTime". saveOp uses it for the
     * file name, and modules can read it for their own output.
     */
    private Date reportTime;
    /**
     * Grid with checkboxes in column 0 and headers or module UIs in column 1, using two rows per
     * module.
     */
    private JPanel bugPanels = new JPanel();
    /**
     * Sorted plugin list. After initComponents it holds only supported plugins, in the same order
     * as headers, checks and panels.
     */
    private ArrayList plugins;
    /**
     * Uses hyphens and an underscore instead of spaces and colons, so the formatted time can be
     * used directly as a file name.
     */
    private DateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
    private AxxScrollPane scrollPane;

    public void initUI() {
        setTitle("Bug Reporting Tool");
        setSize(400, 500);

        // Header
        JPanel mainPanel = new JPanel();
        mainPanel.setOpaque(true);
        mainPanel.setBackground(Color.white);
        mainPanel.setLayout(new BorderLayout(10, 10));

        AxxParagraph header = new AxxParagraph(
          ResourceService.getInstance().getImage("64x64/SNCP.gif"),
          "Bug Report",
          "This application will gather up some system information and bundle them into a zipped bug report " +
          "that can be stored and sent to customer support. You can choose which data to submit by clicking the " +
          "checkboxes. Please give as detailed a description as possible for what caused the error.");
        mainPanel.add(header, BorderLayout.NORTH);
        header.setTitleFont(TITLE_FONT);
        mainPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

        // Main area
        bugPanels.setOpaque(true);
        bugPanels.setBackground(Color.white);
        bugPanels.setLayout(new GridBagLayout());
        scrollPane = new AxxScrollPane(bugPanels);
        scrollPane.setBorder(null);
        mainPanel.add(scrollPane, BorderLayout.CENTER);

        // Save link
         saveLink = new AxxHyperlink("Save", ResourceService.getInstance().getImage("Save.gif"));
         saveLink.addActionListener(new ActionListener() {
             public void actionPerformed(ActionEvent e) {
                 // Saving is queued as an AppOperation through appContext rather than run inside
                 // the listener.
                 appContext.addOp(saveOp);
             }
        });

        AxxHyperlink closeLink = new AxxHyperlink("Close", ResourceService.getInstance().getImage("Exit.gif"));
        closeLink.addActionListener(new ActionListener() {
             public void actionPerformed(ActionEvent e) {
                 dispose();
             }
        });

         // Footer with buttons
         JPanel bottomPanel = new JPanel(new BorderLayout());
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 20, 5));
        messageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        bottomPanel.setOpaque(false);
        buttonPanel.setOpaque(false);
        bottomPanel.add(messageLabel, BorderLayout.NORTH);
        saveLink.setPreferredSize(new Dimension(100, 25));
        closeLink.setPreferredSize(new Dimension(100, 25));
        buttonPanel.add(saveLink);
        buttonPanel.add(closeLink);
        bottomPanel.add(buttonPanel, BorderLayout.SOUTH);

        mainPanel.add(bottomPanel, BorderLayout.SOUTH);

        setContentPane(mainPanel);

        long time = System.currentTimeMillis();
        reportTime = new Date(time);
        // Stored before plugins are loaded because modules read "ReportTime" from the context in
        // gatherData.
        appContext.add("ReportTime", reportTime);

        // Deferred so that initPlugins runs after initUI returns. initPlugins sets the module
        // mode, and getModules is queued only after the plugin list exists.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                initPlugins();
                appContext.addOp(getModules);
            }
        });
    }

    /**
     * Returns SUCCESS even when modules fail, because initComponents catches each module's
     * exceptions.
     */
    AppOperation getModules = new AppOperation() {
        public Object execute() {
            initComponents();
            return SUCCESS;
        }
    };

    private void initPlugins()
    {
        // Modules check this mode through isMode. SystemModule, for example, reports itself
        // supported only in MODULE_CLIENT mode.
        appContext.add(BugAdapter.MODULE_MODE, new Integer(BugAdapter.MODULE_CLIENT));

        // Loads and sorts plugins
        PluginContainer ctr = PluginManager.getInstance().getPluginContainer(
            "BugModules",
            BugModule.class.getName(),
            getClass().getName(),
            "no.dravivio.client.appl.bugreport.modules");
        plugins = ctr.getPlugins();
        plugins.size();
        Collections.sort(plugins);
    }

    /**
     * Parallel lists filled in the first pass of initComponents. Entry n belongs to the nth
     * supported plugin.
     */
    ArrayList headers = new ArrayList();
    ArrayList checks = new ArrayList();
    ArrayList panels = new ArrayList();

    /**
     * Works in two passes. The first builds placeholder rows and filters the plugins, and the
     * second gathers data and swaps in each module's UI.
     */
    private void initComponents() {
        // Create header for each supported plugin
        int y = 0;

        // Unsupported plugins are removed from the list, so in the second pass the position in
        // plugins matches the position in headers, checks and panels.
        for (Iterator iter = plugins.iterator(); iter.hasNext(); ) {
            final BugModule plugin = (BugModule) iter.next();
            plugin.setApplicationContext(appContext);
            if (plugin.isSupported()) {
                final AxxGroupLabel header = new AxxGroupLabel(plugin.getPluginId());
                headers.add(header);
                final JCheckBox check = new JCheckBox();
                checks.add(check);
                check.setHorizontalAlignment(SwingConstants.RIGHT);
                check.setOpaque(false);
                check.setSelected(false);
                // Each supported plugin takes rows y and y+1. For the third supported plugin, y is
                // 4: the checkbox and header go on row 4 and the info label on row 5.
                final int pos = y;

                // Create ui components
                final JLabel infoLabel = new JLabel("Retrieving information...");
                panels.add(infoLabel);
                // Components are added to bugPanels on the event dispatch thread.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        bugPanels.add(check, new GridBagConstraints(0, pos, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 0, 0, 4), 60, 0));
                        bugPanels.add(header, new GridBagConstraints(1, pos, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 0), 0, 0));
                        bugPanels.add(infoLabel, new GridBagConstraints(1, pos + 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                        bugPanels.doLayout();
                        bugPanels.repaint();
                    }
                });

                y += 2;
            } else {
                // Remove
                iter.remove();
            }
        }

        // This filler spans both columns with weighty 1.0 and sits below the last module's rows.
        // It takes up the spare height so the rows stay at the top.
        bugPanels.add(new JLabel(), new GridBagConstraints(0, y, 2, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        int pos = 0;
        // Data is gathered only after every row exists, so each row shows "Retrieving
        // information..." until its module's UI replaces it.
        for (Iterator iter = plugins.iterator(); iter.hasNext(); ) {
            final BugModule plugin = (BugModule) iter.next();
            final JLabel infoLabel = (JLabel)panels.get(pos);
            final AxxGroupLabel header = (AxxGroupLabel)headers.get(pos);
            final JCheckBox check = (JCheckBox)checks.get(pos);

            // Collect data for plugin and create ui elements
            try {
                if (plugin.gatherData()) {
                    JComponent ui = null;
                    ui = plugin.getUI();
                    // Only modules whose gatherData returns true start checked and are registered
                    // for saving.
                    check.setSelected(true);
                    final Component comp = ui;
                    // The info-label row of the same plugin, because the first pass used y = 2 *
                    // pos. For pos 2 that is row 5.
                    final int compRow = (pos * 2) + 1;
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // The module UI takes the grid cell that the placeholder label
                            // occupied.
                            bugPanels.remove(infoLabel);
                            bugPanels.add(comp, new GridBagConstraints(1, compRow, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                        }
                    });
                    // Add to module register
                    Module moduleEntry = new Module(plugin, header, ui);
                    bugModules.add(moduleEntry);
                    // The checkbox now toggles this module's header and UI. saveOp reads the
                    // header state when deciding what to write.
                    check.addActionListener(moduleEntry);
                } else {
                    // When gatherData returns false, the checkbox stays unchecked and disabled,
                    // and the module is not registered, so it is never saved.
                    infoLabel.setText("Module not supported");
                    check.setEnabled(false);
                    infoLabel.repaint();
                }
            } catch(Exception ex) {
                // A throwing module is handled like an unsupported one: its checkbox is disabled,
                // it is not registered, and the error is logged.
                infoLabel.setText("Module failed!");
                check.setEnabled(false);
                infoLabel.repaint();

                log.error("Module failed!", ex);
            }

            ++pos;
        }

        // Queued after all the row changes above. Because invokeLater runs tasks in order, the
        // layout happens after those changes.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                scrollPane.doLayout();
            }
        });
    }

    /**
     * Shared with the queued label updates. Each Runnable shows the value of msgText at the time
     * it runs, not the value when it was queued.
     */
    String msgText = null;
    AppOperation saveOp = new AppOperation() {
        public Object execute() {
            // Disabled so saving cannot start again while it is running. Both the success and
            // failure paths enable it again.
            saveLink.setEnabled(false);

            // Generate filename
            // Make sure the directory exists
            String name = format.format(reportTime);
            File filename = new File(ClientUtil.resRoot + "bugreports/");
            // The mkdirs result is not checked. If the directory is still missing, opening the
            // stream throws and the catch below reports the failure.
            filename.mkdirs();
            // For example, resRoot + "bugreports/" + the formatted report time + ".bug.zip".
            filename = new File(ClientUtil.resRoot + "bugreports/" + name + ".bug.zip");
            // Write bugreport file
            FileOutputStream file = null;
            try {
                file = new FileOutputStream(filename);
                ZipOutputStream zip = new ZipOutputStream(file);

                int moduleCount = bugModules.size();
                msgText = "Saving bug file";

                for (int i = 0; i < moduleCount; ++i) {
                    // Set message
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            messageLabel.setText(msgText);
                        }
                    });

                    Module module = (Module)bugModules.get(i);
                    BugModule plugin = module.getPlugin();
                    // A header disabled through its checkbox leaves the module out. The continue
                    // also skips adding a progress dot.
                    if (!module.header.isEnabled()) {
                        continue;
                    }

                    // A module that fails to save is only logged, and the loop goes on to the next
                    // module in the same zip.
                    try {
                        ZipEntry e = new ZipEntry(plugin.getFilename());
                        zip.putNextEntry(e);

                        plugin.save(zip);

                        zip.closeEntry();
                    } catch(Exception e) {
                        log.error("Module save failed: " + plugin.getPluginId(), e);
                    }

                    // One dot per module that was not skipped, whether its save worked or failed.
                    msgText += ".";
                }
                // All done, close stream
                zip.close();

                final String fn = filename.toString();
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        messageLabel.setText("Bug report saved in: " + fn.toString());
                    }
                });

                saveLink.setEnabled(true);
                return SUCCESS;
            } catch (Exception ex) {
                // On failure only the underlying file stream is closed, then an error dialog and a
                // status message are shown.
                if (file != null) {
                    try {
                        file.close();
                    } catch (Exception closeEx) {
                        log.error("Closing bug file failed", closeEx);
                    }
                }
                showErrorDialog("Unable to write file!");
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        messageLabel.setText("Failed saving bug report!");
                    }
                });

                saveLink.setEnabled(true);
                return ERROR;
            }
        }
    };
    private void loadBugReport(String filename) {
        // Currently not implemented
    }

    // Class to keep track of a module entry
    class Module implements ActionListener {
        AxxGroupLabel header;
        JComponent comp;
        BugModule plugin;

        /**
         * Ties a module to its header and its UI component for the checkbox listener below.
         */
        public Module(BugModule plugin, AxxGroupLabel header, JComponent comp) {
            this.plugin = plugin;
            this.header = header;
            this.comp = comp;
        }

        public BugModule getPlugin() {
            return plugin;
        }

        /**
         * The checkbox greys the header and shows or hides the module's component. A greyed header
         * leaves the module out on save.
         */
        public void actionPerformed(ActionEvent e) {

            // The cast holds because initComponents registers this listener only on the module
            // checkboxes.
            boolean val = ((JCheckBox)e.getSource()).isSelected();
            header.setEnabled(val);
            comp.setVisible(val);
        }
    }

    public void setParams(Env params)
    {
        // Uses "Desktop" when "app" is absent. The value is stored as "FromApp", which
        // SystemModule shows and saves.
        String fromApp = params.getString("app", "Desktop");
        appContext.add("FromApp", fromApp);
    }

    public Env getParams(Env params)
    {
        // Returns the given parameters unchanged.
        return params;
    }
}
