package no.dravivio.client.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import no.dravivio.common.Logger;
import no.dravivio.common.ResourceRepository;

/**
 * Shows a text file of the resource folder, such as a README, in a dialog.
 */
public class InfoDialog extends DialogWindow
{
    private static Logger log = Logger.getLogger(InfoDialog.class);

    private final JTextArea text = new JTextArea();

    public InfoDialog(String title, DesktopWindow parent, boolean modal)
    {
        super(title, parent, modal);
        setButtons(CLOSE);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setResizable(true);
        text.setEditable(false);
        text.setFont(new Font("Monospaced", Font.PLAIN, 12));
        JScrollPane scroll = new JScrollPane(text);
        scroll.setPreferredSize(new Dimension(560, 400));
        setLayout(new BorderLayout());
        add(scroll, BorderLayout.CENTER);
    }

    /**
     * Shows the file (relative to the resource root); nothing is shown when it does not exist.
     */
    public static void show(String title, String fileName, boolean modal, DesktopWindow parent)
    {
        File file = new File(ClientUtil.resRoot + fileName);
        ResourceRepository rr = ResourceRepository.getInstance();
        if (!rr.exists(file))
        {
            return;
        }
        StringBuffer sb = new StringBuffer();
        try
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(rr.getResourceInputStream(file), "UTF-8"));
            try
            {
                String line;
                while ((line = in.readLine()) != null)
                {
                    sb.append(line).append('\n');
                }
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            log.error("Unable to read " + file, e);
            return;
        }
        InfoDialog dialog = new InfoDialog(title, parent, modal);
        dialog.text.setText(sb.toString());
        dialog.text.setCaretPosition(0);
        dialog.setVisible(true);
    }
}
