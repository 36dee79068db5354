package no.dravivio.client.appl.usermgt;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.DialogWindow;

/**
 * Asks for the user id and password (typed twice) of a new user; OK hands them to the
 * {@link NewUserCallback}, which creates the user. The dialog closes when it did.
 */
public class NewUserDialog extends DialogWindow {
    private static final long serialVersionUID = 1L;

    /**
     * Creates the user entered.
     */
    public interface NewUserCallback {
        /**
         * @return true when the user was created
         */
        boolean newUser(String id, char[] pw);
    }

    private final NewUserCallback callback;
    private final int minPasswordLength;
    private final JTextField idField = new JTextField(15);
    private final JPasswordField pwField = new JPasswordField(15);
    private final JPasswordField confirmField = new JPasswordField(15);

    /**
     * @param parent the window asking
     * @param callback creates the user
     * @param minPasswordLength the least length of a password
     */
    public NewUserDialog(DesktopWindow parent, NewUserCallback callback, int minPasswordLength) {
        super("New user", parent, true);
        this.callback = callback;
        this.minPasswordLength = minPasswordLength;
        setButtons(OK_CANCEL);
        JPanel panel = new JPanel(new GridBagLayout());
        addRow(panel, 0, "User id:", idField);
        addRow(panel, 1, "Password:", pwField);
        addRow(panel, 2, "Confirm password:", confirmField);
        add(panel);
        setDefaultButton(ok);
        setSize(340, 200);
    }

    private static void addRow(JPanel panel, int y, String label, JTextField field) {
        panel.add(new JLabel(label), new GridBagConstraints(0, y, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 0, 4), 0, 0));
        panel.add(field, new GridBagConstraints(1, y, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(4, 4, 0, 4), 0, 0));
    }

    /**
     * Checks a new user's entries.
     *
     * @return what is wrong, or null when they may be used
     */
    public static String validate(String id, char[] pw, char[] confirm, int minPasswordLength) {
        if (id == null || id.trim().length() == 0) {
            return "Enter a user id.";
        }
        if (pw.length < minPasswordLength) {
            return "The password must have at least " + minPasswordLength + " characters.";
        }
        if (!new String(pw).equals(new String(confirm))) {
            return "The passwords do not match.";
        }
        return null;
    }

    public boolean apply() {
        String id = idField.getText().trim();
        char[] pw = pwField.getPassword();
        String error = validate(id, pw, confirmField.getPassword(), minPasswordLength);
        if (error != null) {
            showErrorDialog(error);
            return false;
        }
        return callback.newUser(id, pw) && super.apply();
    }
}
