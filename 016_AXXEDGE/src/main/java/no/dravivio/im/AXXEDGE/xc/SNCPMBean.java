/*
 * Declares the management operations of an SNCP instance: enabled state, status, SNCP type,
 * operation type, WTR and hold-off times, local request and command. Status, local request and
 * local request channel have getters only, so they are read-only through this interface.
 */
package no.dravivio.im.AXXEDGE.xc;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.Mo;

/**
 * MBean interface to SNCP Instance.
 */
public interface SNCPMBean extends Mo
{

    public AxxEnum getEnabled();

    public void setEnabled(AxxEnum enabled);

    public AxxEnum getStatus();

    public AxxEnum getSncpType();

    public void setSncpType(AxxEnum sncpType);

    public AxxEnum getOperationType();

    public void setOperationType(AxxEnum operType);

    public Integer getWtrTime();

    public void setWtrTime(Integer time);

    public Integer getHoldOffTime();

    public void setHoldOffTime(Integer time);

    public AxxEnum getLocalRequest();

    public AxxEnum getLocalRequestChannel();

    public AxxEnum getSncpCommand();

    public void setSncpCommand(AxxEnum command);

}
