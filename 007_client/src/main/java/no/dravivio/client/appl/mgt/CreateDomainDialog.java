/*
 * Modal dialog that creates a domain, or edits which users can access an existing one. initUI
 * builds a name field restricted to alphanumerics and " _.-", plus a one-column table holding one
 * check box per user. Operator and Guest rows can be toggled; users with any other role are shown
 * checked and locked. OK and Apply stay disabled until the name has non-blank text. apply joins
 * the checked user names with commas and passes the name and the list to the callback. A non-null
 * editMoid selects edit mode, which fixes the name and pre-checks users whose domain list contains
 * it.
 */
package no.dravivio.client.appl.mgt;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import no.dravivio.client.gui.AxxScrollPane;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.DialogWindow;
import no.dravivio.client.gui.renderers.AxxBooleanLabelEditor;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.gui.text.MaskCharDocument;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.ICallback;
import no.dravivio.common.OrderedMap;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.coreim.usermgt.UserMBean;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;

/**
 * Create/Edit domain dialog. <br>
 */

public class CreateDomainDialog extends DialogWindow {

    /*
     * Image for DialogWindow
     */
    private ImageIcon infoIcon = ResourceService.getInstance().getImage(
            "tiny/Home.gif");

    // Domain name field
    protected JTextField nameField = new JTextField();

    // Callback to call when ok is pressed
    private ICallback callback;

    // If this dialog is an edit of domain
    public MOID editMoid;

    /**
     * Key of the single cell in each row map, used both when building rows and when reading them
     * back.
     */
    private final static String COLUMN = "Users";

    private AxxTable table;

    private AxxTableModel model;

    /**
     * Set only in edit mode, by initName. initUserList compares it with each user's domain tokens,
     * so initName has to run before initUserList.
     */
    private String domainName;

    /**
     * CreateDomainDialog constructor.
     * <p/> Pass null for editMoid if this is to be a create new domaindialog.
     * Otherwise the edit moid. Callback will be called when ok is pressed.
     *
     * @param parent
     * @param cb
     * @param editMoid
     */
    public CreateDomainDialog(DesktopWindow parent, ICallback cb, MOID editMoid) {
        super(null, parent, true);
        this.editMoid = editMoid;
        this.callback = cb;
    }

    /**
     * @see no.dravivio.client.gui.DialogWindow#initUI()
     */
    public void initUI() {
        setIcon(infoIcon);
        if (editMoid == null) {
            setTitle("Create Domain");
            setText("Enter name of new domain, and select \nthe users that have access to the domain.");
            nameField.setEnabled(true);
        } else {
            setTitle("Edit Domain");
            setText("Edit the list of users that have access \nto the domain.");
        }

        setButtons(2);
        // Both buttons start disabled; checkValid enables them once the name has text.
        ok.setEnabled(false);
        apply.setEnabled(false);
        setDefaultButton(ok);
        setLayout(new GridBagLayout());
        setInsets(new Insets(0, 5, 5, 5));

        // Name
        nameField.setPreferredSize(new Dimension(150, 20));
        add(new JLabel("Name:"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(0, 10, 5, 5), 0, 0));
        add(nameField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 0, 5, 10), 0, 0));

        // Set limited characters to enter
        MaskCharDocument doc = new MaskCharDocument(MaskCharDocument.ALPHANUMERIC,
                " _.-");
        // The masking document replaces the field's default document, so the listener below has to
        // be attached after this call or it would watch the discarded document.
        nameField.setDocument(doc);
        // Every change to the text, including the setText in initName, runs checkValid.
        nameField.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
                checkValid();
            }

            public void insertUpdate(DocumentEvent e) {
                checkValid();
            }

            public void removeUpdate(DocumentEvent e) {
                checkValid();
            }
        });
        // Deferred to the event queue so the focus request runs after the current UI setup has
        // finished.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                nameField.requestFocus();
            }
        });

        // User list
        table = new AxxTable(model = new AxxTableModel());

        // Boolean editor/renderer
        AxxBooleanLabelEditor r = new AxxBooleanLabelEditor(false);
        table.addRenderer(AxxBooleanLabelEditor.BooleanLabel.class, r);
        r = new AxxBooleanLabelEditor(false);
        table.addEditor(AxxBooleanLabelEditor.BooleanLabel.class, r);

        table.setAutoResizeMode(AxxTable.AUTO_RESIZE_ALL_COLUMNS);
        table.setAlternateBackground(false);
        table.setHideHeader(true);
        table.setEditable(true);
        table.setRowSelectionAllowed(false);
        setAutoSizeButtons(true, 30);

        JButton all = new JButton("All");
        JButton none = new JButton("None");
        super.addButtonComponent(all);
        super.addButtonComponent(none);
        all.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int cnt = model.getRowCount();
                for (int i = 0; i < cnt; i++) {
                    // Commits any cell that is being edited, so the open editor does not keep an
                    // old value after the loop changes it.
                    table.editingStopped(null);
                    Map map = model.getRow(i);
                    AxxBooleanLabelEditor.BooleanLabel value = (AxxBooleanLabelEditor.BooleanLabel) map.get(COLUMN);
                    // Locked rows, which belong to roles other than Operator and Guest, keep their
                    // value.
                    if (value.enabled) {
                        value.check = new Boolean(true);
                    }
                }
                table.repaint();
            }
        });
        none.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int cnt = model.getRowCount();
                for (int i = 0; i < cnt; i++) {
                    table.editingStopped(null);
                    Map map = model.getRow(i);
                    AxxBooleanLabelEditor.BooleanLabel value = (AxxBooleanLabelEditor.BooleanLabel) map.get(COLUMN);
                    if (value.enabled) {
                        value.check = new Boolean(false);
                    }
                }
                table.repaint();
            }
        });
        AxxScrollPane scrollPane = new AxxScrollPane(table);
        // Tall enough for seven rows plus a 3-pixel margin; for example, 16-pixel rows give a
        // height of 115.
        scrollPane.setPreferredSize(new Dimension(100, table.getRowHeight() * 7
                + 3));
        add(scrollPane, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5,
                        5, 5, 5), 0, 0));

        // In edit mode the name is filled in first because initUserList needs domainName. The
        // explicit checkValid enables OK and Apply when the object id is not blank.
        if (this.editMoid != null) {
            initName();
            nameField.setEnabled(false);
            checkValid();
        }
        setSize(400, 400);

        // Runs after the edit-mode branch, so a proxy failure inside it can disable the OK and
        // Apply buttons that checkValid has just enabled.
        initUserList();
    }

    /**
     * Set domainname of edit domain to text field
     */
    private void initName() {
        // The domain name is the object id of the edited MOID.
        domainName = editMoid.getObjectId().toString();
        nameField.setText(domainName);
    }

    private void initUserList() {
        if (table != null) {
            // Clears the table first so that repeated calls do not duplicate users.
            model.removeAll();
            // When this returns null, the table stays empty.
            MOIDList userList = MgtUtil.getInstance().getAllMOIDsOfType(
                    "no.dravivio.coreim.usermgt.User");
            if (userList != null) {
                Iterator i = userList.iterator();
                while (i.hasNext()) {
                    boolean enabled = true;
                    boolean hasAccess = false;
                    MOID userMoid = (MOID) i.next();
                    // Check if disabled
                    try {
                        UserMBean user = (UserMBean) MgtUtil.getInstance()
                                .getMBeanProxy(userMoid);
                        AxxStringEnum role = user.getRole();
                        if (role.value().equals("Operator")
                                || role.value().equals("Guest")) {
                            if (editMoid != null) {
                                String domains = user.getDomains();
                                // A user's domains are a comma-separated string, and only an exact
                                // token match grants access. For example, "north,south" matches
                                // domain "south" but not "sou". Tokens are not trimmed, so "north,
                                // south" does not match "south".
                                StringTokenizer st = new StringTokenizer(
                                        domains, ",");
                                while (st.hasMoreElements()) {
                                    String d = st.nextToken();
                                    if (domainName.equals(d)) {
                                        hasAccess = true;
                                        break;
                                    }
                                }
                            } else {
                                // A new domain has no members yet, so every editable user starts
                                // unchecked.
                                hasAccess = false;
                            }
                        } else {
                            // Other roles always have access and cannot be changed
                            hasAccess = true;
                            enabled = false;
                        }
                    } catch (ClassNotFoundException e) {
                        // The row is still added with its defaults, enabled and unchecked, so a
                        // user whose proxy failed can still be ticked. When editing, the user's
                        // current access is unknown, so OK and Apply are disabled.
                        log.error("Unable to initialise user access list!", e);
                        if (editMoid != null) {
                            ok.setEnabled(false);
                            apply.setEnabled(false);
                        }
                    }

                    // Build table model
                    OrderedMap map = new OrderedMap();
                    String name = userMoid.getObjectId().toString();
                    // Each row holds one BooleanLabel made of the checked flag, the user name as
                    // its label, and whether the row can be toggled.
                    map.put(COLUMN, new AxxBooleanLabelEditor.BooleanLabel(new Boolean(hasAccess),
                            name, enabled));
                    model.add(map);
                }
            }
        }
    }

    /**
     * Sanity check user input
     */
    private void checkValid() {
        // A name made only of whitespace counts as empty.
        String name = nameField.getText().trim();
        boolean valid = name.length() > 0;
        ok.setEnabled(valid);
        apply.setEnabled(valid);
    }

    /**
     * Save dialog data. Return true if success.
     */
    public boolean apply() {
        String name = nameField.getText().trim();
        if (name.length() > 0) {
            String userList = "";
            int cnt = model.getRowCount();
            for (int i = 0; i < cnt; i++) {
                table.editingStopped(null);
                Map map = model.getRow(i);
                AxxBooleanLabelEditor.BooleanLabel value = (AxxBooleanLabelEditor.BooleanLabel) map.get(COLUMN);
                if (value.check) {
                    // Checked rows anna and bob produce "anna,bob". Locked rows are always
                    // checked, so they are always part of the list.
                    if (userList.length() > 0) {
                        userList = userList + ",";
                    }
                    userList = userList + value.label;
                }
            }
            if (callback != null) {
                try {
                    // The callback receives a two-element array: the trimmed name and the comma
                    // list, which is an empty string when no row is checked.
                    callback.call(new Object[] { name, userList });
                    return true;
                } catch (RuntimeException ex) {
                    // Selects the whole name so the user can retype it after seeing the error.
                    nameField.setSelectionStart(0);
                    nameField.setSelectionEnd(name.length());
                    nameField.requestFocus();
                    showErrorDialog(ex.getMessage());
                }
            }
        }
        // Reached when the name is blank, when no callback is set, or when the callback threw a
        // RuntimeException.
        return false;
    }

}
