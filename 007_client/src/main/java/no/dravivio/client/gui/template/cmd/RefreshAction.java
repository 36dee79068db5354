package no.dravivio.client.gui.template.cmd;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.template.IRefreshOperations;
import no.dravivio.client.lang.CommonConstants;

/**
 * Action for refreshing the current table.
 */
public class RefreshAction extends AxxAction implements CommonConstants {
   /**
    * Create new action.
    */
   public RefreshAction() {
      super("Refresh",
            "$REFRESH",
            "Refresh.gif",
            "$REFRESH_TABLE_DESCR",
            "F5",
            "$REFRESH_TABLE_MNEMONIC");
   }

   /**
    * Perform action. Runs action and returns result to caller.
    *
    * @param params - Map with action-specific parameters used for performing action
    * @return Result code
    */
   public AxxResult execute(AxxParam params) {
      // The refresh handler is looked up on every call, so F5 refreshes whichever
      // IRefreshOperations is registered in appContext at that moment.
      final IRefreshOperations refreshOperations = (IRefreshOperations)appContext.get(IRefreshOperations.class);
      refreshOperations.refresh();
      // OK is returned whatever refresh() did; only an exception reports failure.
      return OK;
   }
}
