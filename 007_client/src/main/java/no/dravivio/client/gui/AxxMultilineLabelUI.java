package no.dravivio.client.gui;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.SystemColor;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicLabelUI;

/**
 * Label look that shows text over several lines: the text is split at line breaks and, with word
 * wrap, also wrapped to the width of the label. The icon is drawn left of the text.
 */
public class AxxMultilineLabelUI extends BasicLabelUI
{
    protected final boolean wordWrap;

    public AxxMultilineLabelUI()
    {
        this(true);
    }

    public AxxMultilineLabelUI(boolean wordWrap)
    {
        this.wordWrap = wordWrap;
    }

    /**
     * The lines of the label's text for the given text width (0 or less: no wrapping).
     */
    protected List getLines(JLabel label, FontMetrics fm, int width)
    {
        List lines = new ArrayList();
        String text = label.getText();
        if (text == null || text.length() == 0)
        {
            return lines;
        }
        String[] paragraphs = text.split("\n", -1);
        for (int p = 0; p < paragraphs.length; p++)
        {
            if (!wordWrap || width <= 0)
            {
                lines.add(paragraphs[p]);
                continue;
            }
            StringBuffer line = new StringBuffer();
            StringTokenizer words = new StringTokenizer(paragraphs[p], " ", true);
            while (words.hasMoreTokens())
            {
                String word = words.nextToken();
                if (line.length() > 0 && fm.stringWidth(line + word) > width)
                {
                    lines.add(line.toString().trim());
                    line.setLength(0);
                    if (word.equals(" "))
                    {
                        continue;
                    }
                }
                line.append(word);
            }
            lines.add(line.toString().trim());
        }
        return lines;
    }

    private int iconSpace(JLabel label)
    {
        Icon icon = label.isEnabled() ? label.getIcon() : label.getDisabledIcon();
        return icon != null ? icon.getIconWidth() + label.getIconTextGap() : 0;
    }

    public Dimension getPreferredSize(JComponent c)
    {
        JLabel label = (JLabel) c;
        FontMetrics fm = label.getFontMetrics(label.getFont());
        Insets in = label.getInsets();
        int iconSpace = iconSpace(label);
        int width = label.getWidth() - in.left - in.right - iconSpace;
        List lines = getLines(label, fm, width);
        int textWidth = 0;
        for (int i = 0; i < lines.size(); i++)
        {
            textWidth = Math.max(textWidth, fm.stringWidth((String) lines.get(i)));
        }
        int textHeight = lines.size() * fm.getHeight();
        Icon icon = label.getIcon();
        int h = Math.max(textHeight, icon != null ? icon.getIconHeight() : 0);
        return new Dimension(in.left + in.right + iconSpace + textWidth, in.top + in.bottom + h);
    }

    public Dimension getMinimumSize(JComponent c)
    {
        return getPreferredSize(c);
    }

    public void paint(Graphics g, JComponent c)
    {
        JLabel label = (JLabel) c;
        FontMetrics fm = g.getFontMetrics(label.getFont());
        g.setFont(label.getFont());
        Insets in = label.getInsets();
        int x = in.left;
        int y = in.top;
        Icon icon = label.isEnabled() ? label.getIcon() : label.getDisabledIcon();
        int iconSpace = iconSpace(label);
        List lines = getLines(label, fm, label.getWidth() - in.left - in.right - iconSpace);
        if (icon != null)
        {
            int iy = y;
            int textHeight = lines.size() * fm.getHeight();
            if (getVerticalIconAlignment(label) == SwingConstants.CENTER)
            {
                iy = y + Math.max(0, (textHeight - icon.getIconHeight()) / 2);
            }
            icon.paintIcon(c, g, x, iy);
            x += iconSpace;
        }
        g.setColor(label.isEnabled() ? label.getForeground() : SystemColor.textInactiveText);
        for (int i = 0; i < lines.size(); i++)
        {
            String line = (String) lines.get(i);
            int baseline = y + fm.getAscent();
            g.drawString(line, x, baseline);
            paintLine(g, label, x, baseline, fm.stringWidth(line));
            y += fm.getHeight();
        }
    }

    private int getVerticalIconAlignment(JLabel label)
    {
        return label instanceof AxxMultilineLabel2 ? ((AxxMultilineLabel2) label).getVerticalIconAlignment() : SwingConstants.TOP;
    }

    /**
     * Called for each line drawn; draws nothing here.
     */
    protected void paintLine(Graphics g, JLabel label, int x, int baseline, int width)
    {
    }
}
