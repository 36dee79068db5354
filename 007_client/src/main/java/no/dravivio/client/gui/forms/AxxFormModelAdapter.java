/*
 * Empty versions of every AxxFormModelListener method, so a listener such as AxxFormContainer's
 * overrides only the callbacks it needs.
 */
package no.dravivio.client.gui.forms;

import java.beans.PropertyChangeEvent;

/**
 * Supports FormModelListener by implementing the methods as empty.
 */
public class AxxFormModelAdapter implements AxxFormModelListener {

    public void modelChanged(AxxFormModelEvent e) {}

    public void nodeDeleted(AxxFormModelEvent e) {}

    public void nodeAdded(AxxFormModelEvent e) {}

    public void nodePropertyChanged(PropertyChangeEvent e) {}

    public void notificationReceived(String id) {}
}
