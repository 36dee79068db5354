/*
 * Represents an ECC cross-connect whose Sncp attribute is read from the PPXC object with the same
 * object id and resource id.
 */
package no.dravivio.im.AXXEDGE.xc;

import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.OperationException;

/**
 * ECC crossconnect, backed by the corresponding PPXC
 */
public class ECCXC
        extends AbstractXC {

    public ECCXC(MBeanInfo info) {
        super(info);        
    }

	/**
	 * Errors from the management server are swallowed, and an empty AttRef is returned in their
	 * place, so callers never see a failure from this method.
	 */
	public AttRef getSncp() {
		MOID ppxc = new MOID(PPXC.class.getName(), getId().getObjectId().getId(), getId().getResourceId());
		try {
			return (AttRef) getContext().getManagementServer().getAttribute(ppxc, "Sncp"); 
		}
    	catch (OperationException e) {
    		return new AttRef();
		} catch (MBeanException e) {
    		return new AttRef();
		} 
	}
}
