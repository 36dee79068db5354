package no.dravivio.client.gui.template.cmd;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.template.IEditOperations;
import no.dravivio.client.lang.CommonConstants;

/**
 * Action for deleting rows from lists/tables.
 */
public class DeleteAction extends AxxAction implements CommonConstants {
   /**
    * Create new action.
    */
   public DeleteAction() {
      super("Delete",
            "$DELETE",
            "Delete.gif",
            "$DELETE_DESCR",
            "DELETE",
            "$DELETE_MNEMONIC");
   }

   /**
    * Perform action. Runs action and returns result to caller.
    *
    * @param params - Map with action-specific parameters used for performing action
    * @return Result code
    */
   public AxxResult execute(AxxParam params) {
      // The editor is looked up on every call, so delete goes to whichever IEditOperations is
      // registered in appContext at that moment.
      final IEditOperations editOperations = (IEditOperations)appContext.get(IEditOperations.class);
      editOperations.delete();
      // OK is returned whatever delete() did; only an exception reports failure.
      return OK;
   }
}
