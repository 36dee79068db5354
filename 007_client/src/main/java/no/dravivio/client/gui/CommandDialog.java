package no.dravivio.client.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.action.CommandManager;

/**
 * Dialog of the desktop's command mode (Ctrl+Enter): a command string such as
 * "Viewer.Open(address:'...')" is typed and run through the CommandManager. Commands typed before
 * are offered again. A failing command is reported and the dialog stays open.
 */
public class CommandDialog extends DialogWindow
{
    private static final HistoryComboBoxModel HISTORY = new HistoryComboBoxModel();

    private JComboBox command;
    private boolean built = false;

    public void initUI()
    {
        if (built)
        {
            return;
        }
        built = true;
        setTitle("$Desktop.COMMAND");
        setButtons(OK_CANCEL);
        setLayout(new BorderLayout(6, 6));
        command = new JComboBox(HISTORY);
        command.setEditable(true);
        command.setSelectedItem("");
        command.setPreferredSize(new Dimension(400, command.getPreferredSize().height));
        add(new JLabel("Command:"), BorderLayout.WEST);
        add(command, BorderLayout.CENTER);
    }

    /**
     * Shows the dialog in a frame of the given type ("dialog" or "frame").
     */
    public void run(String frameType)
    {
        setFrameType(frameType);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setVisible(true);
        command.getEditor().getEditorComponent().requestFocusInWindow();
    }

    /**
     * The typed command string.
     */
    private String getCommand()
    {
        return ((JTextField) command.getEditor().getEditorComponent()).getText().trim();
    }

    /**
     * Runs the command; false (the dialog stays open) when it failed.
     */
    public boolean apply()
    {
        String cmd = getCommand();
        if (cmd.length() == 0)
        {
            return false;
        }
        HISTORY.addElement(cmd);
        AxxResult result;
        try
        {
            result = CommandManager.getInstance().execute(cmd, ApplicationManager.getInstance());
        }
        catch (Exception e)
        {
            showExceptionDialog("Command failed: " + cmd, e);
            return false;
        }
        if (result != null && !result.isOK())
        {
            showErrorDialog("Command failed: " + cmd + (result.getMessage() != null ? "\n" + result.getMessage() : ""));
            return false;
        }
        return super.apply();
    }
}
