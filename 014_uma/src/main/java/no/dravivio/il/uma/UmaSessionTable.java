/*
 * Presents the live sessions of one resource as a management table whose rows are rebuilt from the
 * resource on every read. getRows drops every row registered for the resource and registers one
 * per session from the client, naming each row "userId-ip-community"; getRowIterator goes through
 * getRows and then reads each row's attributes from the management server. Deleting a row ends
 * that session on the resource before unregistering it, and refuses the caller's own session.
 * Adding and editing rows are not supported, and clear works on whatever rows the server currently
 * holds.
 */
package no.dravivio.il.uma;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.EmptyIterator;
import no.dravivio.common.msg.ApplicationException;
import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.val.AxxIntConstraint;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.DefaultMo;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.RID;

public class UmaSessionTable extends DefaultMo implements UmaSessionTableMBean
{
  /**
   * This operation is not supported.
   */
  public MOID addRow(AttributeList alist) throws MBeanException, OperationException
  {
        throw new UnsupportedOperationException("Not supported!");
  }

  /**
   * This operation is not supported
   * @see no.dravivio.mgt.AxxMBTableMBean#addRows(no.dravivio.mgt.AttributeList[])
   */
  public AxxIterator addRows(AttributeList[] attLists) throws MBeanException, OperationException
  {
    throw new UnsupportedOperationException("Not supported!");
  }

  /* (non-Javadoc)
   * @see no.dravivio.mgt.Mo#clear()
   */
  public void clear() throws MBeanException, OperationException
  {
    // The query names the row class and this table's resource. Each match goes through deleteRow, so every
    // session is ended on the resource as well as unregistered.
    MOIDList ml = context.getManagementServer().queryMBeans(new MOID(getRowClassname(), null, getId().getResourceId()));
    Iterator iter = ml.iterator();
    while (iter.hasNext())
      deleteRow((MOID) iter.next());
  }

  /**
   * Deletes a session and updates the underlying MBean.
   * 
   * @see no.dravivio.mgt.AxxMBTableMBean#deleteRow(no.dravivio.mgt.MOID)
   */
  public void deleteRow(MOID m) throws MBeanException, OperationException
  {
    try
    {
      String[] uip = m.getObjectId().getId().split("-",3);
      UmaClient uc = UmaClient.getClient(m.getResourceId().getId());
      UmaClient.Session cs = uc.getCurrentSession();
      // A row matching the caller's current session on all three parts is refused; that
      // OperationException is caught by the generic handler below and rethrown wrapped in the
      // delete message.
      if(cs.userId.equals(uip[0]) && cs.ip.equals(uip[1]) && cs.community.equals(uip[2]))
        throw new OperationException("You can not delete your own session!");
      // The session is ended on the resource before the row is unregistered, so a failing end call
      // leaves the row registered.
      uc.endSession(uip[0],uip[1],uip[2]);
      context.getManagementServer().delete(m);
    }
    catch (IOException ioexc)
    {     
      // Communication failures surface as RemoteException; any other failure becomes an
      // OperationException carrying the row id.
      throw new RemoteException("Unable to delete session '" + m.getObjectId().getId() + "'.\nMessage: " +
                     ioexc.getMessage(),ioexc);
    }catch(Exception exc){
      throw new OperationException("Unable to delete session '" + m.getObjectId().getId() + "'.\nMessage: " +
                     exc.getMessage(),exc);
    }
  }

  /* (non-Javadoc)
   * @see no.dravivio.mgt.Mo#deleteRows(no.dravivio.mgt.MOIDList)
   */
  public AxxIterator deleteRows(MOIDList toDelete) throws MBeanException, OperationException
  {
    List l = new ArrayList();
        Iterator iter = toDelete.iterator();
        // Rows are deleted in list order; the first failure propagates and stops the loop, leaving
        // the rows before it deleted.
        while (iter.hasNext())
    {
            MOID mo = (MOID) iter.next();
            deleteRow(mo);
            l.add(mo);
        }
    return new AxxIteratorWrapper(l);
  }

  /**
   * Session cannot be edited.
   * @see no.dravivio.mgt.Mo#editRows(no.dravivio.mgt.MoAttributeList[])
   */
  public AxxIterator editRows(MoAttributeList[] toEdit) throws MBeanException, OperationException
  {
    throw new UnsupportedOperationException("Session cannot be edited!");   
  }

  /* (non-Javadoc)
   * @see no.dravivio.mgt.Mo#getAccess()
   */
  public int getAccess()
  {
    return 2;
  }

  /* (non-Javadoc)
   * @see no.dravivio.mgt.Mo#getAttributes(java.lang.String[])
   */
  public AxxIterator getAttributes(String[] fields)
  {
    return null;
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
    return UmaSession.class.getName();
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
      // getRows re-registers the rows, so each iteration reflects the sessions on the resource at
      // that moment.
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
      // With throwException false any failure yields an empty iterator; otherwise runtime
      // exceptions pass through unchanged and checked ones are wrapped in ApplicationException.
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
   * Updates the contents of the session-table.
   * 
   * @see no.dravivio.mgt.Mo#getRows()
   */
  public MOID[] getRows()
  {
    try
    {
      // delete all rows from memory (checkpoint) and create new ones from the sessions found on the server
            MOIDList ml = context.getManagementServer().queryMBeans(new MOID(getRowClassname(), null, getId().getResourceId()));
            Iterator iter = ml.iterator();
            while (iter.hasNext())
            {
                MOID mo = (MOID) iter.next();
                context.getManagementServer().delete(mo);
            }
            List sessions = getSessions();
      
      // A null session list falls through to the empty array returned at the end.
      if(sessions!=null)
      {
        MOID[] rows = new MOID[sessions.size()];
        Iterator iter1 = sessions.iterator();
        UmaClient.Session s;
        for(int i=0;i<rows.length;i++)
        {
          s = (UmaClient.Session)iter1.next();
          // Builds the same user-ip-community id that deleteRow later splits apart.
          rows[i]=new MOID(getRowClassname(), s.getUserId() + "-" + s.getIp() + "-" + s.getCommunity(), getId().getResourceId());
          try
          {
            // create returns the registered MOID; if it fails, the locally built MOID stays in the
            // array.
            rows[i] = context.getManagementServer().create(rows[i], null, null);
          }
          catch (Exception e){}
        }
        return rows;
      }
    }
    catch (IOException ioe)
    {
      // Listing failures from the client become RemoteException; any other failure, including a
      // failed delete, becomes OperationException.
      throw new RemoteException("Unable to get session list: " + ioe.getMessage());
    }catch (Exception e)
    {
      throw new OperationException("Unable to get session list.",e);
    }
    return new MOID[] {};
  }

  /* (non-Javadoc)
   * @see no.dravivio.mgt.Mo#getRowsConstraint()
   */
  public AxxIntConstraint getRowsConstraint()
  {
    return null;
  }
  
  /**
   * Retrieves the active sessions on the underlying resource. 
   * 
   * @return the active sessions as a list of <code>Session</code> objects.
   * @throws IOException if the operation fails.
   */
  private List getSessions() throws IOException
  {
    // The resource id's own id is the key used to look up the client for this resource.
    RID rid = getId().getResourceId();
    UmaClient umaClient = UmaClient.getClient(rid.getId()); 
    return umaClient.listSessions();    
  }
}
