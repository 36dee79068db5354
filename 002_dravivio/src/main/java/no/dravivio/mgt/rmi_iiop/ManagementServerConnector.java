/*
 * Forwards ManagementServer calls to a remote ManagementServerRMI object reached over RMI-IIOP
 * through JNDI, and turns each RemoteException back into the checked exceptions the local method
 * declares. Setup runs in a fixed order: init(Properties) builds the InitialContext through
 * ServiceLocator, startup() looks up and narrows the remote stub and sets the ready flag, and
 * shutdown() clears that flag. The forwarding methods use the stub field directly, so they must be
 * called only after startup has succeeded; before that the stub is null. A server-side exception
 * arrives as the RemoteException detail. A detail of a declared type is rethrown unchanged, and
 * any other failure becomes a RuntimeException carrying only the message text.
 */
package no.dravivio.mgt.rmi_iiop;

import java.rmi.RemoteException;
import java.util.Properties;
import java.util.Set;

import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.as.BaseService;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.feature.Feature;
import no.dravivio.common.feature.FeatureList;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.Batch;
import no.dravivio.mgt.InstanceAlreadyExistsException;
import no.dravivio.mgt.InstanceNotFoundException;
import no.dravivio.mgt.IntrospectionException;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MBeanNotificationInfo;
import no.dravivio.mgt.MBeanRepository;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementOperations;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.NotCompliantMBeanException;
import no.dravivio.mgt.QueryExp;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.ReflectionException;
import no.dravivio.mgt.TransactionException;
import no.dravivio.mgt.db.DBErrorException;
import no.dravivio.mgt.notification.NotificationFilter;
import no.dravivio.mgt.notification.NotificationListener;
import no.dravivio.mgt.query.QueryPath;

import org.apache.log4j.Category;

public class ManagementServerConnector implements BaseService, ManagementServer {
    /**
     * One logger is shared by all instances; it records connection progress and the query methods
     * that only log.
     */
    private static Category cat = Category.getInstance("mgt.ManagementServerConnector");
    /**
     * Set by init and read by startup, which takes the lookup name from it.
     */
    private Properties properties = null;
    /**
     * Stays null when init fails, and startup then skips the connection attempt altogether.
     */
    private InitialContext context;
    /**
     * Narrowed remote stub; null until startup completes a lookup.
     */
    private ManagementServerRMI server = null;
    /**
     * Volatile so a thread polling isReady sees the value written by startup or shutdown on
     * another thread.
     */
    private volatile boolean isReady = false;

    // used by Notification Interface
    public MBeanNotificationInfo[] getNotificationInfo() {
        throw new UnsupportedOperationException("Method getNotificationInfo not yet implemented.");
    }


    public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback) throws IllegalArgumentException {
        throw new UnsupportedOperationException("Method addNotificationListener not yet implemented.");
    }

    public void removeNotificationListener(NotificationListener listener) {
        throw new UnsupportedOperationException("Method removeNotificationListener not yet implemented.");
    }

    public FeatureList getFeatures(MOID moid, boolean onlyEnabled) {
        throw new UnsupportedOperationException("Method getFeatures not yet implemented.");
    }

    public void setFeatureEnabled(MOID moid, String featureKey, boolean enableStatus) {
        throw new UnsupportedOperationException("Method setFeatureEnabled not yet implemented.");
    }

    public boolean isEnabled(MOID moid, String featureKey) {
        throw new UnsupportedOperationException("Method isEnabled not yet implemented.");
    }

    public Feature getFeature(MOID moid, String featureKey) {
        throw new UnsupportedOperationException("Method getFeature not yet implemented.");
    }

    public String getEquipmentType(RID rid) {
        throw new UnsupportedOperationException("Method not yet implemented.");
    }

    /**
     * Example: a server-side InstanceNotFoundException comes back as the detail of the
     * RemoteException and is rethrown as is, while an undeclared detail such as DBErrorException
     * becomes a RuntimeException.
     */
    public MBeanInfo getMBeanInfo(MOID moid) throws InstanceNotFoundException,
            ReflectionException, IntrospectionException {

        try {
            return server.getMBeanInfo(moid);
        } catch (RemoteException ex) {            
            // A RemoteException with no detail is a transport failure with no server-side cause,
            // so it can only surface as an unchecked exception.
            if (ex.detail == null) {
                throw new RuntimeException(ex.getMessage());
            } else if (ex.detail instanceof InstanceNotFoundException) {
                throw (InstanceNotFoundException) ex.detail;
            } else if (ex.detail instanceof ReflectionException) {
                throw (ReflectionException) ex.detail;
            } else if (ex.detail instanceof IntrospectionException) {
                throw (IntrospectionException) ex.detail;
            } else {
                throw new RuntimeException(ex.getMessage());
            }
        }
    }

    /**
     * Uses the same unwrapping as getMBeanInfo, but NotCompliantMBeanException takes the place of
     * InstanceNotFoundException.
     */
    public MBeanInfo registerMBean(String className) throws NotCompliantMBeanException,
            ReflectionException, IntrospectionException {

        try {
            return server.registerMBean(className);
        } catch (RemoteException ex) {
            if (ex.detail == null) {
                throw new RuntimeException(ex.getMessage());
            } else if (ex.detail instanceof NotCompliantMBeanException) {
                throw (NotCompliantMBeanException) ex.detail;
            } else if (ex.detail instanceof ReflectionException) {
                throw (ReflectionException) ex.detail;
            } else if (ex.detail instanceof IntrospectionException) {
                throw (IntrospectionException) ex.detail;
            } else {
                throw new RuntimeException(ex.getMessage());
            }
        }
    }

    public MBeanInfo registerMBean(MBeanInfo beanInfo) {
        throw new RuntimeException("Operation not implemented");
    }

    /**
     * The detail is not inspected here, so every remote failure reaches the caller as a
     * RuntimeException.
     */
    public void unRegisterMBean(String className) {
        try {
            server.unRegisterMBean(className);
        } catch (RemoteException ex) {
            throw new RuntimeException(ex.getMessage());
        }
    }

    /**
     * Always returns null, so callers must cope with having no repository through this connector.
     */
    public MBeanRepository getRepository() {
        return null;
    }

    public Object invoke(MOID moid, java.lang.String method,
            java.lang.Object[] args, java.lang.String[] sigs) throws TransactionException,
            ReflectionException, DBErrorException, InstanceNotFoundException,
            MBeanException {
        // There is no separate null check here: a null detail fails every instanceof test and
        // falls through to the final RuntimeException.
        try {
            return server.invoke(moid, method, args, sigs);
        } catch (RemoteException ex) {
            if (ex.detail instanceof TransactionException) {
                throw (TransactionException) ex.detail;
            } else if (ex.detail instanceof ReflectionException) {
                throw (ReflectionException) ex.detail;
            } else if (ex.detail instanceof DBErrorException) {
                throw (DBErrorException) ex.detail;
            } else if (ex.detail instanceof InstanceNotFoundException) {
                throw (InstanceNotFoundException) ex.detail;
            } else if (ex.detail instanceof InstanceNotFoundException) {
                throw (InstanceNotFoundException) ex.detail;
            } else if (ex.detail instanceof MBeanException) {
                throw (MBeanException) ex.detail;
            } else {
                throw new RuntimeException(ex.getMessage());
            }
        }
    }

    /**
     * This and the other three attribute methods share rethrowAttributeAccessException, so the
     * exception types they pass on stay the same.
     */
    public Object getAttribute(MOID moid, java.lang.String attribute) throws TransactionException,
            ReflectionException, DBErrorException, InstanceNotFoundException,
            MBeanException {

        try {
            return server.getAttribute(moid, attribute);
        } catch (RemoteException ex) {
            if (ex.detail != null) {
                rethrowAttributeAccessException(ex.detail);
            }
            // Reached only when the detail is null, because the helper never returns normally.
            throw new RuntimeException(ex.getMessage());
        }
    }

    public void setAttribute(MOID moid, Attribute attribute) throws TransactionException,
            ReflectionException, DBErrorException, InstanceNotFoundException,
            MBeanException {

        try {
            server.setAttribute(moid, attribute);
        } catch (RemoteException ex) {
            if (ex.detail != null) {
                rethrowAttributeAccessException(ex.detail);
            }
            throw new RuntimeException(ex.getMessage());
        }
    }

    public AttributeList getAttributes(MOID moid, java.lang.String[] attributes) throws TransactionException,
            ReflectionException, DBErrorException, InstanceNotFoundException,
            MBeanException {

        try {
            return server.getAttributes(moid, attributes);
        } catch (RemoteException ex) {
            if (ex.detail != null) {
                rethrowAttributeAccessException(ex.detail);
            }
            throw new RuntimeException(ex.getMessage());
        }
    }

    public void setAttributes(MOID moid, AttributeList attributes) throws TransactionException,
            ReflectionException, DBErrorException, InstanceNotFoundException,
            MBeanException {

        try {
            server.setAttributes(moid, attributes);
        } catch (RemoteException ex) {
            if (ex.detail != null) {
                rethrowAttributeAccessException(ex.detail);
            }
            throw new RuntimeException(ex.getMessage());
        }
    }

    public void executeBatch(Batch batch) {
        // TODO : batch handling
    }

    public MOIDList queryMBeans(QueryPath qp) {
        cat.error("queryMBeans(QueryPath qp) is not implemented");
        return null;
    }

    /**
     * Any remote failure, including a server-side exception in the detail, becomes a
     * RuntimeException.
     */
    public MOIDList queryMBeans(MOID moid) {
        try {
            return server.queryMBeans(moid);
        } catch (RemoteException ex) {
            throw new RuntimeException(ex.getMessage());
        }

    }

    public AxxIterator queryMBeans(MOID moid, QueryExp exp) {
        cat.error("queryMBeans(QueryPath qp) is not implemented");
        return null;
    }

    /**
     * Uses rethrowCreateException, which also passes on InstanceAlreadyExistsException for a
     * duplicate create.
     */
    public MOID create(MOID moid, java.lang.Object[] params,
            java.lang.String[] signature) throws ReflectionException,
            MBeanException, InstanceAlreadyExistsException,
            InstanceNotFoundException, DBErrorException, TransactionException {
        try {
            return server.create(moid, params, signature);
        } catch (RemoteException ex) {
            if (ex.detail != null) {
                rethrowCreateException(ex.detail);
            }
            throw new RuntimeException(ex.getMessage());
        }
    }

    public void delete(MOID moid) throws DBErrorException,
            TransactionException {
        try {
            server.delete(moid);
        } catch (RemoteException ex) {
            // Only DBErrorException and TransactionException are passed on. Any other detail,
            // including InstanceNotFoundException, becomes a RuntimeException.
            if (ex.detail == null) {
                throw new RuntimeException(ex.getMessage());
            }            
            if (ex.detail instanceof DBErrorException) {
                throw (DBErrorException) ex.detail;
            }
            if (ex.detail instanceof TransactionException) {
                throw (TransactionException) ex.detail;
            }
            
            throw new RuntimeException(ex.getMessage());
        }
    }

    /**
     * A null argument is replaced by an empty Properties, so startup can call getProperty and fall
     * back to its default name without a null check.
     */
    public void init(Properties properties) {
        if (properties == null) {
            this.properties = new Properties();
        } else {
            this.properties = properties;
        }

        // A failure is only logged. The context stays null, startup then does nothing, and isReady
        // stays false.
        try {
            ServiceLocator locator = ServiceLocator.getInstance();
            context = locator.getInitialContext(this.properties);
        } catch (Exception ex) {
            cat.fatal("Could not create InitialContext", ex);
        }
    }

    /**
     * Looks up the name in property ManagementServerRMI.name, or "ManagementServerRMI" when it is
     * absent. PortableRemoteObject.narrow is needed under RMI-IIOP because the object from the
     * lookup may be a CORBA reference that a plain cast would reject.
     */
    public void startup() {
        String serverName = null;
        if (context != null) {
            try {
                serverName = properties.getProperty("ManagementServerRMI.name", "ManagementServerRMI");
                Object obj = context.lookup(serverName);
                server = (ManagementServerRMI) PortableRemoteObject.narrow(obj, ManagementServerRMI.class);
                cat.info("Connected to:" + serverName);
                // Set only after the lookup and the narrow have both succeeded, so isReady true
                // means the server field holds a usable stub.
                isReady = true;
            } catch (Exception ex) {
                cat.error("Could not connect to ManagementServer:" + serverName, ex);
            }
        }
    }

    /**
     * Clears only the flag. The stub reference is kept, so the forwarding methods still reach the
     * remote server after shutdown.
     */
    public void shutdown() {
        isReady = false;
    }

    public boolean isReady() {
        return isReady;
    }

    /**
     * Always throws. Declared types are tested in the order shown, and any other Throwable becomes
     * a RuntimeException with its message.
     */
    private void rethrowAttributeAccessException(Throwable ex) throws TransactionException,
            ReflectionException, DBErrorException, InstanceNotFoundException,
            MBeanException {
        if (ex instanceof TransactionException) {
            throw (TransactionException) ex;
        }
        if (ex instanceof ReflectionException) {
            throw (ReflectionException) ex;
        }
        if (ex instanceof DBErrorException) {
            throw (DBErrorException) ex;
        }
        if (ex instanceof InstanceNotFoundException) {
            throw (InstanceNotFoundException) ex;
        }
        if (ex instanceof MBeanException) {
            throw (MBeanException) ex;
        }
        throw new RuntimeException(ex.getMessage());
    }

    /**
     * Same as rethrowAttributeAccessException, with InstanceAlreadyExistsException added to the
     * types passed on.
     */
    private void rethrowCreateException(Throwable ex) throws TransactionException,
            ReflectionException, DBErrorException,
            InstanceAlreadyExistsException, InstanceNotFoundException,
            MBeanException {
        if (ex instanceof TransactionException) {
            throw (TransactionException) ex;
        }
        if (ex instanceof ReflectionException) {
            throw (ReflectionException) ex;
        }
        if (ex instanceof DBErrorException) {
            throw (DBErrorException) ex;
        }
        if (ex instanceof InstanceAlreadyExistsException) {
            throw (InstanceAlreadyExistsException) ex;
        }
        if (ex instanceof InstanceNotFoundException) {
            throw (InstanceNotFoundException) ex;
        }
        if (ex instanceof MBeanException) {
            throw (MBeanException) ex;
        }
        throw new RuntimeException(ex.getMessage());
    }

    public Set getAncestors(String classname) {
        throw new UnsupportedOperationException();
    }

    public Set getAncestors(MOID child) {
        throw new UnsupportedOperationException();
    }

    public Set getDescendants(String classname) {
        throw new UnsupportedOperationException();
    }

    public Set getDescendants(MOID m) {
        throw new UnsupportedOperationException();
    }

    public boolean isInstanceOf(MOID name, String className) {
        throw new UnsupportedOperationException();
    }
    public boolean isAuthorized(MOID moid, ManagementOperations.OperationType opType, String name, Object[] args) {
        // TODO - IMPLEMENT 
        return true;
    }
}
