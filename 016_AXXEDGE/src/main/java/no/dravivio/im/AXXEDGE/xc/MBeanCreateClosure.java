/*
 * Closure that creates, through the management server, the MBean whose MOID sits under "Id" in the
 * AttributeList passed to execute; lists without an Id are skipped.
 */
package no.dravivio.im.AXXEDGE.xc;

import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.InstanceAlreadyExistsException;
import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MOID;

import org.apache.commons.collections.Closure;

/**
 * Creates the MBean identified by the "Id" value of an attribute list.
 */
public class MBeanCreateClosure implements Closure {

    private MBeanContext context;

    public MBeanCreateClosure(MBeanContext context) {
        this.context = context;
    }

    /* (non-Javadoc)
     * @see org.apache.commons.collections.Closure#execute(java.lang.Object)
     */
    public void execute(Object arg) {
        AttributeList list = (AttributeList) arg;
        MOID id = (MOID) list.getValue("Id");
        if (id != null) {
            try {
                // Existing instances are ignored and any other failure is only printed, so a
                // creation error never leaves execute as an exception.
                context.getManagementServer().create(id, null, null);
            } catch (InstanceAlreadyExistsException iaee) {
                // ignore
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
