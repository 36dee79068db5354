/*
 * Declares the alarm port operations: description, mode and trigger condition can be read and set,
 * while the port number and triggered state are read-only.
 */
package no.dravivio.im.AXXEDGE.device;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.Mo;

/**
 * Interface representing an AlarmPort.
 */
public interface AlarmPortMBean extends Mo {
    public String getDescription();
    public void setDescription(String description);
    public Integer getPortNumber();
    public AxxEnum getMode(); 
    public void setMode(AxxEnum mode);
    public AxxEnum getTriggeredWhen();
    public void setTriggeredWhen(AxxEnum when);
    public AxxEnum getTriggered();


}
