/*
 * Callbacks for changes in an AxxFormModel; AxxFormContainer acts on nodePropertyChanged, whose
 * source is the changed AxxFormNode.
 */
package no.dravivio.client.gui.forms;

import java.beans.PropertyChangeEvent;
import java.util.EventListener;

public interface AxxFormModelListener extends EventListener {

    void modelChanged(AxxFormModelEvent e);

    void nodeDeleted(AxxFormModelEvent e);

    void nodeAdded(AxxFormModelEvent e);

    void nodePropertyChanged(PropertyChangeEvent e);

    void notificationReceived(String id);
}
