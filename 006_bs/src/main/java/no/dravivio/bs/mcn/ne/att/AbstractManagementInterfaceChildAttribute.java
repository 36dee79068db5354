/*
 * Base for attributes that belong to a management interface; it holds a shared logger and the
 * interface MOID that subclasses read when they query the management server.
 */
package no.dravivio.bs.mcn.ne.att;

import no.dravivio.common.Logger;
import no.dravivio.im.common.wfm.oldimpl.Committable;
import no.dravivio.mgt.MOID;

abstract class AbstractManagementInterfaceChildAttribute extends Committable {

    protected static Logger log = Logger.getLogger();

    private MOID managementIFMOID;

	public AbstractManagementInterfaceChildAttribute (String att, String act, Object val) {
		super(att, act, val);
	}

    public MOID getManagementIFMOID() {
        return managementIFMOID;
    }

    public void setManagementIFMOID(MOID ifMoid) {
        this.managementIFMOID = ifMoid;
    }

}
