/*
 * Asks for a report template name in a modal dialog and hands the typed text to a callback. The
 * constructor stores the callback, initUI builds the label and text field, and apply reads the
 * field when the dialog is confirmed.
 */
package no.dravivio.client.appl.report.panels;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.DialogWindow;
import no.dravivio.common.ICallback;
import no.dravivio.common.resource.ResourceService;

public class SaveTemplateDialog extends DialogWindow {
    private ImageIcon infoIcon = ResourceService.getInstance().getImage("AddRow.gif");

    private JTextField nameField = new JTextField();
    private ICallback callback;

    public SaveTemplateDialog(DesktopWindow parent, ICallback cb) {
        super("Save Report Template", parent, true);
        callback = cb;
    }
    public void initUI() {
        setIcon(infoIcon);
        setText("Please enter the name of your template");
        setButtons(2);
        setLayout(new GridBagLayout());
        nameField.setPreferredSize(new Dimension(200, 20));

        add(new JLabel("Name:"),
            new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 10, 5, 5), 0, 0));
        add(nameField,
            new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 10), 0, 0));

        // Focus is requested through invokeLater, so the request waits behind pending events and
        // runs after initUI has returned and the dialog is built.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                nameField.requestFocus();
            }
        });
    }

    /**
     * The text is passed exactly as typed, even when empty, and this happens before super.apply
     * runs; with no callback only super.apply runs.
     */
    public boolean apply() {
        String name = nameField.getText();
        if (callback != null) {
            callback.call(name);
        }
        return super.apply();
    }
}
