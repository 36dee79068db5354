/*
 * Swing window that lists the user rows of a network element's user table and lets the operator
 * edit, add and delete them. The public initUI builds the layout and starts a one-shot timer, and
 * the timer or an NE toolbar choice calls the private initUI(MOID). That method runs findObjects
 * to resolve the user table through an IM lookup, then open to load rows on a background OpThread
 * and fill the list model on the event thread. Picking a list entry loads that user into the
 * attribute panel. askSaveChanges runs before a switch, refresh, hide or close, so pending edits
 * are saved or dropped first.
 */
package no.dravivio.client.appl.equsermgt;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import no.dravivio.client.appl.usermgt.NewUserDialog;
import no.dravivio.client.gui.AxxGroupLabel;
import no.dravivio.client.gui.AxxScrollPane;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.ICustomUI;
import no.dravivio.client.gui.SideBarPanel;
import no.dravivio.client.gui.addressing.Address;
import no.dravivio.client.gui.attributes.AxxAttributePanel;
import no.dravivio.client.gui.border.AxxFormBorder;
import no.dravivio.client.gui.ne.AxxNeToolbar;
import no.dravivio.client.gui.template.CommonWindow;
import no.dravivio.client.gui.template.IEditOperations;
import no.dravivio.client.gui.template.IFileOperations;
import no.dravivio.client.gui.template.IRefreshOperations;
import no.dravivio.client.gui.template.cmd.AddAction;
import no.dravivio.client.gui.template.cmd.DeleteAction;
import no.dravivio.client.gui.template.cmd.RefreshAction;
import no.dravivio.client.gui.template.cmd.SaveAction;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.Env;
import no.dravivio.common.ICallback;
import no.dravivio.common.IEnvParam;
import no.dravivio.common.OpThread;
import no.dravivio.common.Operation;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxString;
import no.dravivio.im.IMLookup;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.MOID;

/**
 * Management application for management of users on Equipment.
 * Uses IM to find user mbeans.
 */

public class UserManagement extends CommonWindow
    implements IFileOperations, IEditOperations, IRefreshOperations, ICustomUI, IEnvParam {

    private static final String TITLE = "NE User Management";

    // DEPENDENCIES
    private static final String USERMGT_FEATURE = "equsermgt";
    /**
     * Type name used in findObjects, together with the NE's resource id, to query IM for the
     * user-management bean.
     */
    private static final String USERMGT_BEAN = "no.dravivio.im.tech.security.UserManagement";
    /**
     * Attribute of the user-management bean that holds an AttRef whose MOID leads to the user
     * table.
     */
    private static final String ATT_USER = "User";
    private static final String ATT_USERNAME = "UserName";
    private static final String ATT_PASSWORD = "Password";
    /**
     * Role attribute that addCallback sets on every new user.
     */
    private static final String ATT_ROLE = "Role";
    // END DEPENDENCIES

    private SideBarPanel panel;
    private JPanel center;
    private AxxScrollPane scrollPane;
    private DefaultListModel model;
    private JList usersList;
    private OpThread opThread;
    private AxxAttributePanel userPanel;
    /**
     * Null until findObjects resolves it, and open does nothing while it is null, so a failed
     * lookup leaves the list empty.
     */
    private AxxMBTableMBean userTable;

    private AxxNeToolbar neToolbar = null;
    /**
     * Set by setParams, or read from the Env key "EQUIPMENT.MOID" by the timer when there is no NE
     * toolbar.
     */
    private MOID initNE = null;
    /**
     * True only while setParams runs, so a toolbar action fired during that time does not start a
     * second load.
     */
    private boolean paramsCall = false;
    /**
     * Guards the selection listener while selectIndex changes the selection in code.
     */
    private boolean selecting = false;

    private ListSelectionListener selectionListener = new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent e) {
            // Only reacts once the selection has settled, so a drag across entries loads only the
            // final user. Selections made through setSelectedIndex in selectIndex are skipped, so
            // they do not trigger the save prompt and panel reload a second time.
            if (!e.getValueIsAdjusting() && !selecting) {
                UserEntry entry = (UserEntry) usersList.getSelectedValue();
                if (entry != null) {
                    // The prompt runs before the panel switches source, so any pending edits are
                    // applied to the previously shown user.
                    askSaveChanges();
                    updateUI(usersList.getSelectedIndex());
                    userPanel.setSource(entry.moid, "EqUser");
                }
            }
        }
    };



    /**
     * Builds the whole window and must run before the timer fires, which is why the timer is
     * started only as the last step.
     */
    public void initUI() {
        super.initUI(UserManagementApplicationContext.ACTIONS);

        setTitle(TITLE);
        setLayout(new BorderLayout());
        appContext.add("filename", "nofile");

        panel = new SideBarPanel();
        panel.setIcon(ResourceService.getInstance().getImage("large/User2.gif"));
        panel.setTitle(TITLE);
        panel.setDescription("This application allows system administrators to add and remove users on the network element");

        center = new JPanel(new GridBagLayout());
        center.setOpaque(false);

        model = new DefaultListModel();
        usersList = new JList(model);
        scrollPane = new AxxScrollPane(usersList);
        scrollPane.setBorder(new AxxFormBorder());
        scrollPane.setPreferredSize(new Dimension(100, 100));
        scrollPane.setMinimumSize(new Dimension(100, 100));

        AxxGroupLabel header1 = new AxxGroupLabel("Users");
        AxxGroupLabel header2 = new AxxGroupLabel("Selected user settings");

        userPanel = new AxxAttributePanel();
        userPanel.setNoMoidText("");
        userPanel.setOpaque(false);

        // The first column holds the list and the second the settings panel. Only userPanel has
        // weightx 1.0, so any extra width goes to the settings, while both lower cells stretch
        // vertically.
        center.add(header1, new GridBagConstraints(0, 0, 1, 1,
           0.0d, 0.0d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        center.add(scrollPane, new GridBagConstraints(0, 1, 1, 2,
           0.0d, 1.0d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));

        center.add(header2, new GridBagConstraints(1, 0, 1, 1,
           0.0d, 0.0d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));

        center.add(userPanel, new GridBagConstraints(1, 1, 1, 2,
           1.0d, 1.0d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 0), 0, 0));

        panel.setPreferredSize(new Dimension(400, 350));
        add(new JScrollPane(panel), BorderLayout.CENTER);
        panel.add(center);

        // Only offer the NE toolbar when NE selection is not prevented
        if (!Env.getInstance().getBoolean("clients.preventNESelection")) {
            neToolbar = new AxxNeToolbar(USERMGT_FEATURE, "equsermg", USERMGT_FEATURE);
            addToolbar(neToolbar);

            neToolbar.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Skips reloads caused while setParams selects an NE in the toolbar.
                    if (!paramsCall) {
                        MOID ne = neToolbar.getSelectedNE();
                        initUI(ne);
                    }
                }
            });
        }

        // Runs the blocking table reads from open off the event thread. It is started here, before
        // the timer can trigger the first open, and stopped in cleanUp.
        opThread = new OpThread(TITLE, 1);
        opThread.start();

        usersList.addListSelectionListener(selectionListener);
        // Delete stays disabled until updateUI runs for a selected user.
        appContext.getAction(DeleteAction.class).setEnabled(false);

        addAppFocus(panel, true);
        getViewMenu(viewMenu);

        // Fires once, 1500 ms after setup, to make the first load.
        initSelectTimer.setRepeats(false);
        initSelectTimer.start();
    }

    private Timer initSelectTimer = new Timer(1500, new ActionListener() {
        public void actionPerformed(ActionEvent event) {
            // The toolbar's NE is preferred. Without a toolbar, initNE or the Env value is used,
            // and if both are null nothing is loaded.
            if (neToolbar != null) {
                // From toolbar
                MOID ne = neToolbar.getSelectedNE();
                initUI(ne);
            } else {
                if (initNE == null) {
                    initNE = (MOID) Env.getInstance().getObject("EQUIPMENT.MOID");
                }
                if (initNE != null) {
                    initUI(initNE);
                }
            }
        }
    });


    /**
     * A null NE is ignored here, so no error dialog is shown on startup when no NE is known.
     */
    private void initUI(MOID ne) {
        if (ne != null) {
            findObjects(ne);
            open(null);
        }
    }

    /**
     * Clears userTable first, so a failed lookup leaves it null and open does nothing. The query
     * MOID is resolved to the user-management bean, its User attribute to an AttRef, and that
     * reference's MOID to a table proxy.
     */
    public void findObjects(MOID ne) {
        userTable = null;

        if (ne == null) {
            showError("No selected NE!", null);
        } else {
            try {
                MOID qm = new MOID(USERMGT_BEAN, null, ne.getResourceId());
                MOID userMgmt = IMLookup.queryOne(qm);
                AttRef userRef = (AttRef) MgtUtil.getInstance().getAttribute(userMgmt, ATT_USER);
                userTable = (AxxMBTableMBean) MgtUtil.getInstance().getMBeanProxy(userRef.getMoid());
            } catch (Exception ex) {
                showError("Unable to get user table!", null);
            }
        }
    }


    /**
     * The location argument is not used. The list and panel are cleared at once, then the row
     * reads are queued on opThread. The listed actions stay disabled until the entries are added
     * or an error occurs.
     */
    public void open(String location) {
        if (userTable != null) {
            final Class[] cls = new Class[] { RefreshAction.class, SaveAction.class, AddAction.class, DeleteAction.class };
            model.removeAllElements();
            userPanel.setSource(null, "EqUser");

            opThread.addOp(new Operation() {
                public Object execute() {
                    try {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                setStatusText("Getting users...");
                                setStatusProgress(-2);
                                appContext.setActionEnabled(cls, false);
                            }
                        });

                        MOID[] users = userTable.getRows();

                        if (users != null) {
                            final UserEntry[] entries = new UserEntry[users.length];
                            for (int i = 0; i < users.length; i++) {
                                String name = null;
                                // The name may come back as a String or an AxxString; any other
                                // type leaves the name null.
                                Object nameAtt = MgtUtil.getInstance().getAttribute(users[i], ATT_USERNAME);
                                if (nameAtt instanceof String) {
                                    name = (String) nameAtt;
                                } else if (nameAtt instanceof AxxString) {
                                    name = ((AxxString)nameAtt).value();
                                }
                                entries[i] = new UserEntry(name, users[i]);
                            }

                            // The model is changed only on the event thread; the background
                            // operation builds a plain array first.
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    for (int i = 0; i < entries.length; i++) {
                                        model.addElement(entries[i]);
                                    }
                                    appContext.setActionEnabled(cls, true);
                                    // Selects and loads the first user; if there are no rows,
                                    // selectIndex only clears the panel.
                                    selectIndex(0);
                                }
                            });
                        }
                    } catch (Throwable t) {
                        showError("Unable to get user table on equipment!", t);
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                appContext.setActionEnabled(cls, true);
                            }
                        });
                    }
                    // Resets the status bar on both the success path and the error path.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            setStatusText("");
                            setStatusProgress(100);
                        }
                    });
                    return null;
                }
            });
        }
    }

    /**
     * pos is not used; the method only enables Delete once some user is selected.
     */
    private void updateUI(int pos) {
        appContext.setActionEnabled(DeleteAction.class, true);
    }

    /**
     * The save prompt runs at once, but the selection is deferred to the event queue. The
     * selecting flag keeps the listener from prompting and reloading again. pos must still be a
     * valid index when the runnable executes, or model.get throws.
     */
    private void selectIndex(final int pos) {
        if (model.getSize() > 0) {
            askSaveChanges();
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    updateUI(pos);
                    selecting = true;
                    usersList.setSelectedIndex(pos);
                    selecting = false;
                    userPanel.setSource(((UserEntry)model.get(pos)).moid, "EqUser");
                }
            });
        } else {
            userPanel.setSource(null, "EqUser");
        }
    }

    /**
     * Applies the panel's edits, and the callback afterwards refreshes the shown name in case
     * UserName changed.
     */
    public void save(String location) {
        MOID moid = userPanel.getMOID();
        userPanel.apply(new SaveCallback(moid));
    }

    /**
     * Finds the list entry whose moid is the same object (compared with ==, not equals) as the one
     * captured at save time. It re-reads UserName from the user row and repaints the list.
     */
    class SaveCallback implements ICallback {
        MOID moid;

        public SaveCallback(MOID moid) {
            this.moid = moid;
        }

        public void call(Object data) {
            try {
                for (int i = 0; i < model.getSize(); i++) {
                    UserEntry entry = (UserEntry)model.get(i);
                    if (entry.moid == moid) {
                        String name = null;
                        Object nameAtt = MgtUtil.getInstance().getAttribute(moid, ATT_USERNAME);
                        if (nameAtt instanceof String) {
                            name = (String) nameAtt;
                        } else if (nameAtt instanceof AxxString) {
                            name = ((AxxString)nameAtt).value();
                        }
                        entry.id = name;
                        usersList.repaint();
                    }
                }
            } catch (Exception ex) {
                // A failed read is only logged; the entry keeps its old name.
                log.error("Unable to read username after save operation!", ex);
            }
        }
    }

    public void add() {
        // The dialog reports back through addCallback.
        NewUserDialog d = new NewUserDialog(this, addCallback, 6);
        d.setDefaultCloseOperation(DesktopWindow.DISPOSE_ON_CLOSE);
        d.initConfig();
        d.setVisible(true);
    }


    /**
     * Creates a table row with the name, the password as a String and a fixed role, then appends
     * and selects the new entry. Returns true on success, or false after showing the error, so the
     * dialog can tell whether creation worked.
     */
    public NewUserDialog.NewUserCallback addCallback = new NewUserDialog.NewUserCallback() {
        public boolean newUser(String id, char[] pw) {
            try {
                AttributeList al = new AttributeList();
                al.set(ATT_USERNAME, id);
                al.set(ATT_PASSWORD, new String(pw));
                al.set(ATT_ROLE, new AxxEnum(2));

                MOID moid = userTable.addRow(al);
                model.addElement(new UserEntry(id, moid));
                // Selects the newly appended entry; for example, with 3 users it is added at index
                // 3.
                selectIndex(model.getSize() - 1);
                return true;
            } catch (Exception ex) {
                showError("Unable to create new user!", ex);
            }
            return false;
        }
    };


    /**
     * Does nothing without a selection. Only an OK answer deletes the row. Afterwards the first
     * remaining user is selected, or the panel is cleared if the list is now empty.
     */
    public void delete() {
        UserEntry entry = (UserEntry) usersList.getSelectedValue();
        if (entry == null) {
            return;
        }
        int res = appContext.showWarningDialog("Are you sure you want to delete user '" + entry.id + "'?", SwingConstants.CENTER);

        if (res == JOptionPane.OK_OPTION) {
            try {
                userTable.deleteRow(entry.moid);
                model.removeElement(entry);
                selectIndex(0);
            } catch (Exception ex) {
                showError(ex.getMessage(), ex);
            }
        }
    }

    /**
     * Prompts first because open clears the panel and would drop unsaved edits.
     */
    public void refresh() {
        askSaveChanges();
        open(null);
    }

    /**
     * Gives a last chance to save edits before the window closes.
     */
    public void dispose() {
        askSaveChanges();
        super.dispose();
    }

    /**
     * Prompts for unsaved edits before the page is hidden.
     */
    public void pageWillBecomeInvisible() {
        askSaveChanges();
    }


    /**
     * Can be called from the opThread: the dialog is posted to the event thread, while the message
     * and throwable (which may be null) go to the log directly.
     */
    private void showError(final String msg, Throwable t) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                showErrorDialog(msg + "\nSee the log for more details.");
            }
        });
        log.error(msg, t);
    }


    /**
     * OK saves through save. Any other answer discards the edits with clearEditedRows so they are
     * not offered again.
     */
    private void askSaveChanges() {
        // Check if any changes should be saved
        if (userPanel.hasChanges()) {
            int res = appContext.showWarningDialog("Do you want to save the changes you made?", SwingConstants.CENTER);
            if (res == JOptionPane.OK_OPTION) {
                save(null);
            } else {
                userPanel.clearEditedRows();
            }
        }
    }

    /**
     * Stops the background thread before the base cleanup.
     */
    public void cleanUp() {
        opThread.endThread();
        super.cleanUp();
    }

    /**
     * Every handled address triggers a reload of the current user table and returns the same
     * address.
     */
    public Address handleAddress(Address address) {
        super.handleAddress(address);
        refresh();
        return address;
    }



    /**
     * List element that pairs a display name with the user row's MOID. toString supplies the JList
     * text, and SaveCallback updates id in place.
     */
    class UserEntry {
        public String id;
        public MOID moid;

        public UserEntry(String id, MOID moid) {
            this.id = id;
            this.moid = moid;
        }

        public String toString() {
            return id;
        }
    }


    // ****************************************************
    // Parameters
    // ****************************************************

    public void setParams(Env e) {
        // Set around the body so toolbar reactions are skipped while parameters are applied.
        paramsCall = true;
        String neStr = e.getString("ne");
        if (neStr != null) {
            // The "ne" string becomes the NE used by the timer; with a toolbar present it is also
            // selected there.
            initNE = MOID.createMOID(neStr);
            if (neToolbar != null) {
                neToolbar.setSelectedNe(initNE);
            }
        }
        paramsCall = false;
    }


    /**
     * Returns the given Env unchanged.
     */
    public Env getParams(Env e) {
        return e;
    }

}
