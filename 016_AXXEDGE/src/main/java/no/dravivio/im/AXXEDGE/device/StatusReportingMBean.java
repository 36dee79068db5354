/*
 * Declares the managed-object interface for status reporting: getter and setter pairs for the
 * reporting mode enum and the reporting frequency.
 */
package no.dravivio.im.AXXEDGE.device;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.Mo;

public interface StatusReportingMBean extends Mo {

  public AxxEnum getStatusReporting();
  public void setStatusReporting( AxxEnum statusReporting );
  public Integer getReportingFrequency();
  public void setReportingFrequency( Integer reportingFrequency );

}
