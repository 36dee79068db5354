package no.dravivio.client.gui;

import java.awt.BorderLayout;

import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * A dialog telling the user something without waiting for the answer (not modal), e.g. that the
 * connection to the server was lost. It can be disposed when the message no longer holds.
 */
public class MessageDialog extends DialogWindow
{
    private final AxxMultilineLabel2 label = new AxxMultilineLabel2();

    private MessageDialog(String title, String message, Icon icon, DesktopWindow parent)
    {
        super(title, parent, false);
        setButtons(OK);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setLayout(new BorderLayout());
        label.setIcon(icon);
        label.setText(AxxLabel.translate(message));
        label.setVerticalIconAlignment(javax.swing.SwingConstants.CENTER);
        label.setPreferredSize(new java.awt.Dimension(320, 60));
        add(label, BorderLayout.CENTER);
    }

    public static MessageDialog showWarningDialog(String title, String message, DesktopWindow parent)
    {
        return show(title, message, UIManager.getIcon("OptionPane.warningIcon"), parent);
    }

    public static MessageDialog showInformationDialog(String title, String message, DesktopWindow parent)
    {
        return show(title, message, UIManager.getIcon("OptionPane.informationIcon"), parent);
    }

    private static MessageDialog show(final String title, final String message, final Icon icon, final DesktopWindow parent)
    {
        final MessageDialog[] dialog = new MessageDialog[1];
        Runnable r = new Runnable()
        {
            public void run()
            {
                dialog[0] = new MessageDialog(title, message, icon, parent);
                dialog[0].setVisible(true);
            }
        };
        if (SwingUtilities.isEventDispatchThread())
        {
            r.run();
        }
        else
        {
            try
            {
                SwingUtilities.invokeAndWait(r);
            }
            catch (Exception e)
            {
                log.error("Unable to show message: " + message, e);
            }
        }
        return dialog[0];
    }
}
