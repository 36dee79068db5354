/*
 * Runs one change on a managed object through whichever single backend is set, managementOps or
 * entityManager: 'c' creates, 'r' deletes, 's' sets attributes and 'N' does nothing. Before each
 * change it stores in rollbackData what rollback needs to undo it: the created MOID, or an
 * attribute snapshot. Both execute paths and both rollback paths call publishResult in a finally
 * block, so an outcome is reported even on failure; rollbacks report under 'R'. rollback reads
 * rollbackData, so it depends on execute having run on the same instance first.
 */
package no.dravivio.im.common;

import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.StatusFeedbackSink;
import no.dravivio.common.msg.ApplicationException;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.msg.SystemException;
import no.dravivio.im.util.IMUtil;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;

public class MoModification extends MoOperation {

	protected IStatusFeedback statusFeedback = new StatusFeedbackSink(null);
	/**
	 * Holds the created MOID after 'c', or an AttributeList snapshot after 'r' or 's'; it stays
	 * null until execute stores something.
	 */
	private Object rollbackData = null;
	static final long serialVersionUID = -2271129298272567941L;

	public MoModification() {
		super();
	}

	public MoModification(final char operation, final AttributeList attributes) throws IllegalArgumentException {
		this(operation, null, attributes);
	}

	public MoModification(char operation, MOID target, AttributeList attributes) throws IllegalArgumentException {
		super();
		setState(operation, target, attributes);
	}
	
	/**
	 * Creates a new {@link MoModification} instance based on the operation received in the parameter. The parameter instance shall
	 * be able to provide entity managers or management operations for access to the infrastructure object.
	 * 
	 * @param op
	 */
	public MoModification(MoOperation op) {
		super();
		this.target = op.target;
		this.entityManager = op.entityManager;
		this.entityManagerType = op.entityManagerType;
		this.managementOps = op.managementOps;
		this.operation = op.operation;
		this.attributes = (AttributeList)op.getAttributeList().clone();
	}

	public void setStatusFeedback(IStatusFeedback newFb) {
		this.statusFeedback = newFb;
	}

	public void setState(char operation, MOID target, AttributeList attributes) throws IllegalArgumentException {
		// Validation runs before any assignment, so an invalid operation throws
		// IllegalArgumentException and leaves the current state untouched.
		checkValidOperation(operation);
		this.operation = operation;
		this.target = target;
		this.attributes = attributes;
	}

	public void execute() throws ApplicationException, EnvironmentException {
		try {
			// Exactly one backend must be set; having both or neither raises ApplicationException,
			// and backend MBeanExceptions come out as EnvironmentException.
			if (null != managementOps && null == entityManager) {
				executeManagementOps();
			} else if (null == managementOps && null != entityManager) {
				executeEntityDomainManager();
			} else if (null != managementOps && null != entityManager) {
				throw new ApplicationException("Both an instance of ManagementOperations and IEntityDomainManager is regsiteres - don't know what to do");
			} else {
				throw new ApplicationException("Neither an instance of ManagementOperaions or IEntityDomainManager was registered - cannot do anything!");
			}
		} catch (MBeanException me) {
			throw new EnvironmentException("Failed to execute MoModification due to MBeanException", me);
		}
	}

	protected void executeEntityDomainManager() throws MBeanException {
		Object result = null;
		boolean success = false;
		try {
			switch (getOperation()) {
			case 'c': {
				AttributeList createList = (null != getAttributeList()) ? (AttributeList) getAttributeList().clone() : new AttributeList();
				result = entityManager.create(entityManagerType, createList, (statusFeedback != null)? statusFeedback : new StatusFeedbackSink(null));
				rollbackData = result;
				// Counts as success only for a non-null MOID that is not MOID.NULL and carries a
				// resource id.
				success = null != result && (result instanceof MOID) && !MOID.NULL.equals((MOID) result)
						&& null != ((MOID) result).getResourceId();
				break;
			}
			case 'r': {
				Boolean cascade = (Boolean) getAttributeList().getValue("Cascade");
				// The snapshot is best effort: if it fails, the delete still runs and rollbackData
				// keeps its earlier value, null on a first run, which makes rollback throw "no
				// recreation data".
				try {
					rollbackData = entityManager.getAttributes(getMoid(), new String[] {});
				} catch (Throwable t) {
				}
				// A missing Cascade attribute means no cascade.
				result = entityManager.delete(getMoid(), ((null != cascade) ? cascade : Boolean.FALSE), (statusFeedback != null)? statusFeedback : new StatusFeedbackSink(null));
				success = true;
				break;
			}
			case 's':
				// Reads the current values of exactly the attributes about to change and tags them
				// with Id, so rollback can write them back to the same object.
				rollbackData = entityManager.getAttributes(getMoid(), getAttributeList().getNames());
				((AttributeList)rollbackData).set("Id", getMoid());
				result = entityManager.setAttributes(getMoid(), getAttributeList());
				success = checkResults(result);
				break;
			case 'N':
				break;
			default:
				throw new RuntimeException("No such MoModification operation: " + getOperation());
			}
		} catch (SystemException se) {
			// SystemException passes through unwrapped. Anything else becomes an
			// ApplicationException, and result is set to the throwable so the finally block
			// publishes it as the failure result.
			throw se;
		} catch (Throwable t) {
			result = t;
			throw new ApplicationException("Failed to execute modification on " + IMUtil.getInstance().getLabel(getNE())
					+ ":\n" + this.toString() + ((null != getAttributeList()) ? "\n" + getAttributeList().toColumnString() : ""), t);
		} finally {
			publishResult(getOperation(), success, result);
		}
	}

	protected boolean checkResults(Object result) {
		// A null result, or one equal to the requested list, counts as success.
		return (null == result || getAttributeList().equals(result));
	}

	protected void executeManagementOps() throws MBeanException, ApplicationException {
		Object result = null;
		boolean success = false;
		try {
			switch (getOperation()) {
			case 'c': {
				// Creates relative to the current MOID and then replaces the MOID with the created
				// one. rollbackData is set before setAttributes, so a failing attribute write
				// still leaves the new object on record for rollback to delete.
				MOID rc = managementOps.create(getMoid(), new Object[] {}, new String[] {});
				rollbackData = rc;
				managementOps.setAttributes(rc, getAttributeList());
				setMoid(rc);
				result = rc;
				success = true;
				break;
			}
			case 'r':
				try {
					AttributeList snapshot = managementOps.getAttributes(getMoid(), new String[] {});
					snapshot.set("Id", getMoid());
					rollbackData = snapshot;
				} catch (Throwable t) {
				}
				managementOps.delete(getMoid());
				result = Boolean.TRUE;
				success = true;
				break;
			case 's':
				// An empty list skips every backend call but still reports success with
				// Boolean.TRUE.
				if(!getAttributeList().isEmpty()) {
					rollbackData = managementOps.getAttributes(getMoid(), getAttributeList().getNames());
					((AttributeList)rollbackData).set("Id", getMoid());
					managementOps.setAttributes(getMoid(), getAttributeList());
					result = Boolean.TRUE;
					success = true;
				} else {
					result = Boolean.TRUE;
					success = true;
				}
				break;
			case 'N':
				break;
			default:
				throw new RuntimeException("No such MoModification operation: " + getOperation());
			}
		} catch (SystemException se) {
			throw se;
		} catch (Throwable t) {
			result = t;
			throw new ApplicationException("Failed to execute " + this.toString(), t);
		} finally {
			publishResult(getOperation(), success, result);
		}
	}

	public void rollback() {
		try {
			if (null != managementOps && null == entityManager) {
				rollbackManagementOps();
			} else if (null == managementOps && null != entityManager) {
				rollbackEntityDomainManager();
			} else if (null != managementOps && null != entityManager) {
				throw new ApplicationException("Both an instance of ManagementOperations and IEntityDomainManager is regsiteres - don't know what to do");
			} else {
				throw new ApplicationException("Neither an instance of ManagementOperaions or IEntityDomainManager was registered - cannot do anything!");
			}
		} catch (MBeanException me) {
			throw new EnvironmentException("Failed to rollback MoModification due to MBeanException", me);
		}
	}

	protected void rollbackManagementOps() throws MBeanException, ApplicationException {
		Object result = null;
		boolean success = false;
		try {
			switch (getOperation()) {
			case 'c': {
				MOID victim = (MOID) rollbackData;
				managementOps.delete(victim);
				success = true;
				break;
			}
			case 'r': {
				AttributeList recreate = (AttributeList)rollbackData;
				if(null != recreate) {
					// Takes Id out of the snapshot so it is used as the create target and is not
					// written back as an attribute.
					MOID id = (MOID)recreate.removeAttribute("Id").getValue();
					MOID _id = managementOps.create(id, new Object[] {}, new String[] {});
					result = "Created " + _id;
					managementOps.setAttributes(_id, recreate);
					result = result + ", and set " + recreate.size() + " attributes";
					success = true;
				} else {
					throw new MoOperationRollbackException(this, "Cannot rollback: no recreation data", null);
				}
				break;
			}
			case 's': {
				AttributeList recreateAtts = (AttributeList)rollbackData;
				if(null != recreateAtts) {
					MOID id = (MOID)recreateAtts.removeAttribute("Id").getValue();
					managementOps.setAttributes(id, recreateAtts);
				}
				// A missing snapshot is still reported as success.
				success = true; result = recreateAtts;
				break;
			}
			default:
				// 'N' and any other operation do nothing and are published with success false.
				break;
			}
		} catch (Throwable t) {
			result = t;
			// Rollback exceptions thrown above keep their own message; any other failure is
			// wrapped.
			if(t instanceof MoOperationRollbackException) throw (MoOperationRollbackException)t;
			throw new MoOperationRollbackException(this, "Failed to rollback " + this.toString(), t);
		} finally {
			publishResult('R', success, result);
		}
	}

	protected void rollbackEntityDomainManager() throws MBeanException {
		boolean success = false;
		Object result = null;
		try {
			switch (getOperation()) {
			case 'c': {
				MOID victim = (MOID) rollbackData;
				// Deletes the created object without cascade and with no status feedback.
				entityManager.delete(victim, Boolean.FALSE, null);
				success = true;
				break;
			}
			case 'r': {
				AttributeList recreate = (AttributeList)rollbackData;
				if(null != recreate) {
					// Id is stripped before create, so the entity manager receives only the other
					// attributes.
					recreate.removeAttribute("Id");
					result = entityManager.create(entityManagerType, recreate, null);
					success = true;
				} else {
					throw new MoOperationRollbackException(this, "Cannot rollback: no recreation data", null);
				}
				break;
			}
			case 's': {
				AttributeList recreateAtts = (AttributeList)rollbackData;
				// The saved Id names the object whose old values are written back.
				MOID id = (MOID)recreateAtts.removeAttribute("Id").getValue();
				entityManager.setAttributes(id, recreateAtts);
				success = true; result = recreateAtts;
				break;
			}
			default:
				break;
			}
		} catch (Throwable t) {
			result = t;
			if(t instanceof MoOperationRollbackException) throw (MoOperationRollbackException)t;
			throw new MoOperationRollbackException(this, "Failed to rollback " + this.toString(), t);
		} finally {
			publishResult('R', success, result);
		}
	}
}
