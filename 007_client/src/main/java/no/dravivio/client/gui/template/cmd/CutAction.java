package no.dravivio.client.gui.template.cmd;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.template.IClipboardOperations;
import no.dravivio.client.lang.CommonConstants;

/**
 * Action for cutting.
 */
public class CutAction extends AxxAction implements CommonConstants {
   /**
    * Create new action.
    */
   public CutAction() {
      super("Cut",
            "$CUT",
            "Cut.gif",
            "$CUT_DESCR",
            "control X",
            "$CUT_MNEMONIC");
   }

   /**
    * Perform action. Runs action and returns result to caller.
    *
    * @param params - Map with action-specific parameters used for performing action
    * @return Result code
    */
   public AxxResult execute(AxxParam params) {
      // The clipboard handler is looked up on every call, so cut goes to whichever
      // IClipboardOperations is registered in appContext at that moment.
      final IClipboardOperations clipboardOperations
            = (IClipboardOperations)appContext.get(IClipboardOperations.class);
      clipboardOperations.cut();
      // OK is returned whatever cut() did; only an exception from cut() reports failure.
      return OK;
   }
}
