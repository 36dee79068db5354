package no.dravivio.im.common;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import no.dravivio.common.ICallback;
import no.dravivio.common.msg.ApplicationException;
import no.dravivio.common.msg.CommunicationException;
import no.dravivio.im.IMLookup;
import no.dravivio.im.common.fabric.IEntityDomainManager;
import no.dravivio.im.util.IMUtil;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementOperations;

/**
 * Abstract create, set or delete on one target MOID, run through exactly one executor:
 * ManagementOperations or IEntityDomainManager. Both are transient, so a deserialized instance
 * needs one set again before execute().
 */
public abstract class MoOperation implements Serializable, Comparable {
	private String executionDecoration;

	private static final long serialVersionUID = -6017406818640248336L;

	/**
	 * Operation codes. checkValidOperation accepts only SET, DELETE and CREATE, so ROLLBACK and
	 * NOTINIT are rejected there.
	 */
	public static final char SET = 's';
	public static final char DELETE = 'r';
	public static final char CREATE = 'c';
	public static final char ROLLBACK = 'R';
	public static final char NOTINIT = 'N';

	protected transient IEntityDomainManager entityManager;
	protected transient ManagementOperations managementOps;

	protected MOID target = null;
	protected AttributeList attributes = null;
	protected char operation = NOTINIT;
	private boolean failAtInstanceNotFound = true;
	protected int entityManagerType;
	private transient List resultCallbacks = new ArrayList();

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		resultCallbacks = new ArrayList();
	}

	private String semantics;

	private MOID ne;

	public boolean getFailAtInstanceNotFound() {
		return failAtInstanceNotFound;
	}

	/**
	 * Specifies what to do when modifying a non-existing instance of the
	 * target object.
	 * @param failAtInstanceNotFound
	 */
	public void setFailAtInstanceNotFound(boolean failAtInstanceNotFound) {
		this.failAtInstanceNotFound = failAtInstanceNotFound;
	}

	/**
	 * Accepts only SET, DELETE and CREATE; any other char, including ROLLBACK and NOTINIT, throws
	 * IllegalArgumentException.
	 */
	protected void checkValidOperation(char op)
			throws IllegalArgumentException {
		// low cost check if operation is valid
		switch (op) {
		case CREATE:
		case DELETE:
		case SET:
			break;
		default:
			throw new IllegalArgumentException("Operation '" + op
					+ "' is not a valid operation - must be one of " + "'"
					+ SET + "','" + DELETE + "' or '" + CREATE + "'");
		}
	}

	public char getOperation() {
		return this.operation;
	}

	public MOID getMoid() {
		return target;
	}

	public void setMoid(MOID moid) {
		this.target = moid;
	}

	public AttributeList getAttributeList() {
		return this.attributes;
	}

	/**
	 * Flags whether this has been initialized or not - this is one of three -
	 * create, set or delete - must be done by implementation.
	 * 
	 * @return TRUE - if initialized, FALSE if not.
	 */
	public boolean getInitialized() {
		// Initialized only once a subclass has moved operation away from NOTINIT; subclasses may
		// override this test.
		return NOTINIT != getOperation();
	}

	public String toString() {
		String rc = this.getClass().getName();
		if (!getInitialized()) {
			rc += " - not initialized";
		} else {
			rc += "{";
			switch (getOperation()) {
			case CREATE:
				rc += "CREATE";
				break;

			case DELETE:
				rc += "REMOVE";
				break;

			case SET:
				rc += "SET";
				break;

			// Reached for ROLLBACK or any other code not listed above.
			default:
				rc += "INVALID_STATE(" + getOperation() + ")";
				break;
			}
			rc += ",target=" + (null != target ? target.toString() : "<not defined>");
			rc += ",attribs=";
			if (null != attributes) {
				String[] names = attributes.getNames();
				for (int i = 0; i < names.length; i++) {
					rc += names[i];
					if (i < names.length - 1) {
						rc += ",";
					}
				}
			} else {
				rc += "<null>";
			}
			rc += "}";
		}
		return rc;
	}

	public void setAttributeList(AttributeList atts) {
		this.attributes = atts;
	}

	/**
	 * sets the instance of ManagementOperations to use to work out this update
	 * with - if you then proceed to set the entity manager using
	 * setEntityManager(), this value (management operations) is killed....
	 * 
	 * @param mops
	 * @see #setEntityManager(IEntityDomainManager)
	 */
	public void setManagementOperations(ManagementOperations mops) {
		// Only one executor may be registered; clearing the other one here keeps execute() from
		// seeing both.
		this.managementOps = mops;
		entityManager = null;
	}

	/**
	 * Sets the instance of IEntityDomainManager to use to work out this update
	 * with - if you then proceed to set mgmt assoc using
	 * setManagementOperations(), this value (entity domain manager) is killed....
	 * 
	 * @param manager
	 * @see #setManagementOperations(ManagementOperations)
	 */
	public void setEntityManager(IEntityDomainManager manager) {
		// Clears managementOps for the same reason; whichever setter ran last wins.
		this.entityManager = manager;
		managementOps = null;
	}

	/**
	 * sets the "Type" of entity to work on with
	 * 
	 * @param type
	 */
	public void setEntityType(int type) {
		this.entityManagerType = type;
	}

	/**
	 * Callbacks run in registration order on the calling thread; an exception from one stops the
	 * remaining callbacks and propagates.
	 */
	protected void publishResult(char op, boolean success, Object result) {
		AttributeList data = new AttributeList();
		// These keys must stay identical to the A_ constants below, which callbacks use to read
		// the data.
		data.set("Self", this);
		data.set("Operation", new Character(op));
		data.set("Result", result);
		data.set("CompletionStatus", new Boolean(success));

		// post update so no editing may occur! Except by ignoring the exceptions &
		// editing the attribute Objects themselves - won't help you there... ;)
		AttributeList _data = AttributeList.unmodifiableAttributeList(data);
		for (Iterator iter = resultCallbacks.iterator(); iter.hasNext();) {
			ICallback cb = (ICallback) iter.next();
			cb.call(_data);
		}
	}

	public static final String A_SELF = "Self";
	public static final String A_OPERATION = "Operation";
	public static final String A_RESULT = "Result";
	public static final String A_COMPLETION_STATUS = "CompletionStatus";

	/**
	 * Adds a callback that will be invoked with the outcome of the update,
	 * the callback will receive an AttributeList that contains:
	 * <table>
	 * <tr>
	 * <td>Attribute Name</td>
	 * <td>Description / data type</td>
	 * <td>"Self"</td>
	 * <td>the object that executed the callback, this - MoOperation</td>
	 * <td>"Operation"</td>
	 * <td>Character - the operation done</td>
	 * <td>"Result"</td>
	 * <td>the result of the operation (if any)</td>
	 * <td>"CompletionStatus"</td>
	 * <td>Boolean - whether the operation was successful or not</td>
	 * </table>
	 * 
	 * @param cb
	 */
	public void addResultCallback(ICallback cb) {
		resultCallbacks.add(cb);
	}

	public static final String DEFAULT_SEMANTICS = "Applying modification";

	public void setOperationSemantics(String semantics) {
		this.semantics = semantics;
	}

	public String getOperationSemantics() {
		// A null semantics reports DEFAULT_SEMANTICS, so grouping by semantics never sees a null
		// key.
		return null == this.semantics ? DEFAULT_SEMANTICS : semantics;
	}

	public void setNE(MOID m) {
		// Stores the NE derived from m, not m itself.
		ne = IMLookup.getNeMoid(m);
	}

	public MOID getNE() {
		// Order of fallback: explicitly set NE, then the NE of target, then MOID.NULL when neither
		// is set.
		return null != ne ? ne : (null != target ? IMLookup.getNeMoid(target) : MOID.NULL);
	}
	
	public int compareTo(Object o) {
		// Stays Integer.MIN_VALUE when o is not a MoOperation.
		int rc = Integer.MIN_VALUE;
		if (o instanceof MoOperation) {
			MoOperation other = (MoOperation) o;
			if (null == this.target && null == other.target) {
				rc = 0;
			} else if (null != this.target && null != other.target) {
				rc = this.target.equals(other.target) ? 0 : this.target.toString().compareTo(other.target.toString());
			} else if (null != this.target) {
				rc = -1;
			} else if (null != other.target) {
				rc = 1;
			}

			// With equal targets, ties break on the operation code, then the attribute lists, then
			// hash codes so distinct objects do not compare as 0.
			if (0 == rc) {
				if (other.operation == this.operation) {
					if (null != attributes) {
						rc = this.attributes.compareTo(other.attributes);								
					} else if (null != other.attributes) {
						rc = 1;
					} else {
						// we must find another criteria here, otherwise they are the same object!
						rc = this.hashCode() - other.hashCode();
					}
				} else {
					// Different codes order by char value, e.g. CREATE 'c' (99) before DELETE 'r'
					// (114) before SET 's' (115).
					rc = new Character(this.operation).compareTo(new Character(other.operation));
				}
			}
		}
		
		return rc;
	}
	
	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object o) {
		// Equal hash codes count as equal; otherwise a MoOperation is equal when compareTo returns
		// 0.
		boolean rc = this.hashCode() == o.hashCode();
		if (!rc && o instanceof MoOperation) {
			MoOperation other = (MoOperation) o;
			return 0 == this.compareTo(other);
		}

		return rc;
	}
	
	/**
	 * Exactly one executor must be registered; both or neither raise ApplicationException, and
	 * MBeanException is rethrown as CommunicationException.
	 */
	public void execute() throws ApplicationException, CommunicationException {
		try {
			if (null != managementOps && null == entityManager) {
				executeManagementOps();
			} else if (null == managementOps && null != entityManager) {
				executeEntityDomainManager();					
			} else {
				if (null != managementOps && null != entityManager) {
					throw new ApplicationException(
							"Both an instance of ManagementOperations and IEntityDomainManager is regsiteres - don't know what to do");
				} else {
					throw new ApplicationException(
							"Neither an instance of ManagementOperaions or IEntityDomainManager was registered - cannot do anything!");
				}
			}
		} catch (MBeanException me) {
			throw new CommunicationException("Failed to execute MoModification due to MBeanException", me);
		}
	}

	protected abstract void executeEntityDomainManager() throws MBeanException;

	protected abstract void executeManagementOps() throws MBeanException;

	/**
	 * returns the entity manager associated with this object.
	 * If null, no entity manager is associated with this object.
	 * @return
	 */
	public IEntityDomainManager getEntityDomainManager() {
		return this.entityManager;
	}
	
	
	public String getExecutionDecoration() {
		return executionDecoration;
	}
	public void setExecutionDecoration(String executionDecoration) {
		this.executionDecoration = executionDecoration;
	}


	public int getEntityType() {
		return entityManagerType;
	}


	public ManagementOperations getManagementOperations() {
		return managementOps;
	}

	public Iterator callbacks() {
		return this.resultCallbacks.iterator();
	}

	public String toElaboratedString() {
		StringBuffer sb = new StringBuffer();
		sb.append(getClass().getName());
		sb.append(": ");
		
		// Without ManagementOperations the entity type is printed, even when no entity manager is
		// set.
		if (null == this.getManagementOperations()) {
			sb.append("ent_mgr(");
			sb.append(getEntityType());
			sb.append(")");
		} else {
			sb.append("mgmt_ops");
		}
		
		sb.append(", ");
		switch (getOperation()) {
		case MoOperation.SET:
			sb.append("SET");
			break;

		case MoOperation.DELETE:
			sb.append("DELETE");
			break;

		case MoOperation.CREATE:
			sb.append("CREATE");
			break;

		default:
			sb.append(getOperation() + "??");
		}
		sb.append("(");
		sb.append(this.getOperationSemantics());
		sb.append(")");
		sb.append("\nTarget: ");
		sb.append(IMUtil.getInstance().getLabel(getMoid()));
		sb.append(" (");
		sb.append(getMoid());
		sb.append(")");

		sb.append("\nAttributes:\n");
		sb.append(null == getAttributeList() ? "<null>" : getAttributeList().toColumnString());

		return sb.toString();
	}
}
