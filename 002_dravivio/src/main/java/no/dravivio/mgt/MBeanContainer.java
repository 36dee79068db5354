package no.dravivio.mgt;

import java.util.Collection;

import no.dravivio.common.feature.Feature;
import no.dravivio.common.feature.FeatureList;
import no.dravivio.mgt.db.DBErrorException;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationBroadcaster;
import no.dravivio.mgt.notification.NotificationListener;

/**
 * <tt>MBeanContainer</tt> is an interface that all containers of MBean instances
 * must implement. Implementors of the interface are responsible for managing
 * MBeans and dealing with them through the MBeanContext interface. The
 * container can manage MBeans through the MBeanContext interface to ensure that
 * the life-cycle events (i.e. instantiation, deinitialization and
 * property set operations) will be properly taken care of.<p>
 * <p/>
 * Four different occasions will determine when an MBean is initialized. This is
 * decided by the life cycle policy of the the MBean container.
 * <li>when the MBean is loaded, created or materialized,
 * <li>when the associated MBeanProxies are created (before an attribute is
 * about to be accessed),
 * <li>when an MBean attribute gets a new value or
 * <li>when an MBean is otherwise interacted with.<p>
 * <p/>
 * The last occasion actually requires an even stricter policy which is pointed
 * out by MBeanLifeCycleAspect when it suggests to throw an exception or log a
 * warning if the Mo instance isn't properly initiated as a service. Each MBean
 * container must therefore implement support for the <tt>preCheck()</tt> method
 * of MBeanLifeCycleAspect to ensure proper behavior.<p>
 * <p/>
 * When the container has to deinitialize MBeans all its attribute value
 * modifications must be flushed to the resource and the in-memory MBean
 * descriptors must be removed.
 *
 * @see no.dravivio.mgt.MBeanContext
 * @see no.dravivio.mgt.Mo
 */
public interface MBeanContainer extends
        NotificationBroadcaster,
        NotificationListener,
        ManagementOperations {

    /**
     * Initialize a Mo. The descriptor for the Mo has already been created
     * so the life cycle aspect must first check preCheck() to determine whether
     * the Mo has been initialized before taking further action.
     *
     * @param mbean the empty Mo.
     */
    public void initialize(Mo mbean);


    /**
     * Deinitialize a Mo. Any modifications to mbean attribute values must
     * be flushed to the resource and the descriptor for the Mo will be removed
     * by the method initiator by setting it to <i>null</i>.
     *
     * @param mbean the empty Mo.
     */
    public Notification deinitialize(Mo mbean);


    /**
     * Insert a <tt>ManagedResource</tt> object into the container. The
     * <tt>ManagedResource</tt> object holds all the required MBean entries
     * as they are specified in the <tt>MBeanRepository</tt>. A
     * <tt>ManagedResource</tt> represents one physical managed resource and
     * can be of type open, flexible or a mixed such as open,
     * flexible,flow-through, etc. The <tt>ManagedResource</tt> object
     * contains an <tt>MBeanModel</tt> which is an aid to cache information
     * and optimize performance. There is an upper-bound on the number of
     * ManagedResource objects that will be inserted into this container.
     *
     * @param res the managed resource to be inserted.
     * @throws DBErrorException if the container throws an exception while
     *                          performing the operation.
     */
    public void insertMResource(ManagedResource res)
            throws DBErrorException;


    /**
     * Deletes the <tt>ManagedResource</tt> object in the container with
     * the specified <tt>RID</tt>.
     *
     * @param rid the identifier <tt>RID</tt> of the object being deleted in
     *            the container.
     * @throws DBErrorException if the container throws an exception while
     *                          performing the operation.
     */
    public void deleteMResource(RID rid)
            throws InstanceNotFoundException, DBErrorException;


    /**
     * Gets a <tt>ManagedResource</tt> based on an identity (<tt>RID</tt>).
     *
     * @param rid the identifier <tt>RID</tt> of the requested object in
     *            the container.
     * @return the <tt>ManagedResource</tt> specified by <tt>rid</tt>.
     * @throws DBErrorException if the container throws an exception while
     *                          performing the operation.
     */
    public ManagedResource getMResource(RID rid)
            throws DBErrorException, InstanceNotFoundException;


    /**
     * Gets all the <tt>ManagedResource</tt> s currently in the container
     * in a Collection.
     *
     * @return the collection of <tt>ManagedResource</tt> s in the container
     * or <i>null</i> if the container has no <tt>ManagedResource</tt> s
     */
    public Collection<ManagedResource> getMResources();


    /**
     * Gets the <tt>MBeanInfo</tt> that describes all the attributes of
     * a specified MBean instance.
     *
     * @param moid the object ID of an MBean instance managed by this
     *             MBeanContainer.
     * @return the <tt>MBeanInfo</tt> of the MBean instance.
     */
    public MBeanInfo getMBeanInfo(MOID moid);


    /**
     * Gets the <tt>MBeanRepository</tt> which contains meta-information
     * about all registered MBean classes.
     *
     * @return the <tt>MBeanRepository</tt> associated with this
     *         <tt>MBeanContainer</tt>
     */
    public MBeanRepository getMBeanRepository();


    /**
     * Gets the set of features supported by the specified MBean and
     * its metadata.
     *
     * @param moid the MBean to list features for
     * @param deep if true super features will be included
     */
    public FeatureList getFeatures(MOID moid, boolean deep);


    /**
     * Checks whether the MBean and/or its metadata currently has the
     * specified feature enabled.
     *
     * @param moid        the MBean to check feature for
     * @param featureName the name of the feature
     */
    public boolean isEnabled(
            MOID moid,
            String featureName);


    /**
     * Enables/disables the specified feature for the specified MO.
     *
     * @param moid        the MO to enable/disable feature for
     * @param featureName the name of the feature
     * @param enabled     if true feature will be enabled
     */
    public void setFeatureEnabled(
            final MOID moid,
            final String featureName,
            final boolean enabled);


    /**
     * Returns the specified feature for the specified DN/MBean.
     *
     * @param moid        the object ID of an MBean instance managed by this
     *                    MBeanContainer.
     * @param featureName the feature to return
     * @return the feature or null if no such feature was found for the specified DN/MBean
     */
    Feature getFeature(
            final MOID moid,
            final String featureName);


    /**
     * Determines whether the specified object is to be a transient MBean object.
     *
     * @param moid an <tt>MOID</tt>
     * @return <tt>true</tt> - if <tt>moid</tt> is transient
     *         <tt>false</tt> - otherwise
     */
    public boolean isTransientMBean(final MOID moid);

}
