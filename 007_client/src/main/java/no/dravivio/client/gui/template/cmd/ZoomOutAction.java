package no.dravivio.client.gui.template.cmd;

import no.dravivio.client.gui.IZoomable;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.lang.CommonConstants;

/**
 * Action for zooming out 'views'.
 */
public class ZoomOutAction extends AxxAction implements CommonConstants {
   /**
    * Create new action.
    */
   public ZoomOutAction() {
      // The keystroke argument is null here, where other actions pass strings such as "control Z".
      super("ZoomOut",
            "$ZOOM_OUT",
            "ZoomOut.gif",
            "$ZOOM_OUT_DESCR",
            null,
            "$ZOOM_OUT_MNEMONIC");
   }

   /**
    * Perform action. Runs action and returns result to caller.
    *
    * @param params - Map with action-specific parameters used for performing action
    * @return Result code
    */
   public AxxResult execute(AxxParam params) {
      // The zoom target is looked up on every call, so it is whichever IZoomable is registered in
      // appContext at that moment.
      final IZoomable zoom = (IZoomable)appContext.get(IZoomable.class);
      zoom.zoomOut();
      return OK;
   }
}
