package no.dravivio.mgt.confhelp;

import no.dravivio.mgt.DefaultMo;
import no.dravivio.mgt.MOID;

/**
 * Default implementation of NeSetupLogKeepMBean; it currently keeps no logs.
 */
public class NeSetupLogKeep extends DefaultMo implements NeSetupLogKeepMBean {

  public void setNeSetupLog(MOID owner, NeSetupLog setupLog) {
    
  }

  public NeSetupLog getNeSetupLog(MOID owner) {

    return null;
  }
}
