/*
 * Manages the users of a UMA resource as rows of a management table, where each row is an MBean
 * whose MOID holds the UMA user id and this table's resource id. Adds, edits and deletes call the
 * UmaClient for the resource first and then mirror the change in the management server. getRows
 * deletes and recreates every row MBean from the current UMA user list on each call, and every
 * attribute read goes through it, so reads follow the UMA rather than stored rows. A subject
 * holding the NetworkAdministrator role sees only category 4 users.
 */
package no.dravivio.il.uma;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.EmptyIterator;
import no.dravivio.common.as.SubjectUtil;
import no.dravivio.common.msg.ApplicationException;
import no.dravivio.common.msg.CommunicationException;
import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.security.RolePrincipal;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxIntConstraint;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.DefaultMo;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.OperationException;

public class UmaUserTableExtended extends DefaultMo implements UmaUserTableMBean {

    /* (non Javadoc)
     * @see no.dravivio.il.uma.UmaUserTableMBean#addRow(no.dravivio.mgt.AttributeList)
     */
    public MOID addRow(AttributeList alist) throws MBeanException, OperationException {
        // These values are cast outside the try block, so a value of the wrong type escapes as a
        // ClassCastException before the UMA is contacted.
        String username = (String)alist.getValue("Username");
        String newpw = (String)alist.getValue("NewPassword");
        String confpw = (String)alist.getValue("ConfirmPassword");
        // Both password fields must be present and non-empty. For example, NewPassword "a" with
        // ConfirmPassword "" is rejected here, and "a" with "b" is rejected by the equality check
        // below.
        if (null == newpw || null == confpw || newpw.length() == 0 || confpw.length() == 0) {
            throw new OperationException("Missing new password and confirm password!");
        }
        if (!newpw.equals(confpw)) {
            throw new OperationException("New password and confirm password are not equal!");
        }
        // A missing Category leaves cat null, so the addUser call throws inside the try and the
        // generic handler turns that into an OperationException.
        AxxEnum cat = (AxxEnum)alist.getValue("Category");
        Boolean trapsEnabled = (Boolean)alist.getValue("TrapsEnabled");

        try {
            UmaClient c = UmaClient.getClient(getId().getResourceId().getId());
            UmaClient.User u = c.addUser(username, newpw, (Integer)cat.getValue(), trapsEnabled);
            // The row MOID uses the id returned by the UMA, not the username that was passed in.
            MOID m = new MOID(getRowClassname(), u.getId(), getId().getResourceId());
            try {
                // Registering the MBean is best effort: if create fails, the user still exists in
                // the UMA and the MOID is returned, and the next getRows recreates the MBean
                // anyway.
                context.getManagementServer().create(m, null, null);
            } catch (Exception e) {
                // ignore this exception and return the MOID
            }
            return m;
        } catch (IOException e) {
            // IOException becomes a RemoteException, ApplicationException passes through
            // unchanged, and any other failure is wrapped in an OperationException that names the
            // user.
            throw new RemoteException("Unable to add user '" + username + "'\nMessage: "
                    + e.getMessage(), e);
        } catch (ApplicationException e) {
            throw e;
        } catch (Exception e) {
            throw new OperationException("Unable to add user '" + username + "'.\nMessage: "
                    + e.getMessage(), e);
        }
    }

    /* (non Javadoc)
     * @see no.dravivio.il.uma.UmaUserTableMBean#addRows(no.dravivio.mgt.AttributeList[])
     */
    public AxxIterator addRows(AttributeList[] attLists) throws MBeanException, OperationException {
        // Rows are added one at a time and read back from the server. If one addRow throws, the
        // earlier users stay added and no iterator is returned.
        List l = new ArrayList();
        for (int i = 0; i < attLists.length; i++) {
            MOID m = addRow(attLists[i]);
            // make a MO attribute list
            AttributeList al = context.getManagementServer().getAttributes(m,
                    new String[] { "Username", "Category", "OldPassword", "TrapsEnabled" });
            // Id holds the row's MOID as an attribute value, next to the four attributes fetched
            // from the server.
            al.add("Id", m);
            l.add(new MoAttributeList(m, al));
        }
        return new AxxIteratorWrapper(l);
    }

    /**
     * Deletes all users from the table.
     */
    public void clear() throws MBeanException, OperationException {
        // The query MOID fixes the row class and this resource and leaves the object id null. Each
        // match goes through deleteRow, so users are removed from the UMA as well as from the
        // server.
        MOIDList ml = context.getManagementServer().queryMBeans(
                new MOID(getRowClassname(), null, getId().getResourceId()));
        Iterator iter = ml.iterator();
        while (iter.hasNext()) {
            deleteRow((MOID) iter.next());
        }
    }

    /* (non Javadoc)
     * @see no.dravivio.il.uma.UmaUserTableMBean#deleteRow(no.dravivio.mgt.MOID)
     */
    public void deleteRow(MOID m) throws MBeanException, OperationException {
        try {
            // If the MOID's resource has no UmaClient, neither the UMA user nor the MBean is
            // removed, and no error is raised.
            if (UmaClient.isClientOf(m.getResourceId().getId())) {
                // The UMA user is removed before the MBean, so a failing removeUser leaves the row
                // registered in the server.
                UmaClient.getClient(m.getResourceId().getId()).removeUser(m.getObjectId().getId());
                context.getManagementServer().delete(m);
            }
        } catch (IOException e) {
            throw new RemoteException("Unable to delete user '"
                    + m.getObjectId().getId()
                    + "'.\nMessage: " + e.getMessage(), e);
        } catch (ApplicationException e) {
            throw e;
        } catch (Exception e) {
            throw new OperationException("Unable to delete user '"
                    + m.getObjectId().getId()
                    + "'.\nMessage: " + e.getMessage(), e);
        }
    }

    /* (non Javadoc)
     * @see no.dravivio.il.uma.UmaUserTableMBean#deleteRows(no.dravivio.mgt.MOIDList)
     */
    public AxxIterator deleteRows(MOIDList toDelete) throws MBeanException, OperationException {
        List l = new ArrayList();
        // This check uses the table's own resource, while deleteRow checks each MOID's resource.
        // Every MOID is added to the result once deleteRow returns, even when deleteRow skipped
        // it, and the first failure stops the loop.
        if (UmaClient.isClientOf(getId().getResourceId().getId())) {
            Iterator iter = toDelete.iterator();
            while (iter.hasNext()) {
                MOID mo = (MOID) iter.next();
                deleteRow(mo);
                l.add(mo);
            }
        }
        return new AxxIteratorWrapper(l);
    }

    /* (non Javadoc)
     * @see no.dravivio.il.uma.UmaUserTableMBean#editRows(no.dravivio.mgt.MoAttributeList[])
     */
    public AxxIterator editRows(MoAttributeList[] toEdit) throws MBeanException, OperationException {
        List l = new ArrayList();
        for (int i = 0; i < toEdit.length; i++) {
            // Entries are edited in order. The first failure aborts the rest, and entries already
            // edited stay changed in the UMA.
            l.add(editUserAttributes(toEdit[i]));
        }
        return new AxxIteratorWrapper(l);
    }

    /**
     * Change a user's password.
     *
     * @param username
     * @param c
     *          Uma client instant which add/edit/delete the user in the UMA.
     * @param l
     *          Contains the user's password.
     * @throws IOException
     * @throws OperationException
     */
    private void changePassword(String username, UmaClient c, MoAttributeList l) throws IOException {
        try {
	        String oldPw = (String)l.getValue("OldPassword");
	        String newPw = (String)l.getValue("NewPassword");
	        String confPw = (String)l.getValue("ConfirmPassword");

	        // When no password field is sent, the three fields are only filled with a mask so the
	        // returned row shows them, and the UMA is not called.
	        if (oldPw == null && newPw == null && confPw == null) {
	            l.add("OldPassword", "********");
	            l.add("NewPassword", "********");
	            l.add("ConfirmPassword", "********");
	        } else {
	            // Once any password field is sent, OldPassword is required; for example, sending
	            // only NewPassword "x" fails here.
	            if (oldPw == null) {
	                throw new OperationException("Missing previous password!");
	            }
                    // check if new password is equal to confirm password.
	            if (newPw != null && confPw != null && !newPw.equals(confPw)) {
	                throw new OperationException("New password and confirm password are not equal!");
	            }
	            // old password given without a new password
	            if (oldPw != null && newPw == null && confPw == null) {
	                throw new OperationException("Missing new password and confirm password!");
	            }
	            // After the UMA accepts the change, the plain passwords in the list are replaced
	            // with the mask before the list is returned to the caller.
	            c.changePassword(username, oldPw, newPw, confPw);
	            l.set("OldPassword", "********");
	            l.set("NewPassword", "********");
	            l.set("ConfirmPassword", "********");
	        }
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Edit a users attributes in the UMA: the password and
     * <code>TrapsEnabled</code>.
     *
     * @param l
     * @throws MBeanException
     * @throws OperationException
     */
    private MoAttributeList editUserAttributes(MoAttributeList l) throws MBeanException, OperationException {
        // username starts as an empty string so the error messages below can still be built if
        // reading the MOID fails.
        String username = "";
        try {
            username = l.getMOID().getObjectId().getId();
            UmaClient c = UmaClient.getClient(getId().getResourceId().getId());
            // The user is fetched before any change so its current TrapsEnabled value can be
            // reported when the request leaves that field out.
            UmaClient.User u = c.getUser(username);
            // Id, Username and Category are filled in so the returned list is a complete row.
            // Category is read from the server MBean, not from the UMA user.
            l.add("Id", l.getMOID());
            l.add("Username", username);
            Object category = context.getManagementServer().getAttribute(l.getMOID(), "Category");
            l.add("Category", category);
            // The password is changed before traps, so a password error leaves TrapsEnabled
            // untouched in the UMA.
            changePassword(username, c, l);
            Attribute att = l.getAttribute("TrapsEnabled");
            // An explicit TrapsEnabled value is sent to the UMA and copied onto the fetched user
            // object; otherwise the user's current value is added to the row.
            if (null != att) {
                Boolean te = (Boolean) att.getValue();
                c.changeTrapsEnabled(username, te);
                u.setTrapsEnabled(te);
            } else {
                l.add("TrapsEnabled", new Boolean(u.getTrapsEnabled()));
            }
            return l;
        } catch (IOException e) {
            throw new RemoteException("Unable to edit user '"
                    + username + "'\nMessage: "
                    + e.getMessage(), e);
        } catch (ApplicationException e) {
            throw e;
        } catch (Exception e) {
            throw new OperationException("Unable to edit user '"
                    + username + "'.\nMessage: "
                    + e.getMessage(), e);
        }
    }

    /* (non Javadoc)
     * @see no.dravivio.mgt.AxxMBTable#getAccess()
     */
    public int getAccess() {
        return 3;
    }

    /* (non Javadoc)
     * @see no.dravivio.mgt.AxxMBTable#getAttributes(java.lang.String[])
     */
    public AxxIterator getAttributes(String[] fields) {
        return getRowIterator(fields);
    }

    public int getBatchSize() {
        return 1;
    }

    public Map getDefaultValues() {
        return null;
    }

    /* (non Javadoc)
     * @see no.dravivio.mgt.AxxMBTable#getRowClassname()
     */
    public String getRowClassname() {
        return UmaUser.class.getName();
    }

    /* (non Javadoc)
     * @see no.dravivio.mgt.AxxMBTable#getRowIterator(java.lang.String[])
     */
    public AxxIterator getRowIterator(String[] fields) {
        return getRowIterator(fields, true);
    }

    /**
     * @param throwException
     * @return the rows, or an empty iterator if an error occurs and
     * <code>throwException</code> is <code>false</code>.
     */
    public AxxIterator getRowIterator(String[] fields, boolean throwException) {
        ManagementServer server = context.getManagementServer();
        List l = new ArrayList();
        try {
            // getRows runs on every read, so all row MBeans are rebuilt from the UMA before their
            // attributes are fetched.
            MOID[] rows = getRows();
            for (int i = 0; i < rows.length; i++) {
                MOID moid = rows[i];
                MoAttributeList moList = new MoAttributeList(moid);
                AttributeList atts = server.getAttributes(moid, fields);
                moList.addAll(atts);
                l.add(moList);
            }
        } catch(Exception e) {
            // Runtime exceptions are rethrown as they are and checked ones are wrapped in an
            // ApplicationException. With throwException false, any failure returns an empty
            // iterator and the rows gathered so far are dropped.
            if (throwException) {
                if (e instanceof RuntimeException)
                    throw (RuntimeException)e;
                else
                    throw new ApplicationException("Get row iterator", e);
            } else {
                return new EmptyIterator();
            }
        }
        return new AxxIteratorWrapper(l);
    }

    /* (non Javadoc)
     * @see no.dravivio.mgt.AxxMBTable#getRows()
     */
    public synchronized MOID[] getRows() {
        // The method is synchronized so concurrent callers cannot interleave the
        // delete-and-recreate passes over this table's MBeans.
        try {
            // delete all rows (MBeans) of this resource from the management server
            MOIDList ml = context.getManagementServer().queryMBeans(new MOID(getRowClassname(), null, getId().getResourceId()));
            Iterator iter = ml.iterator();
            while (iter.hasNext()) {
                MOID mo = (MOID) iter.next();
                context.getManagementServer().delete(mo);
            }
            // get all users from the UMA
            List users = getUsers();
            // A null user list falls through to the empty array at the end.
            if (users != null) {
                MOID[] rows = new MOID[users.size()];
                Iterator iter1 = users.iterator();
                for (int i = 0; i < rows.length; i++) {
                    UmaClient.User u = (UmaClient.User) iter1.next();
                    rows[i] = new MOID(getRowClassname(), u.getId(), getId().getResourceId());
                    try {
                        // The MOID returned by create replaces the one built above. If create
                        // fails, the built MOID is kept, so the user is still listed.
                        rows[i] = context.getManagementServer().create(rows[i], null, null);
                    } catch (Exception e) {
                        // ignore this exception.
                    }
                }
                return rows;
            }
        } catch (UmaException e) {
            // UmaException is reported as a RemoteException and IOException as a
            // CommunicationException.
            throw new RemoteException("get rows", e);
        } catch (IOException e) {
            throw new CommunicationException("get rows", e);
        }
        return new MOID[0];
    }

    public AxxIntConstraint getRowsConstraint() {
        return null;
    }

    /**
     * Gets all the user from the uma
     *
     * @return All the users from the UMA. For operators only the users of
     *         category 4 are returned.
     * @throws IOException
     */
    private List getUsers() throws IOException {
        // gets the uma client
        UmaClient umaClient = UmaClient.getClient(getId().getResourceId().getId());
        // The filtering happens after the full list is fetched, so getRows and every read built on
        // it show only the users the current subject may see.
        List ul = umaClient.listUsers(); // list all users
        // if the user is an operator, only keep the users of category 4.
        if (isOperator()) {
            ArrayList l = new ArrayList();
            Iterator i = ul.iterator();
            while(i.hasNext()) {
                UmaClient.User u = (UmaClient.User)i.next();
                // Operators keep only users whose category equals 4; for example, users with
                // categories 1, 4 and 4 give a list of the two category 4 users.
                if (u.getCategory() == 4) {
                    l.add(u);
                }
            }
            return l;
        }
        return ul;
    }

    /**
     * Checks if we have logged in as an operator (NetworkAdministrator role).
     *
     * @return True if the user is an operator, false otherwise.
     */
    private boolean isOperator() {
        // Only a RolePrincipal whose name is exactly NetworkAdministrator counts; other principal
        // types with that name do not.
        Set s = SubjectUtil.getSubject().getPrincipals();
        Iterator i = s.iterator();
        while (i.hasNext()) {
            Principal p = (Principal) i.next();
            if (p instanceof RolePrincipal && p.getName().equals("NetworkAdministrator")) {
                return true;
            }
        }
        return false;
    }
}
