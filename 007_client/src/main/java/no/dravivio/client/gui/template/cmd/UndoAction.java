package no.dravivio.client.gui.template.cmd;

import javax.swing.undo.UndoManager;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.template.IUndoRedoOperations;
import no.dravivio.client.lang.CommonConstants;

/**
 * Action for undoing last command.
 */
public class UndoAction extends AxxAction implements CommonConstants {
   /**
    * Create new action.
    */
   public UndoAction() {
      super("Undo",
            "$UNDO",
            "Undo.gif",
            "$UNDO_DESCR",
            "control Z",
            "$UNDO_MNEMONIC");
   }

   /**
    * Perform action. Runs action and returns result to caller.
    *
    * @param params - Map with action-specific parameters used for performing action
    * @return Result code
    */
   public AxxResult execute(AxxParam params) {
      final IUndoRedoOperations undoRedoOperations = (IUndoRedoOperations)appContext.get(IUndoRedoOperations.class);
      // The UndoManager is fetched on every call, so undo works on the edit history of the handler
      // registered at that moment.
      final UndoManager manager = undoRedoOperations.getUndoManager();
      // Swing's UndoManager.undo throws CannotUndoException when there is nothing to undo; it is
      // not caught here.
      manager.undo();
      return OK;
   }
}
