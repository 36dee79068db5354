package no.dravivio.client.gui.forms;

import java.awt.event.ActionListener;

/**
 * A form renderer that lets the user change the value; listeners are told of each change, and
 * getCellEditorValue gives the value as changed.
 */
public interface IFormEditor extends IFormRenderer {

    void addActionListener(ActionListener l);

    void removeActionListener(ActionListener l);

    Object getCellEditorValue();
}
