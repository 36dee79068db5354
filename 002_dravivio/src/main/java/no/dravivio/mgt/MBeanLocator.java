package no.dravivio.mgt;

import no.dravivio.common.as.ServiceLocator;

/**
 * The <tt>MBeanLocator</tt> is a mechanism that allows clients to access
 * managed object instances without having to know where they are located.<p>
 * <p/>
 * If using the <i>out of the box</i> Management Server
 * implementation the <tt>MBeanLocator</tt> is an alternative querying
 * mechanism to <tt>ManagementServer</tt> that will make it much easier
 * to use resource queries in class implementors. An MBeanLocator can be
 * acquired from anywhere in the local or a distributed environment making it
 * possible for the class implementor to work with queries regardless of whether
 * the implementors code is run locally or in a remote environment.<p>
 * <p/>
 * Clients will use <tt>MBeanLocator</tt> much like <tt>ManagementServer</tt>
 * when it comes to querying object instances. The only difference is how it is
 * referenced.<p>
 * This is how class implementors can perform a query and get at the result:
 * <p/>
 * <code>
 * Mo[] found = MBeanLocator.getInstance().query(xxxxx.class, null);
 * </code><p>
 * <p/>
 * where the code inside the brackets indicates a MOID instance and a QueryExp
 * instance as the MBean query stylen is equal to the query style used by
 * <tt>ManagementServer</tt>.<p>
 * <p/>
 * Each query will return an array of Mo instances if the query was
 * performed successfully and instances were found. Returning the instances
 * as MBean proxies will make it easy to access the MBean properties. There are
 * cases though where MBean proxies are not always as desirable. For those
 * instances where a full set of local objects outside the scope of any MBean
 * aware context is required MBean proxies can be stripped of their instrumentation
 * basket.
 */
public class MBeanLocator {

    /**
     * A reference to the Management Server
     */
    private ManagementServer server = null;
    /**
     * The service locator that can be polled for MBean container instances
     */
    private ServiceLocator serviceLocator = null;
    /**
     * Holds the only instance of the MBeanLocator
     */
    private static MBeanLocator INSTANCE = null;

    /**
     * Create a new MBeanLocator instance.
     */
    private MBeanLocator() {
        // The management server is looked up once, when the single instance is built, and later
        // queries reuse that reference.
        serviceLocator = ServiceLocator.getInstance();
        server = (ManagementServer)
                serviceLocator.lookup("ManagementServer", true);
    }

    /**
     * Get the only instance in the system of this class.
     *
     * @return the only instance of this class
     */
    public static MBeanLocator getInstance() {
        // Created on first use; every later call returns the same object.
        if (INSTANCE == null)
            INSTANCE = new MBeanLocator();
        return INSTANCE;
    }

    /**
     * Performs a query and returns matching instances as an array of MBean
     * proxy MBeans if the query was successful and at least one instance
     * was found.<p>
     * The <tt>exp</tt> argument is currently not used.
     *
     * @param cl <tt>Class</tt> of the object to query
     * @param exp a <tt>QueryExp</tt> object representing a query expression
     * @return a list of MBean instances.
     */
    public Mo[] query(Class cl, QueryExp exp) {
        // The MOID carries only the class name, with no instance part and a null RID. exp is
        // passed on but the query does not use it.
        MOID moid = new MOID(cl.getName(), null, (RID) null);
        return query(moid, exp);
    }

    /**
     * Returns all instances that would match a query represented by an
     * MOID object. The <tt>moid</tt> argument will normally be associated with
     * some other MBean that wants to perform a query. If two MO's in the same
     * resource would like to perform a query using the same moid they would
     * get the same results. Each query will be tied only to the RID part
     * of <tt>MOID</tt> and the object name.<p>
     * <p/>
     * A complete object query would be performed like this:<p>
     * <code>
     * MBeanLocator.getInstance().query(moid, null);
     * </code><p>
     *
     * @param moid the object identifier of the MBean used to match all object
     * instances in the resource the MBean belongs to.
     * @param exp expressions to use in the query; currently not used.
     * @return an array of MBean proxy MBean instances or <i>null</i> if
     * no instances were found or the query failed.
     */
    public Mo[] query(MOID moid, QueryExp exp) {
        // exp is ignored. A null result means either no instances or a failure. Exceptions are
        // printed to standard error and not rethrown.
        try {
            MOIDList res = server.queryMBeans(moid);
            if (res == null)
                return null;

            // The results are wrapped as proxies over the same server reference.
            return MBeanProxy.createInstances(res, server);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

}
