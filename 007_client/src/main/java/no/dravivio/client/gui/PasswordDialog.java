package no.dravivio.client.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JPasswordField;

import no.dravivio.common.ICallback;

/**
 * Dialog for changing a password: the old password (when required, it must match the current
 * one), the new one and, when asked for, the new one again. The new password is handed to the
 * callback.
 */
public class PasswordDialog extends DialogWindow
{
    private final JPasswordField oldField = new JPasswordField(16);
    private final JPasswordField newField = new JPasswordField(16);
    private final JPasswordField confirmField = new JPasswordField(16);
    private final String current;
    private final ICallback callback;
    private final boolean oldRequired;
    private final boolean allowEmpty;
    private final boolean confirm;
    private final int minLength;

    /**
     * @param current the current password, checked when the old one is required
     * @param oldRequired whether the old password must be given
     * @param allowEmpty whether an empty new password is accepted
     * @param confirm whether the new password is typed twice
     * @param modal whether the dialog blocks its parent
     * @param minLength the least length of a new password
     */
    public PasswordDialog(DesktopWindow parent, String current, ICallback callback, boolean oldRequired, boolean allowEmpty,
                          boolean confirm, boolean modal, int minLength)
    {
        super("$PasswordDialog.TITLE", parent, modal);
        this.current = current;
        this.callback = callback;
        this.oldRequired = oldRequired;
        this.allowEmpty = allowEmpty;
        this.confirm = confirm;
        this.minLength = minLength;
        setButtons(OK_CANCEL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setLayout(new GridBagLayout());
        int y = 0;
        if (oldRequired)
        {
            addRow(y++, "$PasswordDialog.OLD", oldField);
        }
        addRow(y++, "$PasswordDialog.NEW", newField);
        if (confirm)
        {
            addRow(y++, "$PasswordDialog.CONFIRM", confirmField);
        }
    }

    private void addRow(int y, String label, JPasswordField field)
    {
        add(new JLabel(AxxLabel.translate(label)), new GridBagConstraints(0, y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 4, 6), 0, 0));
        add(field, new GridBagConstraints(1, y, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 0, 4, 4), 0, 0));
    }

    /**
     * Checks the fields; when they are right the new password goes to the callback.
     */
    public boolean apply()
    {
        char[] newPassword = newField.getPassword();
        if (oldRequired && !new String(oldField.getPassword()).equals(current != null ? current : ""))
        {
            showErrorDialog("$PasswordDialog.WRONG_OLD");
            return false;
        }
        if (confirm && !Arrays.equals(newPassword, confirmField.getPassword()))
        {
            showErrorDialog("$PasswordDialog.NO_MATCH");
            return false;
        }
        if (newPassword.length == 0 ? !allowEmpty : newPassword.length < minLength)
        {
            showErrorDialog("$PasswordDialog.TOO_SHORT");
            return false;
        }
        callback.call(new String(newPassword));
        return super.apply();
    }
}
