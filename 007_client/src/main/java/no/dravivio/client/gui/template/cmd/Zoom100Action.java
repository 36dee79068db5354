package no.dravivio.client.gui.template.cmd;

import no.dravivio.client.gui.IZoomable;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.lang.CommonConstants;

/**
 * Action for viewing at 100%.
 */
public class Zoom100Action extends AxxAction implements CommonConstants {
   /**
    * Create new action.
    */
   public Zoom100Action() {
      // The keystroke argument is null here, where other actions pass strings such as "control Z".
      super("NoZoom",
            "$NO_ZOOM",
            "Zoom100.gif",
            "$NO_ZOOM_DESCR",
            null,
            "$NO_ZOOM_MNEMONIC");
   }

   /**
    * Perform action. Runs action and returns result to caller.
    *
    * @param params - Map with action-specific parameters used for performing action
    * @return Result code
    */
   public AxxResult execute(AxxParam params) {
      // zoom(3) below selects a level by index, not by percent, so it shows 100% only while index
      // 3 of the IZoomable's levels is 100%.
      final IZoomable zoom = (IZoomable)appContext.get(IZoomable.class);
      // Zoom level index for 100%
      zoom.zoom(3);
      return OK;
   }
}
