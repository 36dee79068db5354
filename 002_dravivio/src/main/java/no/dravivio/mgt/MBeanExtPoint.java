package no.dravivio.mgt;

/**
 * <tt>MBeanExtPoint</tt> marks an extension point in an MBean class.
 * An MBean class implementing this interface will be passed an
 * <tt>MBeanContext</tt> so it can get information about the managed resource
 * to which it refers. An extension in other words has become a <i>contextual</i>
 * extension as it is set in the context of a resource. It means that the MBean
 * has got access to the constraint repository and will be able to store any
 * non normalized object graphs in the resource database.<p>
 * <p/>
 * An implementation is responsible for performing any suitable action related
 * to an MBean instance that is to be context aware. This may include persisting
 * information related to the resource or getting information to create real-time
 * state information.<p>
 * <p/>
 * This interface must be implemented by an MBean class if it needs to be
 * contextualized right after it has been instantiated, i.e. <i>Mo</i>
 * implementing classes can use this interface as an alternative to the
 * <i>MBeanAware</i> marker interface.
 */
public interface MBeanExtPoint {

    /**
     * Set an <tt>MBeanContext</tt> as the execution (resource) context for the
     * MBean. The context will be set right after the MBean instance is created.
     * An extension class should implement the method to make the traveling custom
     * code available in the context.
     *
     * @param ctx the current MBean execution context.
     * @param moid the object ID of the MBean requesting the method call.
     */
    public void setContext(MBeanContext ctx, MOID moid);

    /**
     * Performs an extension specific shutdown action right before the server is
     * terminated. This method is given an <tt>MBeanContext</tt> to enable
     * the extension to clean up resources related to the given <tt>MBeanContext</tt>.
     *
     * @param ctx the current MBean execution context.
     * @param moid the object ID of the MBean requesting the method call.
     */
    public void shutdown(MBeanContext ctx, MOID moid);

}
