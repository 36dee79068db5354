package no.dravivio.client.gui;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A paragraph: an icon on the left, a bold title and a text of several lines beside it.
 */
public class AxxParagraph extends JPanel
{
    protected final JLabel iconLabel = new JLabel();
    protected final JLabel titleLabel = new JLabel()
    {
        protected void paintComponent(Graphics g)
        {
            if (titleAntialiased)
            {
                ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            }
            super.paintComponent(g);
        }
    };
    protected final AxxMultilineLabel2 textLabel = new AxxMultilineLabel2();
    private boolean titleAntialiased = true;

    public AxxParagraph()
    {
        super(new GridBagLayout());
        setOpaque(false);
        iconLabel.setVerticalAlignment(SwingConstants.TOP);
        titleLabel.setFont(getFont().deriveFont(Font.BOLD));
        add(iconLabel, new GridBagConstraints(1, 0, 1, 2, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 6), 0, 0));
        add(titleLabel, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 2, 0), 0, 0));
        add(textLabel, new GridBagConstraints(2, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    public AxxParagraph(Icon icon, String title, String text)
    {
        this();
        setIcon(icon);
        setTitle(title);
        setText(text);
    }

    public void setIcon(Icon icon)
    {
        iconLabel.setIcon(icon);
    }

    public void setTitle(String title)
    {
        titleLabel.setText(AxxLabel.translate(title));
    }

    public String getTitle()
    {
        return titleLabel.getText();
    }

    public void setText(String text)
    {
        textLabel.setText(AxxLabel.translate(text));
        textLabel.setVisible(text != null && text.length() > 0);
    }

    public void setTitleFont(Font font)
    {
        titleLabel.setFont(font);
    }

    public void setTitleAntialiased(boolean antialiased)
    {
        titleAntialiased = antialiased;
        titleLabel.repaint();
    }

    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        iconLabel.setEnabled(enabled);
        titleLabel.setEnabled(enabled);
        textLabel.setEnabled(enabled);
    }
}
