package no.dravivio.client.gui;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * A titled list of context components (such as links) in a context bar. Components added go
 * into the list under the title.
 */
public class AxxContextList extends JPanel
{
    private final JPanel list = new JPanel();

    public AxxContextList(String title)
    {
        super.setLayout(new BorderLayout());
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        list.setOpaque(false);
        super.addImpl(new AxxLabelSeparator(title), BorderLayout.NORTH, -1);
        super.addImpl(list, BorderLayout.CENTER, -1);
    }

    protected void addImpl(Component comp, Object constraints, int index)
    {
        list.add(comp, index);
        list.revalidate();
    }

    public void remove(int index)
    {
        list.remove(index);
        list.revalidate();
    }

    public void removeAll()
    {
        list.removeAll();
        list.revalidate();
    }

    public Component getContextComponent(int index)
    {
        return list.getComponent(index);
    }

    public int getContextComponentCount()
    {
        return list.getComponentCount();
    }
}
