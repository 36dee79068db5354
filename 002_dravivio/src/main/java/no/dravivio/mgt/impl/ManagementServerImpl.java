/*
 * Routes management requests on MBeans, each named by a MOID, to the ManagementOperations that the
 * ResourceLocator returns for the MOID's resource id. When SubjectUtil reports a caller subject,
 * the request is first checked against an MBeanPermission through AxxAccessController. Most calls
 * then run as a freshly built "system" subject. Results the caller may not fully see are trimmed
 * afterwards: a table's Access bits, the attribute list of an MBeanInfo, and the MOIDs a query
 * returns. init must run before anything else, because it looks up the notification handler, the
 * resource locator and the bean container that the other methods dereference. Batches are
 * permission-checked operation by operation, then split by resource and executed.
 */
package no.dravivio.mgt.impl;

import java.security.AccessControlContext;
import java.security.AccessControlException;
import java.security.Permission;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;
import java.util.Set;

import javax.security.auth.Subject;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.as.BaseService;
import no.dravivio.common.as.DefaultBaseService;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.as.SubjectUtil;
import no.dravivio.common.feature.Feature;
import no.dravivio.common.feature.FeatureList;
import no.dravivio.common.msg.ApplicationException;
import no.dravivio.common.msg.AxxRuntimeException;
import no.dravivio.common.msg.PermissionException;
import no.dravivio.common.msg.SystemException;
import no.dravivio.common.security.RolePrincipal;
import no.dravivio.common.security.UserPrincipal;
import no.dravivio.common.user.DefaultUserContext;
import no.dravivio.common.user.UserContext;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.Batch;
import no.dravivio.mgt.BatchCreate;
import no.dravivio.mgt.BatchDelete;
import no.dravivio.mgt.BatchGet;
import no.dravivio.mgt.BatchInvoke;
import no.dravivio.mgt.BatchOp;
import no.dravivio.mgt.BatchSet;
import no.dravivio.mgt.IntrospectionException;
import no.dravivio.mgt.MBeanAttributeInfo;
import no.dravivio.mgt.MBeanContainer;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MBeanNotificationInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementOperations;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.NotCompliantMBeanException;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.QueryExp;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.ReflectionException;
import no.dravivio.mgt.ResourceLocator;
import no.dravivio.mgt.notification.NotificationFilter;
import no.dravivio.mgt.notification.NotificationHandler;
import no.dravivio.mgt.notification.NotificationListener;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;
import no.dravivio.mgt.security.AxxAccessController;
import no.dravivio.mgt.security.MBeanPermission;

import org.apache.log4j.Category;

public class ManagementServerImpl extends DefaultBaseService implements ManagementServer, BaseService,
																		InternalMBeanRepository {

	/**
	 * Logger shared by every instance; the permission-related methods log here before they rethrow
	 * or wrap a failure.
	 */
	private static Category cat = Category.getInstance("mgt.ManagementServer");
	/**
	 * Assigned only through init; getMO reads it on almost every call, so any use before init
	 * fails with a NullPointerException.
	 */
	private ResourceLocator theResourceLocator = null;
	// The MBean Container
	protected MBeanContainer beanContainer;

	/**
	 * Assigned only through init; the notification listener and info methods delegate to it.
	 */
	private NotificationHandler notificationHandler;

	/**
	 * Builds a new, writable Subject on each call, with a user principal and a role principal both
	 * named "system". The current UserContext, when there is one, is added as a public credential.
	 * With no context the subject holds only the two principals.
	 */
	private static Subject getSystemSubject() {
		UserContext ctx = DefaultUserContext.getUserContext();
		Subject systemSubject = new Subject(false, new HashSet(), new HashSet(), new HashSet());
		Set princ = systemSubject.getPrincipals();
		princ.add(new UserPrincipal("system"));
		princ.add(new RolePrincipal("system"));
		if (ctx != null) {
			systemSubject.getPublicCredentials().add(ctx);
		}
		return systemSubject;
	}

	/**
	 * Checks read access for this one attribute, then fetches the value as the system subject.
	 * Unlike the other methods, it builds an AccessControlContext first and passes that context to
	 * doActionAs.
	 */
	public Object getAttribute(MOID moid, final String attribute) throws OperationException, MBeanException {
		assertNotNull(moid, "getAttribute");
		// With no caller subject no permission check is made at all; with one, a denial throws out
		// of here before the resource is touched.
		if (SubjectUtil.hasSubject()) {
			Permission perm = new MBeanPermission(moid, attribute, "read");
			AxxAccessController.getAccessController().checkAuditablePermission(perm);
		}
		// Resolved outside the try block, so an AxxRuntimeException from a failed resolution
		// propagates as is and is not wrapped.
		final ManagementOperations mo = this.getMO(moid);
		// Final copies so the anonymous action can capture them.
		final MOID fMoid = moid;
		final String fAttr = attribute;
		final PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
			public Object run() throws Exception {
				return mo.getAttribute(fMoid, fAttr);
			}
		};
		Object retvalue = null;
		try {
			Subject subject = getSystemSubject();
			AccessControlContext ctx = SubjectUtil.createContext(subject);

			retvalue = SubjectUtil.doActionAs(action, subject, ctx);
			if (cat.isDebugEnabled()) {
				cat.debug("GET - " + attribute + ": \"" + retvalue + "\" for MOID " + moid);
			}
		} catch (OperationException e) {
			throw e;
		} catch (SystemException e) {
			throw e;
		} catch (MBeanException e) {
			throw e;
		} catch (AccessControlException ae) {
			cat.error("getAttributes", ae);
			throw ae;
		} catch (Throwable e) {
			cat.error("getAttributes", e);
			OperationException ex = new OperationException("getAttribute failed");
			ex.initCause(e);
			throw ex;
		}
		// For a table's Access attribute, the create and delete bits follow the permissions on the
		// table's row class, not on the table. Example: if the caller may create rows but not
		// delete them, only TABLE_DELETE is cleared. The RowClassname lookup recurses through
		// getAttribute, so it needs read permission itself. The value must be an integer in string
		// form for parseInt.
		if ("no.dravivio.mgt.AxxMBTable".equals(moid.getClassname()) && attribute.equals("Access")) {
			// Remove the row create/delete access bits the caller is not allowed to use
			String rowClassName = (String) getAttribute(moid, "RowClassname");
			// A row MOID with a null second part and the table's resource id, used only to test
			// class-level create and delete permission.
			MOID rowMoid = new MOID(rowClassName, null, moid.getResourceId());
			MBeanPermission cperm = new MBeanPermission(rowMoid, "create");
			MBeanPermission dperm = new MBeanPermission(rowMoid, "delete");
			// isAllowed is used instead of a check, so a denial only clears a bit and does not
			// throw.
			boolean create = AxxAccessController.getAccessController().isAllowed(cperm);
			boolean delete = AxxAccessController.getAccessController().isAllowed(dperm);
			int access = Integer.parseInt(retvalue.toString());
			if (!delete) {
				access &= ~MBeanAttributeInfo.TABLE_DELETE;
			}
			if (!create) {
				access &= ~MBeanAttributeInfo.TABLE_ADD;
			}
			retvalue = new Integer(access);
		}
		return retvalue;
	}

	/**
	 * Shared guard for the public methods. For example, a null MOID passed to delete gives
	 * "ManagementServer.delete does not accept null MOID".
	 */
	protected void assertNotNull(MOID moid, String string) {
		if (moid == null) {
			throw new IllegalArgumentException("ManagementServer." + string + " does not accept null MOID");
		}
	}

	/**
	 * Named attributes are each checked with an auditable read check, and the first denial throws.
	 * A null array means every readable attribute. For example, if the MBeanInfo lists A, B and C
	 * and reading B is denied, only A and C are requested.
	 */
	public AttributeList getAttributes(final MOID moid, String[] attributes) throws OperationException,
																						MBeanException {
		if (cat.isDebugEnabled() && attributes != null) { //NOPMD
			String attr = ""; //NOPMD
			for (int i = 0; i < attributes.length; i++) {
				attr = attr + "\n - " + attributes[i];
			}
		}
		assertNotNull(moid, "getAttributes");
		if (SubjectUtil.hasSubject()) {
			if (attributes != null) {
				for (int i = 0; i < attributes.length; i++) {
					String att = attributes[i];
					Permission perm = new MBeanPermission(moid, att, "read");
					AxxAccessController.getAccessController().checkAuditablePermission(perm);
				}
			} else {
				// Check permissions on all attributes and create a new
				// attribute array
				MBeanInfo beanInfo = this.getMBeanInfo(moid);
				MBeanAttributeInfo[] attInfos = beanInfo.getAttributes();
				Collection legalAtts = new java.util.ArrayList();
				for (int i = 0; i < attInfos.length; i++) {
					MBeanAttributeInfo info = attInfos[i];
					String attName = info.getName();
					Permission perm = new MBeanPermission(moid, attName, "read");
					try {
						AxxAccessController.getAccessController().checkPermission(perm);
						legalAtts.add(attName);
					} catch (AccessControlException ace) {
					}
				}
				attributes = (String[]) legalAtts.toArray(new String[legalAtts.size()]);
			}
		}
		// Final copy of the possibly rebuilt array, for capture by the action.
		final String[] attsToGet = attributes;

		final ManagementOperations mo = this.getMO(moid);
		final PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
			public Object run() throws Exception {
				return mo.getAttributes(moid, attsToGet);
			}
		};
		AttributeList retvalue = null;
		try {
			// Uses the two-argument doActionAs, without a separately built AccessControlContext.
			retvalue = (AttributeList) SubjectUtil.doActionAs(action, getSystemSubject());
			if (cat.isDebugEnabled()) {
				cat.debug("GET - \"" + retvalue + "\"\nfor " + moid);
			}
		} catch (OperationException e) {
			throw e;
		} catch (MBeanException e) {
			throw e;
		} catch (SystemException e) {
			throw e;
		} catch (AccessControlException ae) {
			cat.error("getAttributes", ae);
			throw ae;
		} catch (Throwable e) {
			cat.error("getAttributes", e);
			OperationException ex = new OperationException("getAttributes failed");
			ex.initCause(e);
			throw ex;
		}
		return retvalue;
	}

	/**
	 * The public form always applies per-caller filtering.
	 */
	public MBeanInfo getMBeanInfo(MOID moid) {
		return this.getMBeanInfo(moid, true);
	}

	/**
	 * Returns the container's MBeanInfo, and when access control is on and a caller subject
	 * exists, trims it. Attributes the caller cannot read are removed. Readable attributes that
	 * cannot be written lose their WRITE and CREATE bits. For example, READ|WRITE with write
	 * denied becomes READ. Objects that are not mutable are cloned before a change, so the
	 * container's own instance is not altered. An unchanged info is returned as is.
	 */
	public MBeanInfo getMBeanInfo(MOID moid, boolean accessControl) {
		assertNotNull(moid, "getMBeanInfo");
		MBeanInfo info = null;
		info = this.beanContainer.getMBeanInfo(moid);

		if (info != null && accessControl) {
			if (SubjectUtil.hasSubject()) {
				// Check if the user is allowed to read attributes
				boolean changed = false;
				List attInfos = new ArrayList();
				attInfos.addAll(Arrays.asList(info.getAttributes()));
				ListIterator iter = attInfos.listIterator();
				while (iter.hasNext()) {
					MBeanAttributeInfo att = (MBeanAttributeInfo) iter.next();
					String attname = att.getName();
					MBeanPermission rperm = new MBeanPermission(moid, attname, "read");
					MBeanPermission wperm = new MBeanPermission(moid, attname, "write");
					boolean read = AxxAccessController.getAccessController().isAllowed(rperm);
					boolean write = AxxAccessController.getAccessController().isAllowed(wperm);
					int access = att.getAccess();
					if (!read) {
						iter.remove();
						changed = true;
						continue;
					}
					if (!write) {
						access &= ~MBeanAttributeInfo.WRITE;
						access &= ~MBeanAttributeInfo.CREATE;
					}
					// Only attributes whose bits actually changed are replaced in the list.
					if (access != att.getAccess()) {
						if (!att.isMutable()) {
							att = (MBeanAttributeInfo) att.clone();
						}
						att.setAccess(access);
						iter.set(att);
						changed = true;
					}
				}
				// setAttributes runs only when something was removed or altered, which avoids
				// cloning on the common path.
				if (changed) {
					if (!info.isMutable()) {
						info = (MBeanInfo) info.clone();
					}
					info.setAttributes((MBeanAttributeInfo[]) attInfos.toArray(new MBeanAttributeInfo[attInfos.size()]));
				}
			}
		}
		return info;
	}

	public MBeanNotificationInfo[] getNotificationInfo() {
		return this.notificationHandler.getNotificationInfo();
	}

	/**
	 * Wraps the single attribute in an AttributeList, so that its permission has the same form as
	 * a setAttributes permission. The permission object is built outside the subject check because
	 * it is audited after success either way.
	 */
	public void setAttribute(final MOID moid, final Attribute attribute) throws OperationException, MBeanException {
		if (cat.isDebugEnabled()) {
			cat.debug("SET - " + attribute + " for MOID " + moid);
		}
		assertNotNull(moid, "setAttribute");
		AttributeList list = new AttributeList();
		list.add(attribute);
		Permission perm = new MBeanPermission(moid, list, "write");
		if (SubjectUtil.hasSubject()) {
			AxxAccessController.getAccessController().checkAuditablePermission(perm);
		}
		final ManagementOperations mo = this.getMO(moid);
		final PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
			public Object run() throws Exception {
				mo.setAttribute(moid, attribute);
				return null;
			}
		};
		try {
			SubjectUtil.doActionAs(action, getSystemSubject());
			// Audit runs only after the set succeeded, and it runs whether or not a caller subject
			// exists. A failed set leaves the catch blocks without an audit entry.
			AxxAccessController.getAccessController().audit(perm);
		} catch (SystemException e) {
			throw e;
		} catch (MBeanException e) {
			throw e;
		} catch (AccessControlException ae) {
			cat.error("setAttribute", ae);
			throw ae;
		} catch (Throwable e) {
			cat.error("setAttribute", e);
			OperationException ex = new OperationException("setAttribute failed");
			ex.initCause(e);
			throw ex;
		}
	}

	/**
	 * The list is read to build the debug text before the MOID guard, so attributes must be
	 * non-null. Permission and audit cover the whole list as one write permission.
	 */
	public void setAttributes(final MOID moid, final AttributeList attributes) throws OperationException, MBeanException {
		String attr = "";
		for (int i = 0; i < attributes.size(); i++) {
			attr = attr + "\n - " + attributes.get(i);
		}
		if (cat.isDebugEnabled()) {
			cat.debug("SET - " + attr + "\nfor " + moid);
		}
		assertNotNull(moid, "setAttributes");
		Permission perm = new MBeanPermission(moid, attributes, "write");
		if (SubjectUtil.hasSubject()) {
			AxxAccessController.getAccessController().checkAuditablePermission(perm);
		}
		final ManagementOperations mo = this.getMO(moid);
		final PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
			public Object run() throws Exception {
				mo.setAttributes(moid, attributes);
				return null;
			}
		};
		try {
			SubjectUtil.doActionAs(action, getSystemSubject());
			AxxAccessController.getAccessController().audit(perm);
		} catch (SystemException e) {
			throw e;
		} catch (MBeanException e) {
			throw e;
		} catch (AccessControlException ae) {
			cat.error("setAttributes", ae);
			throw ae;
		} catch (Throwable e) {
			cat.error("setAttributes", e);
			OperationException ex = new OperationException("setAttributes failed");
			ex.initCause(e);
			throw ex;
		}
	}

	/**
	 * Registers by class name through the container's repository; the declared exceptions
	 * propagate to the caller.
	 */
	public MBeanInfo registerMBean(String className) throws ReflectionException, NotCompliantMBeanException, IntrospectionException {
		return this.beanContainer.getMBeanRepository().registerMBean(className);
	}

	/**
	 * Any exception from registration is printed and swallowed, and null is returned, so callers
	 * must treat null as failure.
	 */
	public MBeanInfo registerMBean(MBeanInfo beanInfo) {
		MBeanInfo retvalue = null;
		try {
			retvalue = this.beanContainer.getMBeanRepository().registerMBean(beanInfo);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retvalue;
	}

	public void unRegisterMBean(String className) {
		this.beanContainer.getMBeanRepository().unRegisterMBean(className);
	}

	/**
	 * The create permission carries the constructor parameters, so a policy can judge by them. An
	 * AccessControlException from inside the action is rethrown without logging, unlike the other
	 * methods.
	 */
	public MOID create(final MOID moid, final Object[] params, final String[] sigs) throws OperationException, MBeanException {
		if (cat.isDebugEnabled()) {
			cat.debug("CREATE MBean " + moid); //NOPMD
		}
		assertNotNull(moid, "create");
		if (SubjectUtil.hasSubject()) {
			Permission perm = new MBeanPermission(moid, params, "create");
			AxxAccessController.getAccessController().checkAuditablePermission(perm);
		}
		final ManagementOperations mo = this.getMO(moid);
		final PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
			public Object run() throws Exception {
				return mo.create(moid, params, sigs);
			}
		};
		MOID retvalue = null;
		try {
			retvalue = (MOID) SubjectUtil.doActionAs(action, getSystemSubject());
		} catch (SystemException e) {
			throw e;
		} catch (MBeanException e) {
			throw e;
		} catch (AccessControlException ae) {
			throw ae;
		} catch (Throwable e) {
			cat.error("Create of " + moid + " failed", e);
			OperationException ex = new OperationException("create failed");
			ex.initCause(e);
			throw ex;
		}
		return retvalue;
	}

	/**
	 * The delete permission is class- and instance-level only, with no attribute or parameter
	 * detail.
	 */
	public void delete(final MOID moid) throws OperationException {
		if (cat.isDebugEnabled()) {
			cat.debug("DELETE MBean " + moid);
		}
		assertNotNull(moid, "delete");
		if (SubjectUtil.hasSubject()) {
			Permission perm = new MBeanPermission(moid, "delete");
			AxxAccessController.getAccessController().checkAuditablePermission(perm);
		}
		final ManagementOperations mo = this.getMO(moid);
		final PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
			public Object run() throws Exception {
				mo.delete(moid);
				return null;
			}
		};
		try {
			SubjectUtil.doActionAs(action, getSystemSubject());
		} catch (SystemException e) {
			throw e;
		} catch (AccessControlException ae) {
			cat.error("delete", ae);
			throw ae;
		} catch (Throwable e) {
			cat.error("delete", e);
			OperationException ex = new OperationException("delete failed");
			ex.initCause(e);
			throw ex;
		}
	}

	/**
	 * Tables are special-cased. An addRow* method is checked as "create" and a deleteRow* method
	 * as "delete", against the row class, and editRows goes to invokeEditRows. For example,
	 * addRowX on a table whose RowClassname is R checks an invoke permission with method "create"
	 * on MOID(R, "NA", same resource). The call itself runs directly, in the caller's own context
	 * rather than as the system subject, and its exceptions are not wrapped.
	 */
	public Object invoke(MOID moid, String method, Object[] args, String[] sigs) throws OperationException, MBeanException {
		assertNotNull(moid, "invoke");
		MOID checkedMOID = moid;
		String checkMethod = null;
		// The classname is null-checked first because a MOID can carry a null classname, as
		// getEquipmentType shows.
		if (moid.getClassname() != null && moid.getClassname().equals("no.dravivio.mgt.AxxMBTable")) {
			// Row operations are checked against the row class' permissions
			if (method.startsWith("addRow")) {
				checkMethod = "create";
			} else if (method.startsWith("deleteRow")) {
				checkMethod = "delete";
			} else if (method.equals("editRows")) {
				return this.invokeEditRows(moid, method, args, sigs);
			}
			if (checkMethod != null) {
				// Goes through getAttribute, so reading RowClassname is itself permission-checked.
				String rowClassName = (String) this.getAttribute(moid, "RowClassname");
				checkedMOID = new MOID(rowClassName, "NA", moid.getResourceId());
			}
		}
		// Any other method, on a table or not, is checked under its own name.
		if (checkMethod == null) {
			checkMethod = method;
		}
		MBeanPermission perm = new MBeanPermission(checkedMOID, checkMethod, args, "invoke");
		perm.setMethod(checkMethod);

		if (SubjectUtil.hasSubject()) {
			AxxAccessController.getAccessController().checkAuditablePermission(perm);
		}
		final ManagementOperations mo = this.getMO(moid);
		Object retvalue = mo.invoke(moid, method, args, sigs);
		// Audited only after mo.invoke returns normally.
		AxxAccessController.getAccessController().audit(perm);
		return retvalue;
	}

	/**
	 * Expects args[0] to be a MoAttributeList array, one entry per row. Each entry becomes a write
	 * permission on that row's MOID and attributes. All are checked together before the invoke and
	 * audited together after it.
	 */
	private Object invokeEditRows(MOID moid, String method, Object[] args, String[] sigs) throws OperationException, MBeanException {
		MoAttributeList[] lists = (MoAttributeList[]) args[0];
		Permission[] perms = new MBeanPermission[lists.length];
		for (int i = 0; i < lists.length; i++) {
			perms[i] = new MBeanPermission(lists[i].getMOID(), lists[i].getAttributeList(), "write");
		}
		if (SubjectUtil.hasSubject()) {
			AxxAccessController.getAccessController().checkAuditablePermission(perms);
		}
		final ManagementOperations mo = this.getMO(moid);
		Object retvalue = mo.invoke(moid, method, args, sigs);
		AxxAccessController.getAccessController().audit(perms);
		return retvalue;
	}

	/**
	 * Resolves the resource from the first path element's MOID, so the path must hold at least one
	 * element. Results are filtered for the caller only after the query has run as the system
	 * subject.
	 */
	public MOIDList queryMBeans(final QueryPath qp) {
		QueryPathElement elt = qp.getQueryPathElements()[0];
		final MOID fromMoid = elt.getElementMOID();
		final ManagementOperations mo = this.getMO(fromMoid);
		final PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
			public Object run() throws Exception {
				return mo.queryMBeans(qp);
			}
		};
		MOIDList retvalue = null;
		try {
			retvalue = (MOIDList) SubjectUtil.doActionAs(action, getSystemSubject());
		} catch (OperationException e) {
			throw e;
		} catch (SystemException se) {
			throw se;
		} catch (Throwable e) {
			cat.error("queryMBeans", e);
			OperationException ex = new OperationException("queryMBeans failed");
			ex.initCause(e);
			throw ex;
		}
		// filterAccess removes entries from this same list object, which is then returned.
		if (SubjectUtil.hasSubject()) {
			this.filterAccess(retvalue);
		}
		return retvalue;
	}

	/**
	 * Same flow as the QueryPath form, but starting from a MOID and with the null guard applied.
	 */
	public MOIDList queryMBeans(final MOID moid) {
		assertNotNull(moid, "queryMBeans");
		final ManagementOperations mo = this.getMO(moid);
		final PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
			public Object run() throws Exception {
				return mo.queryMBeans(moid);
			}
		};
		MOIDList retvalue = null;
		try {
			retvalue = (MOIDList) SubjectUtil.doActionAs(action, getSystemSubject());
		} catch (OperationException e) {
			throw e;
		} catch (SystemException se) {
			throw se;
		} catch (Throwable e) {
			cat.error("queryMBeans:" + moid, e);
			OperationException ex = new OperationException("queryMBeans failed");
			ex.initCause(e);
			throw ex;
		}
		if (SubjectUtil.hasSubject()) {
			this.filterAccess(retvalue);
		}
		return retvalue;
	}

	/**
	 * Makes no permission check, no filtering and no switch to the system subject; the resource's
	 * iterator is returned directly. A null MOID ends in getMO's AxxRuntimeException.
	 */
	public AxxIterator queryMBeans(MOID moid, QueryExp exp) {
		final ManagementOperations mo = this.getMO(moid);
		return mo.queryMBeans(moid, exp);
	}

	/**
	 * Drops every MOID the caller lacks class-level read permission for, using the iterator's
	 * remove, so the list must support removal.
	 */
	private void filterAccess(MOIDList list) {
		Iterator iter = list.iterator();
		while (iter.hasNext()) {
			MOID moid = (MOID) iter.next();
			Permission p = new MBeanPermission(moid, "read");
			if (!AxxAccessController.getAccessController().isAllowed(p)) {
				iter.remove();
				if (cat.isDebugEnabled()) {
					// Throws and catches a fresh exception only to attach the current stack trace
					// to the debug message, showing where the filtering took place.
					try {
						throw (new Exception());
					} catch (Exception e) {
						cat.debug("Filtered out " + moid, e);
					}
				}
			}
		}
	}

	/**
	 * Delegates to the handler set in init; no permission check happens here.
	 */
	public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback) throws IllegalArgumentException {
		notificationHandler.addNotificationListener(listener, filter, handback);
	}

	public void removeNotificationListener(NotificationListener listener) {
		notificationHandler.removeNotificationListener(listener);
	}

	/**
	 * The lookups follow a fixed order: notification handler, resource locator, then container.
	 * Each property names the service to look up, and its default equals the property key itself,
	 * so with an empty configuration the services are looked up as "NotificationHandler",
	 * "ResourceLocator" and "MBeanContainer".
	 */
	public void init(Properties properties) {
		super.init(properties);
		String handlerName = properties.getProperty("NotificationHandler", "NotificationHandler");
		ServiceLocator locator = ServiceLocator.getInstance();
		NotificationHandler handler = (NotificationHandler) locator.lookup(handlerName, true);

		this.setNotificationHandler(handler);
		String resLocatorName = properties.getProperty("ResourceLocator", "ResourceLocator");
		ResourceLocator resLocator = (ResourceLocator) locator.lookup(resLocatorName, true);
		this.setResourceLocator(resLocator);
		String containerName = properties.getProperty("MBeanContainer", "MBeanContainer");
		this.beanContainer = (MBeanContainer) locator.lookup(containerName, true);
	}

	/**
	 * The feature methods pass straight to the container, with no permission checks.
	 */
	public FeatureList getFeatures(MOID moid, boolean onlyEnabled) {
		return this.beanContainer.getFeatures(moid, onlyEnabled);
	}

	public Feature getFeature(MOID moid, String featureKey) {
		return this.beanContainer.getFeature(moid, featureKey);
	}

	public void setFeatureEnabled(MOID moid, String featureKey, boolean enableStatus) {
		this.beanContainer.setFeatureEnabled(moid, featureKey, enableStatus);
	}

	public boolean isEnabled(MOID moid, String featureKey) {
		return this.beanContainer.isEnabled(moid, featureKey);
	}

	/**
	 * A MOID holding only the resource id is enough for getMO, which routes by resource alone.
	 */
	public String getEquipmentType(final RID rid) {
		ManagementOperations mo = this.getMO(new MOID(null, null, rid));
		return mo.getEquipmentType(rid);
	}

	/**
	 * Resolution uses only the MOID's resource id; the classname and the rest of the MOID play no
	 * part. A null MOID throws AxxRuntimeException.
	 */
	private ManagementOperations getMO(MOID moid) {
		if (moid != null) {
			RID rid = moid.getResourceId();
			return this.theResourceLocator.getResource(rid);
		}
		throw new AxxRuntimeException("Cannot resolve management operations for null MOID");
	}

	private void setNotificationHandler(NotificationHandler notifHandler) {
		this.notificationHandler = notifHandler;
	}

	private void setResourceLocator(ResourceLocator theLocator) {
		this.theResourceLocator = theLocator;
	}

	/**
	 * A null or empty batch does nothing. Every operation is permission-checked before any
	 * executes, so one denial stops the whole batch. A single-resource batch runs once. Otherwise
	 * sub-batches run in order. In fail-fast mode the first error stops the rest; in other modes
	 * all sub-batches run and the first error is thrown at the end.
	 */
	public void executeBatch(Batch batch) throws SystemException {
		if (batch != null && !batch.isEmpty()) {
			checkPermissions(batch);
			if (isSameResource(batch)) { // Only a single
				// transaction
				execute(batch);
			} else { // Batch spans over multiple resources
				// Must execute one batch per resource
				// Throw the first exception after processing all batches
				SystemException exceptionToThrow = null;
				// For example, operations on resources R1, R1, R2, R1 give three sub-batches,
				// [R1,R1], [R2] and [R1], run in that order.
				Batch[] batches = createSubBatches(batch);
				for (int i = 0; i < batches.length; i++) {
					Batch b = batches[i];
					try {
						execute(b);
					} catch (SystemException e) {
						if (batch.getOperationMode() == Batch.OPMODE_FAIL_FAST) {
							throw e;
						} else {
							if (exceptionToThrow == null) {
								exceptionToThrow = e;
							}
						}
					}
				}
				if (exceptionToThrow != null) {
					throw exceptionToThrow;
				}
			}
		}
	}

	/**
	 * Splits the batch into sub-batches of consecutive operations on the same resource.
	 */
	private Batch[] createSubBatches(Batch batch) {
		List subBatchList = new ArrayList();
		int size = batch.size();
		List batchList = batch.getBatchList();
		Batch subBatch = new Batch(batch.getOperationMode());
		subBatchList.add(subBatch);
		BatchOp curOp = (BatchOp) batchList.get(0);
		subBatch.addBatchOperation(curOp);
		for (int i = 1; i < size; i++) {
			BatchOp tmpOp = (BatchOp) batchList.get(i);
			if (curOp.getRID().equals(tmpOp.getRID())) {
				subBatch.addBatchOperation(tmpOp);
			} else {
				subBatch = new Batch(batch.getOperationMode());
				subBatchList.add(subBatch);
				subBatch.addBatchOperation(tmpOp);
			}
			curOp = tmpOp;
		}
		return (Batch[]) subBatchList.toArray(new Batch[subBatchList.size()]);
	}

	/**
	 * The whole batch is routed by its first operation's MOID, so the caller must pass a batch for
	 * one resource. Any SystemException passes through, and any other Throwable becomes an
	 * ApplicationException. That this method throws SystemException with no throws clause means
	 * the type is unchecked.
	 */
	private void execute(final Batch batch) {
		BatchOp op = batch.getBatchList().get(0);
		MOID moid = op.getMoid();
		final ManagementOperations mo = this.getMO(moid);
		final PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
			public Object run() throws Exception {
				mo.executeBatch(batch);
				return null;
			}
		};
		try {
			SubjectUtil.doActionAs(action, getSystemSubject());
		} catch (Throwable e) {
			SystemException se = null;
			if (e instanceof SystemException) {
				se = (SystemException) e;
			} else {
				se = new ApplicationException("General error during batch operation", e);
			}
			throw se;
		}
	}

	/**
	 * Returns true if all operations in the batch target the same resource.
	 */
	private boolean isSameResource(Batch batch) {
		List batchList = batch.getBatchList();
		int size = batchList.size();
		RID rid = null;
		for (int i = 0; i < size; i++) {
			BatchOp op = (BatchOp) batchList.get(i);
			if (i > 0) {
				RID tmpRid = op.getMoid().getResourceId();
				if (!rid.equals(tmpRid)) {
					return false;
				}
			}
			rid = op.getMoid().getResourceId();
		}
		return true;
	}

	/**
	 * Checks the permissions of every operation in the batch when a subject is present.
	 */
	private void checkPermissions(Batch batch) {
		if (SubjectUtil.hasSubject()) {
			List batchList = batch.getBatchList();
			Iterator iter = batchList.iterator();
			while (iter.hasNext()) {
				BatchOp op = (BatchOp) iter.next();
				chechBatchOperationPermissions(op);
			}
		}
	}

	/**
	 * Checks the permission of a single batch operation.
	 * 
	 * @throws PermissionException if the operation is not allowed
	 */
	private void chechBatchOperationPermissions(BatchOp op) throws PermissionException {
		MOID moid = null;
		try {
			switch (op.getType()) {
			case BatchOp.CREATE: {
				BatchCreate createOp = (BatchCreate) op;
				moid = createOp.getMoid();
				AttributeList params = createOp.getAttributeList();
				MBeanPermission perm = new MBeanPermission(moid, params, "create");
				AxxAccessController.getAccessController().checkAuditablePermission(perm);
				break;
			}
			case BatchOp.DELETE: {
				BatchDelete deleteOp = (BatchDelete) op;
				moid = deleteOp.getMoid();
				MBeanPermission perm = new MBeanPermission(moid, "delete");
				AxxAccessController.getAccessController().checkAuditablePermission(perm);
				break;
			}
			case BatchOp.SET: {
				BatchSet setOp = (BatchSet) op;
				MoAttributeList attributes = setOp.getAttributes();
				moid = attributes.getMOID();
				AttributeList params = attributes.getAttributeList();
				MBeanPermission perm = new MBeanPermission(moid, params, "write");
				AxxAccessController.getAccessController().checkAuditablePermission(perm);
				break;
			}
			case BatchOp.INVOKE: {
				BatchInvoke invokeOp = (BatchInvoke) op;
				String checkMethod = invokeOp.getMethod();
				moid = invokeOp.getMoid();
				Object[] args = invokeOp.getArgs();
				MBeanPermission perm = new MBeanPermission(moid, checkMethod, args, "invoke");
				perm.setMethod(checkMethod);
				AxxAccessController.getAccessController().checkAuditablePermission(perm);
				break;
			}
			case BatchOp.GET: {
				BatchGet getOp = (BatchGet) op;
				String[] attrs = getOp.getAttributes();
				moid = getOp.getMoid();
				for (int i = 0; i < attrs.length; i++) {
					String att = attrs[i];
					Permission perm = new MBeanPermission(moid, att, "read");
					AxxAccessController.getAccessController().checkAuditablePermission(perm);
				}
				break;
			}
			default: {
				throw new RuntimeException("Batch operation not recognized");
			}
			}
		} catch (AccessControlException e) {
			PermissionException pe = new PermissionException("Insufficient permissions to execute batch operation", e);
			pe.setPermission(e.getPermission());
			op.setException(pe);
			throw pe;
		}

	}

	/**
	 * The hierarchy queries pass straight to the container's repository, with no permission
	 * checks.
	 */
	public Set getDescendants(String classname) {
		return this.beanContainer.getMBeanRepository().getDescendants(classname);
	}
	public Set getDescendants(MOID m) {
		return this.beanContainer.getMBeanRepository().getDescendants(m);
	}
	public Set getAncestors(String classname) {
		return this.beanContainer.getMBeanRepository().getAncestors(classname);
	}
	public Set getAncestors(MOID child) {
		return this.beanContainer.getMBeanRepository().getAncestors(child);
	}
	public boolean isInstanceOf(MOID name, String className) {
		return this.beanContainer.getMBeanRepository().isInstanceOf(name, className);
	}

	/**
	 * Answers yes or no without throwing or auditing, and it checks even when no caller subject
	 * exists. An operation type not listed leaves the action as the empty string, which is still
	 * passed to MBeanPermission.
	 */
	public boolean isAuthorized(MOID moid, ManagementOperations.OperationType opType, String name, Object[] args) {
		String action = "";
		if (opType == ManagementOperations.OperationType.SET) {
			action = "write";
		} else if (opType == ManagementOperations.OperationType.GET) {
			action = "read";
		} else if (opType == ManagementOperations.OperationType.INVOKE) {
			action = "invoke";
		} else if (opType == ManagementOperations.OperationType.CREATE) {
			action = "create";
		} else if (opType == ManagementOperations.OperationType.DELETE) {
			action = "delete";
		}
		MBeanPermission perm = new MBeanPermission(moid, name, args, action);
		return AxxAccessController.getAccessController().isAllowed(perm);
	}
}
