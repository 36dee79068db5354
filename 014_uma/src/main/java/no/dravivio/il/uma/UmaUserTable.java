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

/**
 * Table of the users on one resource. Rows are UmaUser MBeans keyed by user name and are rebuilt
 * from the resource on every getRows call.
 */
public class UmaUserTable extends DefaultMo implements UmaUserTableMBean
{
  /* (non-Javadoc)
   * @see no.dravivio.mgt.Mo#addRow(no.dravivio.mgt.AttributeList)
   */
  public MOID addRow(AttributeList alist) throws MBeanException, OperationException
  {
        // Category is required. A null or non-Integer value fails at the unboxing below and ends
        // as an OperationException.
        String username = (String)alist.getValue("Username");
        String pw=(String)alist.getValue("Password");
        AxxEnum cat=(AxxEnum)alist.getValue("Category");
        Boolean trapsEnabled = (Boolean) alist.getValue("TrapsEnabled");
        
        try
    {
          UmaClient c = UmaClient.getClient(getId().getResourceId().getId());
          // The user is created on the resource before the row is registered, and the returned
          // user's id names the row.
          UmaClient.User u = c.addUser(username, pw,((Integer)cat.getValue()).intValue(),trapsEnabled);

        MOID m = new MOID(this.getRowClassname(), u.getId(), getId().getResourceId());
        try
        {
          // A registration failure is swallowed. The user then exists on the resource and m is
          // still returned, and the next getRows recreates the row.
          context.getManagementServer().create(m, null, null); 
        }
        catch (Exception e)
        {
        }
          return m;
        }catch (IOException e){
          throw new RemoteException("Unable to add user '" + username + "'\nMessage: " + e.getMessage(), e);
        }catch (ApplicationException e){
          // Passed through unchanged so its message is not wrapped again.
          throw e;
        }catch (Exception e){
          throw new OperationException("Unable to add user '" +
                         username + "'.\nMessage: " + e.getMessage(),e);
        }
  }

  /* (non-Javadoc)
   * @see no.dravivio.mgt.Mo#addRows(no.dravivio.mgt.AttributeList[])
   */
  public AxxIterator addRows(AttributeList[] attLists) throws MBeanException, OperationException
  {
    List l = new ArrayList();
    for (int i = 0; i < attLists.length; i++)
    {
      // Each row is created and then read back. A failure stops the loop, and users already
      // created stay on the resource.
      MOID m = addRow(attLists[i]);

      AttributeList al = context.getManagementServer().getAttributes(m, new String[]{"Username", "Category", "Password", "TrapsEnabled"});
      // The returned attributes also carry the row's MOID under "Id".
      al.add("Id", m);
      
      l.add(new MoAttributeList(m, al));
    }
    return new AxxIteratorWrapper(l);
  }

  public void clear() throws MBeanException, OperationException
  {
    MOIDList ml = context.getManagementServer().queryMBeans(new MOID(getRowClassname(), null, getId().getResourceId()));
    Iterator iter = ml.iterator();
    while (iter.hasNext())
      deleteRow((MOID)iter.next());
  }

  /**
   * This method deletes the given user from the UMA.
   * 
   * @param m The <code>MOID</code> of the user.
   * @throws OperationException If the user cannot be deleted.
   * 
   * @see no.dravivio.mgt.Mo#deleteRow(no.dravivio.mgt.MOID)
   */
  public void deleteRow(MOID m) throws MBeanException, OperationException
  {
        try
        {
          // Without a client for the row's resource nothing is deleted on either side, and no
          // exception is thrown.
          if (UmaClient.isClientOf(m.getResourceId().getId())){
            UmaClient.getClient(m.getResourceId().getId()).removeUser(m.getObjectId().getId());
            context.getManagementServer().delete(m);
          }
        }catch (IOException e){
          throw new RemoteException("Unable to delete user '" + m.getObjectId().getId() + "'.\nMessage: " +
                         e.getMessage(),e);
        }catch (ApplicationException e){
          throw e;
        }catch (Exception e){
          throw new OperationException("Unable to delete user '" + m.getObjectId().getId() + "'.\nMessage: " +
                         e.getMessage(),e);
        }
  }

  /* (non-Javadoc)
   * @see no.dravivio.mgt.Mo#deleteRows(no.dravivio.mgt.MOIDList)
   */
  public AxxIterator deleteRows(MOIDList toDelete) throws MBeanException, OperationException
  {
    List l = new ArrayList();
    // Same check on the table's own resource. Without a client, nothing is deleted and the result
    // is empty.
    if (UmaClient.isClientOf(getId().getResourceId().getId()))
        {
          Iterator iter = toDelete.iterator();
          while (iter.hasNext())
          {
            MOID mo = (MOID) iter.next();
            deleteRow(mo);
            l.add(mo);
          }
        }
    return new AxxIteratorWrapper(l);
  }

  /* (non-Javadoc)
   * @see no.dravivio.mgt.Mo#editRows(no.dravivio.mgt.MoAttributeList[])
   */
  public AxxIterator editRows(MoAttributeList[] toEdit) throws MBeanException, OperationException
  {
    List l = new ArrayList();

    for (int i = 0; i < toEdit.length; i++)
    {
        l.add(editUserAttributes(toEdit[i]));
    }

    return new AxxIteratorWrapper(l);
  }


  /**
   * Method for editing <code>User</code>s attributes, such as password or traps enabled. The list of
   * attributes contains attributes that represents the edited values.
   *
   * @param l The list of edited attribute values.
   * @return Updated list of values.
   * @throws MBeanException If the operation fails.
   * @throws OperationException If the valus cannot be edited.
   */
  private MoAttributeList editUserAttributes(MoAttributeList l)
    throws MBeanException, OperationException
  {

    // Starts empty so the error messages below have a value even if reading the MOID fails.
    String username="";
    try{

        username=l.getMOID().getObjectId().getId();
        UmaClient c = UmaClient.getClient(getId().getResourceId().getId());
        UmaClient.User u = c.getUser(username);

        // The input list itself is completed with Id, Username, Category, Password and
        // TrapsEnabled and returned as the full row.
        l.add("Id", l.getMOID());
        l.add("Username", username);
        Object category=context.getManagementServer().getAttribute(l.getMOID(), "Category");
        l.add("Category", category);

        String pw=(String)l.getValue("Password");
        // The password is changed only when one is supplied. Either way the returned value is the
        // mask, never the new password.
        if (null!=pw)
        {
          c.changePassword(username, (String) l.getValue("Password"));
          l.set("Password", UmaUser.passwordString);
        }
        else
          l.add("Password", UmaUser.passwordString);
        
        Attribute att=l.getAttribute("TrapsEnabled");
        // TrapsEnabled is sent only when present. When absent, the current value read from the
        // resource is reported instead.
        if (null!=att)
        {
          Boolean te = (Boolean)att.getValue();
          c.changeTrapsEnabled(username,te);
          u.setTrapsEnabled(te);
        }
        else
          l.add("TrapsEnabled", new Boolean(u.getTrapsEnabled()));
        
        return l;
    }catch (IOException e){
      throw new RemoteException("Unable to edit user '" + username + "'\nMessage: " +
                                e.getMessage(),e);
    }catch (ApplicationException e){
      throw e;
    }catch (Exception e){
        throw new OperationException("Unable to edit user '" + username + "'.\nMessage: " +
                                     e.getMessage(),e);
    }
  }


  /* (non-Javadoc)
   * @see no.dravivio.mgt.Mo#getAccess()
   */
  public int getAccess()
  {
    return 3;
  }

  /* (non-Javadoc)
   * @see no.dravivio.mgt.Mo#getAttributes(java.lang.String[])
   */
  public AxxIterator getAttributes(String[] fields)
  {
    // Returns the whole table, the same as getRowIterator.
    return getRowIterator(fields);
  }

  /* (non-Javadoc)
   * @see no.dravivio.mgt.Mo#getBatchSize()
   */
  public int getBatchSize()
  {
    return 1;
  }

  /* (non-Javadoc)
   * @see no.dravivio.mgt.Mo#getDefaultValues()
   */
  public Map getDefaultValues()
  {
    return null;
  }

  /* (non-Javadoc)
   * @see no.dravivio.mgt.Mo#getRowClassname()
   */
  public String getRowClassname()
  {
    return UmaUser.class.getName();
  }

  /* (non-Javadoc)
   * @see no.dravivio.mgt.Mo#getRowIterator(java.lang.String[])
   */
  public AxxIterator getRowIterator(String[] fields)
  {
    return getRowIterator(fields, true);
  }

  /* (non-Javadoc)
   * @see no.dravivio.mgt.Mo#getRowIterator(java.lang.String[], boolean)
   */
  public AxxIterator getRowIterator(String[] fields, boolean throwException)
  {
    ManagementServer server = context.getManagementServer();

    List l = new ArrayList();
    try
    {
      MOID[] rows = getRows();
      for (int i = 0; i < rows.length; i++)
      {
        MOID moid = rows[i];
        MoAttributeList moList = new MoAttributeList(moid);
        AttributeList atts = server.getAttributes(moid, fields);
        moList.addAll(atts);
        l.add(moList);
      }
    }
    catch (Exception e)
    {
      if (throwException)
      {
        if (e instanceof RuntimeException)
        {
          throw (RuntimeException) e;
        }
        else
        {
          throw new ApplicationException("Get row iterator", e);
        }
      }
      else
      {
        return new EmptyIterator();
      }
    }

    return new AxxIteratorWrapper(l);
  }

  /**
   * This method returnes the <code>User</code>s configured on the UMA. Fills the
   * table with the results.
   * 
   * @return The <code>User</code>s configured on the UMA.
   * @see no.dravivio.mgt.Mo#getRows()
   */
  public synchronized MOID[] getRows()
  {
    try
    {
      // Every registered user row of this resource is removed first, so users gone from the
      // resource also vanish from the table.
      MOIDList ml = context.getManagementServer().
          queryMBeans(new MOID(getRowClassname(), null, getId().getResourceId()));
      Iterator iter = ml.iterator();
      while (iter.hasNext())
      {
        MOID mo = (MOID) iter.next();
        context.getManagementServer().delete(mo);
      }

      // Create MOID's from received users
      List users = getUsers();
      if (null!=users)
      {
        MOID[] rows = new MOID[users.size()];
        Iterator iter1 = users.iterator();
        UmaClient.User u;
        for (int i=0;i < rows.length; i++)
        {
          u = (UmaClient.User) iter1.next();
          rows[i] = new MOID(getRowClassname(), u.getId(), getId().getResourceId());
          try
          {
            // create's result replaces the built MOID. If create throws, the built MOID stays in
            // the array.
            rows[i] = context.getManagementServer().create(rows[i], null, null);
          }
          catch (Exception e)
          {
          }
        }
        return rows;
      }

    }
    catch (UmaException ue)
    {
      // UmaException maps to RemoteException and IOException maps to CommunicationException.
      throw new RemoteException("get rows", ue);
    }
    catch (IOException ioe)
    {
      throw new CommunicationException("get rows",ioe);
    }

    // Reached only when getUsers returns null.
    return new MOID[]{};
  }

  /*
   * @see no.dravivio.mgt.Mo#getRowsConstraint()
   */
  public AxxIntConstraint getRowsConstraint()
  {
    return null;
  }


  /**
   * This method retrieves the Users configured on the uma.
   * <p>
   * For a subject with the "NetworkAdministrator" role only users of category 4 are returned.
   *
   * @return A list of <code>User</code> objects, or <code>null</code>
   * @throws IOException if any communication errors occur.
   */
  private List getUsers() throws IOException
  {
    UmaClient umaClient = UmaClient.getClient(getId().getResourceId().getId());

    List ul = umaClient.listUsers();

    // A caller with the NetworkAdministrator role sees only category 4 users. Other callers get
    // the list unfiltered.
    if (isOperator())
    {

      // keep only the users of category 4

      ArrayList l = new ArrayList();
      Iterator i = ul.iterator();
      UmaClient.User u;
      while (i.hasNext())
      {
        u = (UmaClient.User) i.next();
        if (u.getCategory() == 4)
        {
          l.add(u);
        }
      }

      return l;
    }

    return ul;
  }

  /**
   * Utility method for checking the role of the current user.
   *
   * @return <code>true</code> if the current user has a RolePrincipal with name "NetworkAdministrator".
   */
  private boolean isOperator()
  {
    // Looks at the principals of the current subject. Only a RolePrincipal whose name equals
    // "NetworkAdministrator" exactly, case included, counts.
    Set s = SubjectUtil.getSubject().getPrincipals();

    Iterator i = s.iterator();
    Principal p;
    while (i.hasNext())
    {
      p = (Principal) i.next();
      if (p instanceof RolePrincipal && p.getName().equals("NetworkAdministrator"))
      {
        return true;
      }
    }

    return false;
  }
}
