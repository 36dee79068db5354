/*
 * Dialog window that shows the form for an address and commits its edits. setAddress creates the
 * form container the first time it is called, then builds and fetches a new model for each
 * address, takes the dialog title from the root node's "title" property, and marks the dialog as
 * modified whenever the model is edited. apply commits the model and returns false after showing
 * an error message when the commit fails.
 */
package no.dravivio.client.gui.forms;

import java.beans.PropertyChangeEvent;

import javax.swing.border.EmptyBorder;

import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.DialogWindow;
import no.dravivio.client.gui.addressing.Address;
import no.dravivio.client.gui.plaf.basic.BasicFormUI;
import no.dravivio.common.Logger;
import no.dravivio.mgt.EquipmentCommunicationException;
import no.dravivio.mgt.OperationException;

public class FormDialog extends DialogWindow {
  private AxxFormContainer form;

  public FormDialog(String title, DesktopWindow parent, boolean modal) {
    super(title, parent, modal);
  }

  public void initUI() {
  }

  public void setAddress(Address address) {
    super.setAddress(address);

    try {

      // The container is created and packed only once; later addresses just swap in a new model.
      if(form == null) {
        form = new AxxFormContainer();
        add(form);
        form.setUI(new BasicFormUI());
        form.setBorder(new EmptyBorder(7,7,7,0));
        setAutoPack(true);
      }

      AxxFormModel model = new AxxFormModel(address);
      
      form.setModel(model);
      model.fetch(appContext);
      
      String title = (String) model.getRoot().getProperty("title");
      if(title != null) {
        setTitle(title);
      }

      // Listens to the new model only, so edits to it mark this dialog as modified.
      model.addModelListener(new AxxFormModelAdapter() {
        public void nodePropertyChanged(PropertyChangeEvent e) {
          setModified(form.getModel().isEdited());
        }
      });
    } catch(Throwable t) {
      String msg = "Unable to load form: ";
      Logger.getLogger().error(msg + address, t);
      showErrorDialog(msg + "\n" + address);
    }
  }

  public boolean apply() {
    try {
      form.getModel().commit(appContext);
      return true;
    } catch (Throwable t) {
      String msg;
      // Operation and equipment failures show their own messages; any other failure shows a
      // generic message with the address.
      if (t instanceof OperationException) {
        msg = t.getMessage();
        showErrorDialog(msg);
      } else if (t instanceof EquipmentCommunicationException) {
        msg = t.getMessage();
        showErrorDialog(msg);
      } else {
        msg = "Unable to commit changes";
        showErrorDialog(msg + "\n" + address);
      }
      Logger.getLogger().error(msg + address, t);
    }
    return false;
  }

}
