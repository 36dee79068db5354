/*
 * Variant of Uma that serves the same three child objects, with the users table backed by
 * UmaUserTableExtended, and adds a session type and a UMA mode. Setting a session type asks the
 * element, through the UmaClient for this resource's id, to change the session's access. Reading
 * the session type does not query the element.
 */
package no.dravivio.il.uma;

import java.io.IOException;

import no.dravivio.common.Logger;
import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.DefaultMo;
import no.dravivio.mgt.InstanceAlreadyExistsException;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.TableRef;

public class UmaExtended extends DefaultMo implements UmaMBean {
	private static Logger log = Logger.getLogger();
	public TableRef getUmaUsers() {
		// Same create-or-reuse steps as Uma.getUmaUsers under the same name, but with the extended
		// table class.
		MOID moid = new MOID(UmaUserTableExtended.class.getName(),"UMA.UmaUsers",context.getResource().getRID());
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

	public AxxEnum getSessionType() {
		//Always reports the default session type;
		//the current session's type is not tracked here
		return new AxxEnum(0,"SessionType");
	}

	/**
	 * Value 0 changes nothing. Value 2 requests write access, and any other non-zero value, such
	 * as 1, requests the change without write access. The value must be an Integer for the cast to
	 * succeed.
	 */
	public void setSessionType(AxxEnum sessionType) {
		if (((Integer)sessionType.getValue()).intValue() != 0)
		{
			boolean writeAccess = false;
			if (((Integer)sessionType.getValue()).intValue() == 2)
			{
				writeAccess = true;
			}
			RID rid = getId().getResourceId();
			UmaClient umaClient = UmaClient.getClient(rid.getId());
			try {
				umaClient.changeSessionType(writeAccess);
			} catch (IOException ioe) {
				// Failure is logged and reported to the caller.
				log.error("Caugth error when trying to set session access type",ioe);
				throw new RemoteException("Could not set session access type.\nMessage: " + ioe.getMessage(), ioe);
			}
		}		
	}
	
	public AxxEnum getUmaMode() {
		// Reads the UmaMode attribute straight from the resource for this object's moid and wraps
		// the int in the enum type named here. The attribute must hold an Integer.
		return new AxxEnum(((Integer)resource.getAttribute(moid, "UmaMode")).intValue(),"no.dravivio.im.AXXEDGE.management.UMA:UmaMode");
	}

}
