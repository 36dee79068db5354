package no.dravivio.client.gui;

import javax.swing.DefaultComboBoxModel;

/**
 * Combo box model of a history: an added item goes first, and an equal item already in the list
 * is moved instead of added twice.
 */
public class HistoryComboBoxModel extends DefaultComboBoxModel
{
    public void addElement(Object item)
    {
        int index = getIndexOf(item);
        if (index == 0)
        {
            return;
        }
        if (index > 0)
        {
            removeElementAt(index);
        }
        insertElementAt(item, 0);
    }
}
