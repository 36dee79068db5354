package no.dravivio.mgt.confhelp;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.Mo;

/**
 * Represents a store for setup logs, kept per owner.
 */
public interface NeSetupLogKeepMBean extends Mo {
  /**
   * Stores a reference to an existing (active) setup log
   * -- see <link>NeSetupLog#getRollbackIterator()</link>.
   *  
   * @param owner
   * @param setupLog
   */
  public void setNeSetupLog(MOID owner, NeSetupLog setupLog);
  /**
   * Returns a reference to a possible active (not rollbacked) setup log for the 
   * (identity of the sender of the) MOID.
   * @param owner
   * @return a <link>NeSetupLog</link> if it exists, otherwise null.
   */
  public NeSetupLog getNeSetupLog(MOID owner);
}
