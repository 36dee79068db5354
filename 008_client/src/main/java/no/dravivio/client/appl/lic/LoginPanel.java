package no.dravivio.client.appl.lic;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Server, user and password of a log on to a running server, with a button asking the
 * {@link LoginListener}s to log on.
 */
public class LoginPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    private final JLabel serverLabel = new JLabel("Server:");
    private final JLabel userLabel = new JLabel("User:");
    private final JLabel passwordLabel = new JLabel("Password:");
    private final JTextField server = new JTextField("localhost", 15);
    private final JTextField user = new JTextField(15);
    private final JPasswordField password = new JPasswordField(15);
    private final JButton logonButton = new JButton("Log on");
    private final ArrayList listeners = new ArrayList();

    public LoginPanel() {
        super(new GridBagLayout());
        add(serverLabel, cell(0, 0));
        add(server, cell(1, 0));
        add(userLabel, cell(0, 1));
        add(user, cell(1, 1));
        add(passwordLabel, cell(0, 2));
        add(password, cell(1, 2));
        add(logonButton, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(4, 0, 0, 0), 0, 0));

        ActionListener logon = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                fireLoggedIn();
            }
        };
        logonButton.addActionListener(logon);
        password.addActionListener(logon);
    }

    private static GridBagConstraints cell(int x, int y) {
        return new GridBagConstraints(x, y, 1, 1, x, 0.0, GridBagConstraints.WEST,
                x == 0 ? GridBagConstraints.NONE : GridBagConstraints.HORIZONTAL,
                new Insets(2, 0, 2, 4), 0, 0);
    }

    public String getServer() {
        return server.getText().trim();
    }

    public String getUser() {
        return user.getText().trim();
    }

    public char[] getPasswd() {
        return password.getPassword();
    }

    /**
     * Enables or disables the fields and the button.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        serverLabel.setEnabled(enabled);
        userLabel.setEnabled(enabled);
        passwordLabel.setEnabled(enabled);
        server.setEnabled(enabled);
        user.setEnabled(enabled);
        password.setEnabled(enabled);
        logonButton.setEnabled(enabled);
    }

    public void addLoginListener(LoginListener l) {
        listeners.add(l);
    }

    private void fireLoggedIn() {
        for (Iterator i = new ArrayList(listeners).iterator(); i.hasNext();) {
            ((LoginListener) i.next()).loggedIn(true);
        }
    }
}
