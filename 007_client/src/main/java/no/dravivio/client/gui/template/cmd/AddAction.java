package no.dravivio.client.gui.template.cmd;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.template.IEditOperations;
import no.dravivio.client.lang.CommonConstants;

/**
 * Action for adding rows to lists/tables.
 */
public class AddAction extends AxxAction implements CommonConstants {
   /**
    * Create new action.
    */
   public AddAction() {
      super("Add",
            "$ADD",
            "AddRow.gif",
            "$ADD_DESCR",
            "control N",
            "$ADD_MNEMONIC");
   }

   /**
    * Perform action. Runs action and returns result to caller.
    *
    * @param params - Map with action-specific parameters used for performing action
    * @return Result code
    */
   public AxxResult execute(AxxParam params) {
      // The editor is looked up on every call under its interface class, so the action works on
      // whichever IEditOperations is registered in appContext at that moment.
      final IEditOperations editOperations = (IEditOperations)appContext.get(IEditOperations.class);
      editOperations.add();
      // OK is returned whatever add() did; failures show up only as exceptions from add().
      return OK;
   }
}
