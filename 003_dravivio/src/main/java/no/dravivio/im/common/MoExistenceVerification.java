package no.dravivio.im.common;

import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;

import org.apache.commons.collections.Closure;

/**
 * {@link MoOperation} that basically uses getAttributes(MOID, String[]) on the &quot;Id&quot; attribute.
 * The published success flag tells whether the returned &quot;Id&quot; equals the target MOID, and the result data 
 * is set to the returned attributes.
 */
public class MoExistenceVerification extends MoOperation {

	private static final long serialVersionUID = 8834694709284237838L;
	private Closure preVerifyClosure;
	private Object userdata;

	/**
	 * Create a new verification operation. The MOID shall be the MOID of the object that shall be checked for existence.
	 * 
	 * @param target
	 */
	public MoExistenceVerification(final MOID target) {
		super();
		setMoid(target);
		setOperationSemantics("Checking existence of object...");
	}

	/**
	 * The pre-verify closure runs before the lookup and receives this operation, so it can read
	 * getUserData(). If getAttributes() throws, nothing is published and the MBeanException
	 * propagates.
	 */
	protected void executeEntityDomainManager() throws MBeanException {
		this.preExecute();
		AttributeList atts = this.entityManager.getAttributes(getMoid(), new String[] { "Id" });
		// Success means the returned "Id" equals the target MOID; the returned attributes are
		// published either way.
		publishResult(getOperation(), getMoid().equals(atts.getValue("Id")), atts);
	}

	protected void executeManagementOps() throws MBeanException {
		this.preExecute();
		AttributeList atts = this.managementOps.getAttributes(getMoid(), new String[] { "Id" });
		publishResult(getOperation(), getMoid().equals(atts.getValue("Id")), atts);
	}

	private void preExecute() {
		if(null != this.preVerifyClosure) this.preVerifyClosure.execute(this);
	}

	/**
	 * A null closure means no pre-step runs.
	 */
	public void setPreVerifyClosure(final Closure closure) {
		this.preVerifyClosure = closure;
	}

	public void setUserData(final Object data) {
		this.userdata = data;
	}

	public Object getUserData() {
		return this.userdata;
	}
}
