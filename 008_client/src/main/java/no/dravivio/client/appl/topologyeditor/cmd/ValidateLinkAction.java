/*
 * Validate action whose execute passes MOID.NULL to the validate hook and returns OK. The hook is
 * empty here, and getTableId names the validation table.
 */
package no.dravivio.client.appl.topologyeditor.cmd;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.mgt.MOID;

public class ValidateLinkAction extends AxxAction {
  public static String ValidateTable = "ValidateLinksTable";

  public ValidateLinkAction() {
    super("ValidateConnection", "Validate", "20x20/Validate.gif",
            "Validate the selected links", null, 'V');
  }

  public AxxResult execute( AxxParam param ) {
    validate(MOID.NULL );
    return AxxResult.OK;
  }

  /**
   * Empty here, so execute has no effect unless a subclass overrides this hook.
   */
  protected void validate(MOID moid){
  }

  public String getTableId(){
    return ValidateTable;
  }
}
