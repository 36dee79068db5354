/*
 * Copies the Status of the objects referenced by SncpA and SncpB of a cross-connection into
 * SncpStatus1 and SncpStatus2 of its attribute list. The cross-connection object is first created
 * on the management server if needed, so its references can be read.
 */
package no.dravivio.im.AXXEDGE.xc;

import no.dravivio.common.Logger;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.InstanceAlreadyExistsException;
import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;

import org.apache.commons.collections.Closure;

/**
 * This updates the XC status from the underlying SNCPs.
 */
class SncpDoubleStatusClosure implements Closure {
    
    private MBeanContext context = null;
    
    public SncpDoubleStatusClosure( MBeanContext context){
        this.context = context;
    }

    public void execute( Object o ) {
        AttributeList list = (AttributeList) o;
        MOID xcMoid = (MOID) list.getValue("Id");
       if (xcMoid != null){
            // Get sncp status from sncp A and B and write in two out attributes
            ManagementServer server = context.getManagementServer();
            try {
                // Creating with null params makes sure the object exists before its attributes are
                // read; an existing one is fine, and any other failure is logged while the reads
                // are still tried.
                server.create( xcMoid, null, null );
            } catch (InstanceAlreadyExistsException ex) {
                // Already exists, nothing to do
            } catch ( Exception ex ){
                Logger.getLogger().error("Failed creating "+ xcMoid, ex);
            }
            try {
                AttRef sncpRefA = (AttRef) server.getAttribute( xcMoid, "SncpA");
                AxxEnum sncpStatusA = (AxxEnum) server.getAttribute( sncpRefA.getMoid(), "Status");
                // Status values are rewrapped as AxxEnum of type SncpStatus. If reading A fails, B
                // is not read either, since both share one try, and the failure is logged as a
                // warning.
                list.set("SncpStatus1", new AxxEnum(sncpStatusA.value(), "SncpStatus"));

                AttRef sncpRefB= (AttRef) server.getAttribute( xcMoid, "SncpB");
                AxxEnum sncpStatusB = (AxxEnum) server.getAttribute( sncpRefB.getMoid(), "Status");
                list.set("SncpStatus2", new AxxEnum(sncpStatusB.value(), "SncpStatus"));
            } catch (Exception e) {
                Logger.getLogger().warn("Failed getting sncp status for "+ xcMoid, e);
            }
        }

    }
}
