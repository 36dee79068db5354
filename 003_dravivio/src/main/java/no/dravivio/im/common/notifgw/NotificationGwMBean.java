package no.dravivio.im.common.notifgw;

import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBean;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.OperationException;

/**
 * Driven by the Configuration lifecycle hooks. Each configuration MOID is the key of one Command
 * in the gateway.
 */
public interface NotificationGwMBean extends MBean
{
    /**
     * Adds the configuration to internal structure
     * @param configID  The configuration MOID id MO to be added
     */
    public void addConfig     (MOID configID) throws OperationException;
    
    /**
     * Removes the configuration from internal structure
     */
    public void deleteConfig  (MOID configID) throws OperationException;
    
    /**
     * Configuration MO has been updated, load attributes again
     */
    public void updateConfig  (MOID configID, AttributeList attributes) throws OperationException;
}
