package no.dravivio.client.gui.forms;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;

import no.dravivio.common.lang.TranslationManager;

/**
 * A check box with a paragraph: an icon, a bold title next to the box and a wrapped text below
 * it. A click on the title toggles the box.
 */
public class AxxParagraphCheckBox extends JPanel {

    private static final long serialVersionUID = 1L;

    private JCheckBox check = new JCheckBox();
    private JLabel icon = new JLabel();
    private TitleLabel title = new TitleLabel();
    private JTextArea text = new JTextArea();

    /**
     * The title, drawn with or without antialiasing.
     */
    private static class TitleLabel extends JLabel {
        private static final long serialVersionUID = 1L;
        boolean antialiased = true;

        protected void paintComponent(Graphics g) {
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    antialiased ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            super.paintComponent(g);
        }
    }

    public AxxParagraphCheckBox() {
        super(new GridBagLayout());
        setOpaque(false);
        check.setOpaque(false);
        text.setEditable(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setOpaque(false);
        text.setFocusable(false);
        text.setFont(UIManager.getFont("Label.font"));
        text.setBorder(null);
        Font f = title.getFont();
        title.setFont(f.deriveFont(Font.BOLD));
        title.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (check.isEnabled()) {
                    check.doClick();
                }
            }
        });
        add(icon, new GridBagConstraints(0, 0, 1, 2, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 8), 0, 0));
        add(check, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 4), 0, 0));
        add(title, new GridBagConstraints(2, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        add(text, new GridBagConstraints(2, 1, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(2, 0, 0, 0), 0, 0));
    }

    public JCheckBox getCheckBox() {
        return check;
    }

    public void setTitle(String t) {
        title.setText(t != null ? TranslationManager.getInstance().getString(t) : null);
    }

    public void setTitleFont(Font font) {
        title.setFont(font);
    }

    public void setTitleAntialiased(boolean antialiased) {
        title.antialiased = antialiased;
        title.repaint();
    }

    public void setText(String t) {
        text.setText(t != null ? TranslationManager.getInstance().getString(t) : "");
    }

    public void setIcon(Icon i) {
        icon.setIcon(i);
    }

    public boolean isSelected() {
        return check.isSelected();
    }

    public void setSelected(boolean selected) {
        check.setSelected(selected);
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        check.setEnabled(enabled);
        title.setEnabled(enabled);
    }

    public void setForeground(Color fg) {
        super.setForeground(fg);
        if (title != null) {
            title.setForeground(fg);
        }
    }

    public void addActionListener(ActionListener l) {
        check.addActionListener(l);
    }

    public void removeActionListener(ActionListener l) {
        check.removeActionListener(l);
    }
}
