/*
 * Copies the Status of the object referenced by Sncp into SncpStatus, for cross-connection lists
 * that have a non-empty Protection termination point; other lists are left unchanged. The
 * cross-connection object is first created on the management server if it does not exist, so its
 * reference can be read.
 */
package no.dravivio.im.AXXEDGE.xc;

import no.dravivio.common.Logger;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.SPCBKLM;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.InstanceAlreadyExistsException;
import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;

import org.apache.commons.collections.Closure;

/**
 * This updates the XC status from the underlying SNCP.
 */
public class SncpStatusClosure implements Closure {
    
    private MBeanContext context = null;
    
    public SncpStatusClosure( MBeanContext context){
        this.context = context;
    }

    public void execute( Object o ) {
        AttributeList list = (AttributeList) o;
        SPCBKLM p = (SPCBKLM) list.getValue("Protection");
        if (p == null || p.isEmpty()) {
            return;
        }
       MOID xcMoid = (MOID) list.getValue("Id");
       if (xcMoid != null){
            // Get sncp status from sncp and write in attribute
            ManagementServer server = context.getManagementServer();
            try {
                // Lists without an Id are skipped; a create failure other than already-exists is
                // logged and the read is still tried.
                server.create( xcMoid, null, null );
            } catch (InstanceAlreadyExistsException ex) {
                // Already exists, nothing to do
            } catch ( Exception ex ){
                Logger.getLogger().error("Failed creating "+ xcMoid, ex);
            }
            try {
                AttRef sncpRef = (AttRef) server.getAttribute( xcMoid, "Sncp");
                AxxEnum sncpStatus = (AxxEnum) server.getAttribute( sncpRef.getMoid(), "Status");
                list.set("SncpStatus", new AxxEnum(sncpStatus.value(), "SncpStatus"));
            } catch (Exception e) {
                // Read failures are logged only at debug level, leaving SncpStatus as it was.
                if (Logger.getLogger().isDebugEnabled()){
                    Logger.getLogger().debug("Failed getting sncp status for "+ xcMoid, e);
                }
            }
        }

    }
}
