package no.dravivio.mgt.db;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import no.dravivio.common.as.ServiceLocator;
import no.dravivio.mgt.InstanceAlreadyExistsException;
import no.dravivio.mgt.InstanceNotFoundException;
import no.dravivio.mgt.MBean;
import no.dravivio.mgt.MBeanContainer;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanFactory;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.Mo;
import no.dravivio.mgt.OID;
import no.dravivio.mgt.QueryExp;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.ReflectionException;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.query.QueryPath;

import org.apache.commons.collections.MultiHashMap;
import org.apache.commons.collections.MultiMap;
import org.apache.log4j.Category;

/**
 * <b>MemoryDBImpl</b>
 * This class is an implementation of the MBeanContainerDB interface.
 */
public class MemoryDBImpl extends AbstractContainerDB {

  private static Category cat = Category.getInstance("mgt.db.MBeanContainerDB");

  /**
   * Index maps: class name to MOIDs, context to MOIDs, MOID to Mo, and object id to MOID.
   * insertMBean and delete update them together while holding the moidMap lock.
   */
  private MultiMap classMap = new MultiHashMap();
  private MultiMap contextMap = new MultiHashMap();
  private Map moidMap = new HashMap();
  private Map oidMap = new HashMap();
  /**
   * Must be set before create() is called.
   */
  private MBeanFactory beanFactory;
  private OidGenerator oidGenerator = OidGenerator.getInstance();

  /** empty constructor
   * used to create db instance not using properties object
   */
  public MemoryDBImpl() {
  }

  public void setMBeanFactory(MBeanFactory f) {
    this.beanFactory = f;
  }

  /**
   * Creates an Mo, assigning a generated object id if none is set, and stores it.
   *
   * @param moid The MOID of the Mo to be created.
   * @throws DBErrorException On storage to db errors.
   */
  @Override
  public Mo create(MOID moid, Object[] params, Class[] sigs) throws ReflectionException, MBeanException, InstanceAlreadyExistsException, InstanceNotFoundException, DBErrorException {
    // Checked against the MOID as given, before an object id is generated, so a MOID without an
    // object id never fails this check.
    if (moidMap.containsKey(moid))
      throw new InstanceAlreadyExistsException("The Mo allready exists -> " + moid, moid);
    // A MOID with no object id gets one from the generator, keeping its class name and resource
    // id.
    if (moid.getObjectId() == null) {
      String oid = oidGenerator.getOid();
      MOID new_moid = new MOID(moid.getClassname(), oid, moid.getResourceId());
      moid = new_moid;
    }
    Mo instance = beanFactory.create(moid, params, sigs);
    // When the factory returns null, nothing is stored and null is returned.
    if (instance != null) {
      ((MBean) instance).setId(moid);
      insertMBean(instance);
      MBeanContainer cont = getMBeanContainer();
      // The Mo is inserted before initialize, so it is already in the maps during initialization.
      cont.initialize(instance);
    }
    return instance;
  }

  @Override
  public Mo create(MOID moid) throws ReflectionException, MBeanException, InstanceAlreadyExistsException, InstanceNotFoundException, DBErrorException {
    return this.create(moid, null, null);
  }

  /**
   * Removes the Mo with the given MOID from the internal maps.
   */
  @Override
  public void delete(MOID moid) throws DBErrorException {
    // Deinitialize runs before removal and its notification is fired locally; an unknown MOID only
    // affects the context map.
    String clname = moid.getClassname();
    OID oid = moid.getObjectId();
    String context = moid.getContext();
    Mo bean = (Mo) moidMap.get(moid);
    if (bean != null) {
      MBeanContainer cont = getMBeanContainer();
      Notification odNotif = cont.deinitialize(bean);
      if (odNotif != null) {
        super.fireLocalNotification(odNotif);
      }
      synchronized (moidMap) {
        moidMap.remove(moid);
        classMap.remove(clname, moid);
        oidMap.remove(oid);
      }
    }
    // The context entry is removed even when no Mo was stored for this MOID.
    if (context != null) {
      synchronized (moidMap) {
        contextMap.remove(context, moid);
      }
    }
  }

  @Override
  public void deleteMResource(RID rid) throws DBErrorException, InstanceNotFoundException {
    // Matching MOIDs are collected first and deleted afterwards, since delete() removes from
    // moidMap and would break this iteration.
    MOIDList moidList = new MOIDList();
    synchronized (moidMap) {
      Set keys = moidMap.keySet();
      Iterator iter = keys.iterator();
      while (iter.hasNext()) {
        Mo m = (Mo) moidMap.get(iter.next());
        MOID moid = m.getId();
        // Stored MOIDs without a resource id are skipped.
        if (moid.getResourceId() != null && moid.getResourceId().equals(rid))
          moidList.add(m.getId());
      }
    }
    for (int i = 0; i < moidList.size(); i++) {
      this.delete(moidList.getMOID(i));
    }
  }

  /**
   * Queries the internal maps for MOIDs matching the given MOID.
   *
   * @param moid The MOID to match.
   * @param path The query path, or null.
   * @return An MOIDList containing all matching MOIDs.
   *
   * @see MOIDList
   * @see no.dravivio.mgt.MOID
   */
  @Override
  public MOIDList find(MOID moid, QueryPath path) {
    // With both object id and class name, the match is exact; with only a class name, every MOID
    // of that class is returned, optionally with subclasses and filtered by context; with only an
    // object id, oidMap is used. With neither, the list is empty.
    if (moid == null)
      throw new IllegalArgumentException("MOID cannot be null!");

    OID oid = moid.getObjectId();
    String classname = moid.getClassname();
    MOIDList result = new MOIDList();

    if ((oid != null) && (classname != null)) {
      //Unique id. Fast search.
      if (moid.getResourceId() != null) {
        // With a resource id the full MOID must be a key of moidMap.
        if (moidMap.containsKey(moid)) {
          result.add(moid);
        }
      } else
      {
        // Return the moid from oidMap if its class matches.
        MOID m = (MOID) oidMap.get(oid);
        // Without a resource id the match goes by object id and requires exactly the same class;
        // subclasses do not match.
        if ((m != null) && (m.getClassname().equals(classname))) {
          result.add(m);
        }
      }
    } else if (classname != null) {
      //Classmap:
      Set classes = new HashSet();
      classes.add(classname);
      // Only the first path element decides whether subclasses are included; their names come from
      // the ManagementServer.
      if (path != null && path.getQueryPathElements()[0].includeSubclasses()) {
        ManagementServer server = (ManagementServer) ServiceLocator.getInstance().lookup("ManagementServer", true);
        Set subclasses = server.getDescendants(classname);
        classes.addAll(subclasses);
      }
      for (Iterator iter = classes.iterator(); iter.hasNext();) {
        String clname = (String) iter.next();
        Collection c = (Collection) classMap.get(clname);
        if (c != null) {
          result.addAll(c);
        }
      }
      String context = moid.getContext();
      // The context filter applies only to non-empty contexts. If no MOID is stored under that
      // context, no class match is returned.
      if (context != null && 0 < context.length()) {
        Collection c2 = (Collection) contextMap.get(context);
        result.retainAll(c2 != null ? c2 : new HashSet());
      }
    } else if (oid != null) {
      // Return list containing moid from oidMap.
      MOID m = (MOID) oidMap.get(oid);
      if (m != null) {
        result.add(m);
      }
    }
    return result;
  }

  /**
   * Queries the internal maps for MOIDs matching the given MOID. The query expression is ignored.
   *
   * @param moid The MOID to match.
   * @param exp The query expression (not used).
   * @return An MOIDList containing all matching MOIDs.
   *
   * @see MOIDList
   * @see no.dravivio.mgt.MOID
   */
  @Override
  public MOIDList find(MOID moid, QueryExp exp) {
    // The query expression is ignored; this is a plain MOID match.
    return find(moid, (QueryPath) null);
  }

  /**
   * Not supported by this implementation; always returns null.
   *
   * @return null.
   *
   * @see ManagedResource
   * @see no.dravivio.mgt.RID
   */
  @Override
  public ManagedResource[] getAllManagedResource() {
    return null;
  }

  /**
   * Attempts to return an <code>Mo</code> object from DB.
   *
   * @param moid The Mo to be searched for.
   * @throws InstanceNotFoundException If the specified MBean was not found.
   * @throws DBErrorException On DB error.
   * @return The requested Mo.
   *
   * @see MOID
   * @see InstanceNotFoundException
   */
  @Override
  public Mo getMBean(MOID moid) throws DBErrorException, InstanceNotFoundException {
    Object test = null;
    Mo retval = null;
    try {
      retval = (Mo) moidMap.get(moid);
      if (retval == null) {
        throw new InstanceNotFoundException("The specified MBean (" + moid + ") was not found", moid);
      }
      return retval;
    } catch (ClassCastException ex) {
      cat.error("getMBean: Class not Mo, but " + test.getClass().getName());
      throw new DBErrorException(ex.getClass().getName() + ":" + ex.getMessage());
    }
  }

  /**
   * Not supported by this implementation; always returns null.
   *
   * @param rid The ManagedResource to be searched for.
   * @throws InstanceNotFoundException Not thrown by this implementation.
   * @throws DBErrorException Not thrown by this implementation.
   * @return null.
   *
   * @see RID
   * @see ManagedResource
   */
  @Override
  public ManagedResource getMResource(RID rid) throws DBErrorException, InstanceNotFoundException {
    return null;
  }
  /**
   * Stores an <code>Mo</code> instance to DB.
   *
   * @param bean The Mo to be stored.
   * @throws DBErrorException On errors writing to DB.
   *
   * @see Mo
   */

  @Override
  public void insertMBean(Mo bean) throws DBErrorException {

    if (cat.isDebugEnabled()) {
      cat.debug("insertMBean(Mo:" + bean.toString() + ")");
    }
    MOID moid = bean.getId();
    synchronized (moidMap) {
      // Inserting an existing MOID is ignored and the stored Mo stays.
      if (!moidMap.containsKey(moid)) {
        moidMap.put(moid, bean);
        classMap.put(moid.getClassname(), moid);
        // Holds one MOID per object id, so a later insert with the same object id and another
        // class replaces this entry.
        oidMap.put(moid.getObjectId(), moid);
        String context = moid.getContext();
        // Empty contexts are not indexed, matching find(), which skips empty contexts.
        if (context != null && context.length() > 0) {
          contextMap.put(context, moid);
        }
      }
    }

  }

  /**
   * Does nothing in this implementation.
   *
   * @param mr The ManagedResource.
   *
   * @see ManagedResource
   */
  @Override
  public void insertMResource(ManagedResource mr) throws DBErrorException {
  }

  /**
   * Does nothing in this implementation.
   */
  @Override
  public void update() {
  }

  /**
   * Checks that the Mo exists in the DB.
   *
   * @param bean The Mo to be updated in the DB.
   * @throws InstanceNotFoundException if no instance found.
   * @throws DBErrorException On errors in update.
   */
  @Override
  public void updateMBean(Mo bean) throws InstanceNotFoundException, DBErrorException {
    // Only checks existence; the map holds the Mo object itself, so changes made to it are already
    // visible.
    this.getMBean(bean.getId());
  }
}
