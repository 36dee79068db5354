package no.dravivio.client.appl.swdownload.deploy;

import java.awt.BorderLayout;

import javax.swing.JTextArea;

import no.dravivio.client.gui.wizard.Wizard;
import no.dravivio.client.gui.wizard.WizardPage;

/**
 * The summary before an installation or a bundle is made: a description and a text in which
 * "%Key%" stands for the wizard's value of Key (e.g. "%Name%", "%FileType%"), filled in each
 * time the page is shown.
 */
public class DCSummaryPage extends WizardPage {
    private static final long serialVersionUID = 1L;

    private final String descriptionTemplate;
    private final String textTemplate;
    private final Wizard wizard;
    private final JTextArea textArea = new JTextArea();

    public DCSummaryPage(String title, String description, String text, Wizard wizard) {
        super(title, description);
        this.descriptionTemplate = description;
        this.textTemplate = text;
        this.wizard = wizard;
        setLayout(new BorderLayout());
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setOpaque(false);
        add(textArea, BorderLayout.CENTER);
    }

    /**
     * Replaces each "%Key%" of a text by the wizard's value of Key (a key without value is left
     * as it is).
     */
    public static String expand(String text, Wizard wizard) {
        if (text == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        int pos = 0;
        while (true) {
            int start = text.indexOf('%', pos);
            int end = start != -1 ? text.indexOf('%', start + 1) : -1;
            if (end == -1) {
                sb.append(text.substring(pos));
                return sb.toString();
            }
            String key = text.substring(start + 1, end);
            Object value = wizard.getEnv(key);
            sb.append(text.substring(pos, start));
            if (value != null) {
                sb.append(value);
                pos = end + 1;
            } else {
                sb.append('%').append(key);
                pos = end;
            }
        }
    }

    protected void pageWillBecomeVisible(int step) {
        super.pageWillBecomeVisible(step);
        setDescription(expand(descriptionTemplate, wizard));
        textArea.setText(expand(textTemplate, wizard));
    }

    public boolean isFinishEnabled() {
        return true;
    }
}
