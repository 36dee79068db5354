package no.dravivio.mgt;

import java.util.Iterator;
import java.util.List;

import no.dravivio.common.config.ContId;
import no.dravivio.common.val.AxxValueConstraint;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationListener;

import org.apache.log4j.Category;

/**
 * <tt>DefaultMo</tt> is a base class that should be
 * extended when implementing managed objects (Java objects representing
 * manageable resources).<p> This class will provide the necessary
 * behaviour to meet the minimum requirements to become an MBean.
 */
public class DefaultMo implements Mo, MBean, NotificationListener {

    /**
     * The logger object
     */
    private static Category cat = Category.getInstance("DefaultMo");
    /**
     * A reference to the resource.
     */
    protected transient ManagedResource resource = null;
    /**
     * A reference to the MBean Context (Central MBean Facade)
     */
    protected transient MBeanContext context;
    /**
     * A listener responsible for handling an MBean notification
     */
    protected transient NotificationListener notificationListener;
    /**
     * Object identifier of the MBean
     */
    protected MOID moid;

    /**
     * Stores the time when the MBean was set.
     */
    private long lastSetTimeStamp = 0;


    /**
     * Get the container id for this MBean, derived from the id of the
     * resource's constraint repository.
     *
     * @return the container id for this MBean.
     */
    public ContId getContainerId() {
        // Requires setContext to have run first. resource is null until then, and again after
        // deserialization because the field is transient.
        return new ContId(resource.getConstraintRepository().getId().getId());
    }


    /**
     * Set the context for an MBean.
     *
     * @param context the MBean context.
     */
    public void setContext(MBeanContext context) {
        this.context = context;
        // The resource is fetched once here. A later change of the context's resource is not seen
        // until setContext is called again.
        this.resource = context.getResource();
    }


    /**
     * Validate all attributes the given AttributeList.
     *
     * @param mbeanInfo the MBeanInfo that contains all MBeanAttributeInfo
     * @param value     the AttributeList with all attributes to be validated
     */
    public void validate(MBeanInfo mbeanInfo, AttributeList value) {
        Iterator<Attribute> iter = value.iterator();
        while (iter.hasNext()) {
            Attribute attribute = iter.next();
            MBeanAttributeInfo attrInfo = mbeanInfo.getAttribute(attribute.getName());
            validate(attrInfo, attribute.getValue());
        }
    }


    /**
     * Validate the given value for the given MBeanAttributeInfo.
     *
     * @param attrInfo the MBeanAttributeInfo
     * @param value    the value to be validated
     */
    public void validate(MBeanAttributeInfo attrInfo, Object value) {
        // Attributes without a constraint id, or whose id has no constraint in the repository, are
        // accepted without any check.
        String constId = attrInfo.getConstraintId();
        if (constId != null) {
            AxxValueConstraint c =
                    resource.getConstraintRepository().getConstraint(constId);
            if (c != null)
                c.validate(value);
        }
    }


    /**
     * Set the identifier for the Mo.
     *
     * @param moid an MOID object that identifies the Mo.
     */
    public void setId(MOID moid) {
        this.moid = moid;
    }


    /**
     * Get the identifier for the MO.
     *
     * @return the identifier for the MO.
     */
    public MOID getId() {
        return moid;
    }


    public void onCreate() {
    }


    public void onDelete() {
    }


    /**
     * Send the notification to the Centralized MBean Facade.
     *
     * @param notification object to send
     * @param handback     the handback object passed on with the notification
     */
    public void handleNotification(
            Notification notification,
            Object handback) {

        // The handler is fetched anew on every call, so a handler set on the context later is
        // used. With no handler the notification is dropped.
        notificationListener = context.getNotificationHandler();
        if (notificationListener != null)
            notificationListener.handleNotification(notification, handback);
    }


    /**
     * Sends multiple notification to the Centralized MBean Facade.
     *
     * @param notifications list of notifications to send
     * @param handback      the handback object passed on with the notifications
     */
    public void handleNotifications(List<Notification> notifications, Object handback) {

        // Same lookup as handleNotification; with no handler the whole list is dropped.
        notificationListener = context.getNotificationHandler();
        if (notificationListener != null)
            notificationListener.handleNotifications(notifications, handback);
    }


    /**
     * This method will perform a create operation on the given managed
     * object identified with the <tt>MOID</tt>.
     *
     * @param lmoid the object id to operate on.
     */
    protected void create(MOID lmoid) {
        // Failures are logged and swallowed, so callers cannot tell whether the instance was
        // created.
        try {
            ManagementServer server = context.getManagementServer();
            server.create(lmoid, null, null);
        } catch (Exception ex) {
            cat.error("Failed creating " + lmoid, ex);
        }
    }


    /**
     * This method will perform a delete operation on an object identified with
     * the <tt>MOID</tt>.
     *
     * @param lmoid the object to delete.
     */
    protected void delete(MOID lmoid) {
        try {
            ManagementServer server = context.getManagementServer();
            server.delete(lmoid);
        }
        catch (Exception ex) {
            cat.error("Failed deleting " + lmoid, ex);
        }
    }


    protected void delete(MOID[] moids) {
        // Each delete runs independently, so one failing does not stop the rest. A null array
        // throws NullPointerException.
        for (int i = 0; i < moids.length; i++) {
            delete(moids[i]);
        }
    }


    /**
     * Determines whether the <tt>attrName</tt> may be retrieved by this MBean.
     * Per default every attribute my be retrieved by the MBean.
     *
     * @param attrName name of the attribute to retrieve
     * @return always true
     */
    public boolean hasLocalGetter(String attrName) {
        return true;
    }

    /**
     * Determines whether the <tt>attrName</tt> may be modified by this MBean.
     * Per default every attribute my be modified by the MBean.
     *
     * @param attrName name of the attribute to modifiy
     * @return always true
     */
    public boolean hasLocalSetter(String attrName) {
        return true;
    }


    public final long getLastSetTimeStamp() {
        return lastSetTimeStamp;
    }

    /**
     * Stored as given; 0 is the value before any set.
     */
    public final void setLastSetTimeStamp(final long lastSetTimeStamp) {
        this.lastSetTimeStamp = lastSetTimeStamp;
    }

}
