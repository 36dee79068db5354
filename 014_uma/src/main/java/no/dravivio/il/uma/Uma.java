/*
 * Exposes three child managed objects of one resource: the users table, the current user and the
 * sessions table. Each is created in the management server on first request. Every getter builds a
 * MOID from a fixed class and name plus the owning resource's RID, asks the server to create it,
 * and returns a reference to it whatever the outcome.
 */
package no.dravivio.il.uma;

import no.dravivio.common.Logger;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.DefaultMo;
import no.dravivio.mgt.InstanceAlreadyExistsException;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.TableRef;

public class Uma extends DefaultMo implements UmaMBean {
	private static Logger log = Logger.getLogger();
	public TableRef getUmaUsers() {
		MOID moid = new MOID(UmaUserTable.class.getName(),"UMA.UmaUsers",context.getResource().getRID());
		try {
			// An InstanceAlreadyExistsException means an earlier call already created the object,
			// so repeated calls reuse it; other failures are only logged.
			context.getManagementServer().create(moid,null,null);
		} catch (InstanceAlreadyExistsException e) {
		} catch (OperationException e) {
			log.error("Caught exeption",e);
		} catch (MBeanException e) {
			log.error("Caught exeption",e);
		}
		return new TableRef(moid);
	}
	
	public AttRef getUmaCurrentUser() {
		MOID moid = new MOID(UmaCurrentUser.class.getName(),"UMA.UmaCurrentUser",context.getResource().getRID());
		try {
			context.getManagementServer().create(moid,null,null);
		} catch (InstanceAlreadyExistsException e) {
		} catch (OperationException e) {
			log.error("Caught exeption",e);
		} catch (MBeanException e) {
			log.error("Caught exeption",e);
		}
		return new AttRef(moid);
	}

	public TableRef getUmaSessions() {
		MOID moid = new MOID(UmaSessionTable.class.getName(),"UMA.UmaSessions",context.getResource().getRID());
		try {
			context.getManagementServer().create(moid,null,null);
		} catch (InstanceAlreadyExistsException e) {
		} catch (OperationException e) {
			log.error("Caught exeption",e);
		} catch (MBeanException e) {
			log.error("Caught exeption",e);
		}
		return new TableRef(moid);
	}

}
