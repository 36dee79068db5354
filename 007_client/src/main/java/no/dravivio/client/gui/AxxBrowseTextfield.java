package no.dravivio.client.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A text field for a file (or folder) name with a button that picks it in a file chooser. The
 * action listeners are told when the name is entered or picked.
 */
public class AxxBrowseTextfield extends JPanel
{
    private final JTextField field = new JTextField();
    private final JButton browse = new JButton("...");
    private boolean onlyDirectories = false;

    public AxxBrowseTextfield()
    {
        super(new BorderLayout(2, 0));
        setOpaque(false);
        add(field, BorderLayout.CENTER);
        add(browse, BorderLayout.EAST);
        browse.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                choose();
            }
        });
    }

    private void choose()
    {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(onlyDirectories ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
        if (field.getText().length() > 0)
        {
            chooser.setSelectedFile(new File(field.getText()));
        }
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
        {
            field.setText(chooser.getSelectedFile().getPath());
            field.postActionEvent();
        }
    }

    public void setOnlyDirectories(boolean only)
    {
        onlyDirectories = only;
    }

    public JTextField getTextField()
    {
        return field;
    }

    public String getText()
    {
        return field.getText();
    }

    public void setText(String text)
    {
        field.setText(text);
    }

    public void addActionListener(ActionListener l)
    {
        field.addActionListener(l);
    }

    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        field.setEnabled(enabled);
        browse.setEnabled(enabled);
    }
}
