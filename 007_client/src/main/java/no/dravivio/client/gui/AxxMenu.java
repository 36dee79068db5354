package no.dravivio.client.gui;

import java.awt.Component;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import no.dravivio.client.gui.action.AxxToggleAction;
import no.dravivio.common.lang.TranslationManager;

/**
 * A menu whose text may be a translation key; its name is the text as given, so menus are found
 * by it (e.g. "Help"). An optional condition decides whether the menu is shown.
 */
public class AxxMenu extends JMenu
{
    private String condition;

    public AxxMenu()
    {
        super();
    }

    public AxxMenu(String text)
    {
        super(text);
        setName(text);
    }

    /**
     * Sets the text; a translation key ("$...") is translated.
     */
    public void setText(String text)
    {
        super.setText(TranslationManager.getInstance().getString(text));
    }

    /**
     * Adds a menu item for the action at the given index.
     */
    public JMenuItem add(Action action, int index)
    {
        JMenuItem item = createActionComponent(action);
        item.setAction(action);
        insert(item, index);
        return item;
    }

    /**
     * The item made for an action: an {@link AxxToggleAction} gets a check box item, which shows
     * the action's toggle state.
     */
    protected JMenuItem createActionComponent(Action action)
    {
        if (action instanceof AxxToggleAction)
        {
            return new JCheckBoxMenuItem();
        }
        return super.createActionComponent(action);
    }

    /**
     * Inserts the component at the index; an index past the last item appends it.
     */
    public Component add(Component c, int index)
    {
        getPopupMenu().insert(c, index);
        return c;
    }

    /**
     * Condition (see ConfigUtils.checkCondition) for showing the menu, or null.
     */
    public String getCondition()
    {
        return condition;
    }

    public void setCondition(String condition)
    {
        this.condition = condition;
    }
}
