package no.dravivio.client.gui;

import java.awt.Component;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A folder of a {@link ContentBar}: a title and the items under it, links running actions or
 * components of their own.
 */
public class ContentFolder extends JPanel
{
    private final String title;

    public ContentFolder(String title)
    {
        this.title = AxxLabel.translate(title);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 4));
    }

    public String getTitle()
    {
        return title;
    }

    /**
     * Adds a link running the action.
     */
    public Component addItem(Action action)
    {
        return addItem(new AxxHyperlink(action));
    }

    public Component addItem(Component item)
    {
        if (item instanceof JComponent)
        {
            ((JComponent) item).setAlignmentX(LEFT_ALIGNMENT);
        }
        // a component of its own takes the place of the one the folder showed (a link is one more)
        for (Component shown : getComponents())
        {
            if (!(item instanceof AxxHyperlink) && !(shown instanceof AxxHyperlink) && shown != item)
            {
                remove(shown);
            }
        }
        add(item);
        revalidate();
        repaint();
        return item;
    }
}
