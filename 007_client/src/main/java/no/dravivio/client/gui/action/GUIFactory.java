package no.dravivio.client.gui.action;

import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import no.dravivio.client.gui.ApplicationContext;

/**
 * Builds menus from lists of action ids of an application context.
 */
public class GUIFactory
{
    public static final String SEPARATOR = "Separator";

    /**
     * Fills the popup with one item per action id, in order. "Separator" adds a separator, but
     * never two in a row nor one first; ids without an action in the context are skipped. A
     * listener, when given, is added to every item.
     */
    public static void initPopup(JPopupMenu popup, String[] ids, ActionListener listener, ApplicationContext context)
    {
        boolean lastWasSeparator = true;
        for (int i = 0; i < ids.length; i++)
        {
            if (SEPARATOR.equals(ids[i]))
            {
                if (!lastWasSeparator)
                {
                    popup.addSeparator();
                    lastWasSeparator = true;
                }
                continue;
            }
            AxxAction action = context.getAction(ids[i]);
            if (action != null)
            {
                JMenuItem item = popup.add(action);
                if (listener != null)
                {
                    item.addActionListener(listener);
                }
                lastWasSeparator = false;
            }
        }
    }
}
