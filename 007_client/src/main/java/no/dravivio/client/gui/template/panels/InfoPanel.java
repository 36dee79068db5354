package no.dravivio.client.gui.template.panels;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A page informing the user: a picture, a title, a subtitle and a text (HTML allowed).
 */
public class InfoPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    public InfoPanel(ImageIcon image, String title, String subtitle, String text) {
        super(new BorderLayout(10, 10));
        setBackground(Color.white);
        setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        JLabel titleLabel = new JLabel(title);
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 18f));
        JLabel subtitleLabel = new JLabel(subtitle);
        JPanel head = new JPanel(new BorderLayout(5, 5));
        head.setOpaque(false);
        head.add(new JLabel(image), BorderLayout.WEST);
        JPanel titles = new JPanel(new BorderLayout());
        titles.setOpaque(false);
        titles.add(titleLabel, BorderLayout.NORTH);
        titles.add(subtitleLabel, BorderLayout.CENTER);
        head.add(titles, BorderLayout.CENTER);
        JEditorPane body = new JEditorPane(text != null && text.startsWith("<html") ? "text/html" : "text/plain",
                text);
        body.setEditable(false);
        body.setOpaque(false);
        JScrollPane scroll = new JScrollPane(body);
        scroll.setBorder(null);
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        add(head, BorderLayout.NORTH);
        add(scroll, BorderLayout.CENTER);
    }
}
