package no.dravivio.client.gui.template.cmd;

import javax.swing.undo.UndoManager;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.template.IUndoRedoOperations;
import no.dravivio.client.lang.CommonConstants;

/**
 * Action for redoing last undo.
 */
public class RedoAction extends AxxAction implements CommonConstants {
   /**
    * Create new action.
    */
   public RedoAction() {
      super("Redo",
            "$REDO",
            "Redo.gif",
            "$REDO_DESCR",
            "control Y",
            "$REDO_MNEMONIC");
   }

   /**
    * Perform action. Runs action and returns result to caller.
    *
    * @param params - Map with action-specific parameters used for performing action
    * @return Result code
    */
   public AxxResult execute(AxxParam params) {
      final IUndoRedoOperations undoRedoOperations = (IUndoRedoOperations)appContext.get(IUndoRedoOperations.class);
      // The UndoManager is fetched on every call, so redo works on the edit history of the handler
      // registered at that moment.
      final UndoManager manager = undoRedoOperations.getUndoManager();
      // Swing's UndoManager.redo throws CannotRedoException when nothing can be redone; it is not
      // caught here.
      manager.redo();
      return OK;
   }
}
