package no.dravivio.im.AXXCONNECT.xc;

import no.dravivio.mgt.MBeanContext;

/**
 * Termination point handler using the AXXCONNECT potential TP loader.
 */
public class TpHandler
    extends no.dravivio.im.AXXEDGE.xc.TpHandler {

      public TpHandler(MBeanContext context) {
        super(context);
      }

      /**
       * Builds a new AXXCONNECT loader on every call. Nothing is cached here.
       */
      protected no.dravivio.im.AXXEDGE.xc.PotentialTpLoader getPotentialTpLoader() {
        return new PotentialTpLoader();
      }

    }
