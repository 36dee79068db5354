package no.dravivio.client.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * A panel with a side bar on its left telling what the window is for (icon, title and
 * description); components added go to the main area right of it.
 */
public class SideBarPanel extends JPanel
{
    private final JPanel side = new JPanel();
    private final JPanel main = new JPanel(new BorderLayout());
    private final JLabel icon = new JLabel();
    private final JLabel title = new JLabel();
    private final AxxMultilineLabel2 description = new AxxMultilineLabel2();

    public SideBarPanel()
    {
        super.setLayout(new BorderLayout());
        Color bg = UIManager.getColor("Table.background");
        side.setLayout(new BoxLayout(side, BoxLayout.Y_AXIS));
        side.setBackground(bg != null ? bg : Color.white);
        side.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        side.setPreferredSize(new Dimension(170, 10));
        title.setFont(title.getFont().deriveFont(Font.BOLD, title.getFont().getSize() + 2f));
        icon.setAlignmentX(Component.LEFT_ALIGNMENT);
        title.setAlignmentX(Component.LEFT_ALIGNMENT);
        description.setAlignmentX(Component.LEFT_ALIGNMENT);
        side.add(icon);
        side.add(title);
        side.add(description);
        super.addImpl(side, BorderLayout.WEST, -1);
        super.addImpl(main, BorderLayout.CENTER, -1);
    }

    protected void addImpl(Component comp, Object constraints, int index)
    {
        main.add(comp, constraints != null ? constraints : BorderLayout.CENTER, index);
    }

    public void setIcon(ImageIcon image)
    {
        icon.setIcon(image);
    }

    public void setTitle(String text)
    {
        title.setText(AxxLabel.translate(text));
    }

    public void setDescription(String text)
    {
        description.setText(AxxLabel.translate(text));
    }
}
