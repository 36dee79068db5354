package no.dravivio.mgt.db;

import java.util.Properties;

import no.dravivio.common.msg.AxxException;
import no.dravivio.mgt.InstanceAlreadyExistsException;
import no.dravivio.mgt.InstanceNotFoundException;
import no.dravivio.mgt.MBeanContainer;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.Mo;
import no.dravivio.mgt.QueryExp;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.ReflectionException;
import no.dravivio.mgt.query.QueryPath;

/**
 * Store of the MBean instances (Mo objects) of a container, by MOID.
 */
public interface MBeanContainerDB {

    /**
     * Prepares the store for the container it serves.
     */
    void init(Properties properties, MBeanContainer container) throws AxxException;

    /**
     * Creates an MBean instance and stores it; a MOID without object id gets a new one.
     */
    Mo create(MOID moid, Object[] params, Class[] sigs) throws ReflectionException, MBeanException,
            InstanceAlreadyExistsException, InstanceNotFoundException, DBErrorException;

    Mo create(MOID moid) throws ReflectionException, MBeanException, InstanceAlreadyExistsException,
            InstanceNotFoundException, DBErrorException;

    void delete(MOID moid) throws DBErrorException;

    /**
     * Deletes the instances of a resource.
     */
    void deleteMResource(RID rid) throws DBErrorException, InstanceNotFoundException;

    /**
     * @return the stored MOIDs matching the MOID (null parts match anything)
     */
    MOIDList find(MOID moid, QueryPath path);

    MOIDList find(MOID moid, QueryExp exp);

    ManagedResource[] getAllManagedResource();

    Mo getMBean(MOID moid) throws DBErrorException, InstanceNotFoundException;

    ManagedResource getMResource(RID rid) throws DBErrorException, InstanceNotFoundException;

    void insertMBean(Mo bean) throws DBErrorException;

    void insertMResource(ManagedResource resource) throws DBErrorException;

    /**
     * Writes pending changes, for stores that keep them.
     */
    void update();

    void updateMBean(Mo bean) throws InstanceNotFoundException, DBErrorException;
}
