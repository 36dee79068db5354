package no.dravivio.mgt.impl;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Set;

import no.dravivio.common.Logger;
import no.dravivio.common.ServiceManager;
import no.dravivio.common.config.ConfigContainer;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.config.ConfigTypeManager;
import no.dravivio.mgt.AbstractDynamicMBean;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.DefaultMo;
import no.dravivio.mgt.DynamicMBean;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanFactory;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MBeanRepository;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.Mo;
import no.dravivio.mgt.ReflectionException;
import no.dravivio.mgt.RuntimeErrorException;
import no.dravivio.mgt.RuntimeMBeanException;

/**
 * Handles creation of dynamic instances as well as statically generated instances. Will create an
 * instance of a specific class using {@link MBeanFactoryImpl#create(no.dravivio.mgt.MOID, Object[], Class[])}, except if
 * no implementation class has been found; in that case an instance of an ancestor's class or of
 * {@link DefaultDynamicMBean} will be returned.
 *
 * If an equipment id has been set, the impl class name is first looked up in the impl map of that
 * equipment; otherwise the class name of the MOID is used.
 */
public class MBeanFactoryImpl implements MBeanFactory {
    private final static Logger cat = Logger.getLogger("mgt.impl.MBeanFactoryImpl");

    private String eqid; //Equip id associated with this factory
    private ConfigContainer implRep; //MBean impl repository specific for this factory
    private MBeanRepository rep; //MBean repository

    public MBeanFactoryImpl() {
        // If ServiceManager has no MBeanRepository, setRepository throws IllegalArgumentException.
        this((MBeanRepository) ServiceManager.getInstance().getService("MBeanRepository"));
    }

    public MBeanFactoryImpl(MBeanRepository rep) {
        setRepository(rep);
    }

    /**
     * Get the repository used by this factory
     *
     * @return the repository
     */
    public MBeanRepository getRepository() {
        return rep;
    }

    /**
     * Set the repository used by this factory
     *
     * @param rep the repository, must not be null
     */
    public void setRepository(MBeanRepository rep) {
        if (rep == null) {
            throw new IllegalArgumentException("MBeanRepository cannot be null");
        }
        this.rep = rep;
    }

    /**
     * Instansiate a new Mo of the MOIDs class. Make a best guess about MBeanInfo status
     * and return the correct instance. If params are not null, these must be of the same
     * length as sigs and the arguments that the actual constructor takes
     *
     * @param moid   MOID
     * @param params Object[]
     * @param sigs   Class[]
     * @return Mo
     * @throws ReflectionException
     * @throws MBeanException
     */
    public Mo create(MOID moid, Object[] params, Class<? extends Object> sigs[]) throws ReflectionException,
            MBeanException {

        Mo instance = null;
        MBeanInfo beanInfo = null;
        String implClass = null;
        boolean shouldHaveImpl = true;

        MBeanRepository lrep = getRepository();

        //The BEAN info. Try to read the info, just for the
        //sake of tracability
        try {
            // A missing or failing info lookup is not fatal. A class-based instance can still be
            // created, and instansiateBean registers the instance's own info when this stays null.
            beanInfo = lrep.getMBeanInfo(moid);
        } catch (Exception ex) {
            cat.warn("Exception caugth getting bean info for " + moid, ex);
        }

        if (beanInfo == null) {
            cat.warn("Could not find bean info for " + moid + " during create");
        }

        //Try to create a code based instance
        try {
            //Make a best guess regarding bean info status and
            //the existence of the class. Always give priority
            //to found impl beans.
            if (implRep != null) {
                // implRep is set only by setEqId with a non-null id. Without it, the MOID class
                // name is loaded directly.
                implClass = (String) implRep.get(moid.getClassname());
            }

            //No impl found
            if (implClass == null) {
                //Default impl bean class name is same as classname
                implClass = moid.getClassname();
                shouldHaveImpl = false;
            }

            //We found the class name, but we do not know if the class is loadable.
            Class beanClass = Class.forName(implClass);

            //We can now create the algorithmic instance
            instance = instansiateBean(moid, params, sigs, beanInfo, beanClass);
        } catch (ClassNotFoundException cnfe) {

            // A mapped impl class that fails to load is logged, and the ancestor or dynamic
            // fallback below is then used.
            if (shouldHaveImpl) //Should be there, but it was not...
            {
                cat.error("Could not find the impl : " + implClass + ", creating default!");
            }
            if (beanInfo != null) {

                //no impl was found, try to
                //find an impl class higher up in the hierarchy
                Class alternativeClass = findAlternativeClass(moid);

                // DefaultDynamicMBean is built from beanInfo, which is why this branch requires
                // beanInfo to be present.
                if (alternativeClass == null) {

                    //it is not possible to use a code based mo,
                    //use dynamic mo instead
                    instance = new DefaultDynamicMBean(beanInfo);
                } else {
                    try {
                        instance = instansiateBean(moid, params, sigs, beanInfo, alternativeClass);
                    } catch (Exception e) {
                        cat.error("create caught Exception. moid=" + moid, e);
                        // Thrown from inside a catch block, this is not caught by the catch
                        // clauses below and reaches the caller as is.
                        throw new ReflectionException(e);
                    }
                }

                if (cat.isDebugEnabled()) {
                    cat.debug("Created pure dynamic instance " + moid);
                }
            } else {
                //The impl could not be loaded from the code and no beanInfo
                //could be found from the repository
                cat.error("Could not create " + moid, cnfe);
            }
        } catch (InvocationTargetException ex) {    //MBeans should throw only runtime exceptions
            // Reached only when the constructor itself threw. Runtime exceptions and errors are
            // rewrapped with the original as cause, and checked ones become MBeanException. This
            // clause must stay above the general Exception catch, because Java rejects a subclass
            // catch after its superclass.
            cat.error("create caught InvocationTargetException. moid=" + moid, ex);

            Throwable t = ex.getTargetException();
            cat.error("target was " + t.getMessage(), t);

            if (t instanceof RuntimeException) {
                RuntimeMBeanException rte = new RuntimeMBeanException((RuntimeException) t, t.getMessage());
                rte.initCause(t);
                throw rte;
            } else if (t instanceof Error) {
                RuntimeErrorException rte = new RuntimeErrorException((Error) t, t.getMessage());
                rte.initCause(t);
                throw rte;
            } else {
                throw new MBeanException(ex, ex.getMessage());
            }
        } catch (Exception ex) {
            // Covers a missing public constructor, instantiation or access failures and a wrong
            // argument count, all turned into ReflectionException.
            cat.error("create caught " + ex.getClass().getName() + ". moid=" + moid, ex);
            throw new ReflectionException(ex);
        }

        return instance;
    }

    /**
     * Returns the class of the first ancestor whose impl class loads, using the implRep mapping or
     * else the ancestor's own name. Iteration follows the order of the Set from the repository.
     * Returns null when there are no ancestors or none load. The cast is unchecked, so a loaded
     * class that is not a DefaultMo is not rejected here.
     */
    private Class<? extends DefaultMo> findAlternativeClass(MOID moid) {

        Class<? extends DefaultMo> result = null;

        Set<String> ancestors = rep.getAncestors(moid);
        Iterator<String> iter = ancestors.iterator();
        while (iter.hasNext()) {
            String classname = iter.next();

            String implClassname = implRep != null ? (String) implRep.get(classname) : null;
            if (implClassname == null) {
                implClassname = classname;
            }

            try {
                result = (Class<? extends DefaultMo>) Class.forName(implClassname);
                break;
            } catch (ClassNotFoundException e) {
                //Not loadable, try the next ancestor
            }

        }

        return result;
    }

    /**
     * Returns an instance of the given beanClass using our best guesses about the
     * params and sigs.
     *
     * @param moid
     * @param params
     * @param sigs
     * @param beanInfo
     * @param beanClass
     * @return Mo instance
     * @throws Exception
     */
    private Mo instansiateBean(MOID moid, Object[] params, Class[] sigs, MBeanInfo beanInfo, Class beanClass)
            throws Exception, InstantiationException, IllegalAccessException, InvocationTargetException {

        Constructor constr = null;

        // For a DynamicMBean with a public (MBeanInfo) constructor, that constructor wins and the
        // caller's params are replaced by beanInfo, which may be null. Otherwise the public no-arg
        // constructor is used and params must be null or empty.
        if (sigs == null) {

            //First, always look for DynamicMBean interface
            if (DynamicMBean.class.isAssignableFrom(beanClass)) {
                try {
                    constr = beanClass.getConstructor(new Class[]{MBeanInfo.class});
                    params = new Object[]{beanInfo};
                } catch (Exception ex) {
                    //No MBeanInfo constructor, fall back to the empty one
                }
            }
            if (constr == null) //Try the empty contructor
            {
                // getConstructor finds only public constructors. A class without a public no-arg
                // constructor throws NoSuchMethodException, which create turns into
                // ReflectionException.
                constr = beanClass.getConstructor((Class[]) null);
            }
        } else {
            constr = beanClass.getConstructor(sigs);
        }

        Mo instance = (Mo) constr.newInstance(params);

        //Log
        if (cat.isDebugEnabled()) {
            cat.debug("Created code based instance " + moid);
        }

        //If DynamicMBean, try to get the BeanInfo and
        //save it in our registry to avoid timeconsuming reflection afterwards.
        if (beanInfo == null) {
            // Registering the info the instance reports lets later lookups skip reflection. It
            // goes into the repository's default container.
            if (instance instanceof DynamicMBean) {
                beanInfo = ((DynamicMBean) instance).getMBeanInfo();
                if (beanInfo != null) {
                    rep.registerMBean(beanInfo);
                } else {
                    cat.warn("Mo " + moid + " returned null bean info");
                }
            }
        }

        //If sigs were given the constructor did not receive the MBeanInfo,
        //so set it explicitly
        if (sigs != null && beanInfo != null) {
            // With sigs the constructor never received beanInfo, so it is set afterwards, but only
            // on AbstractDynamicMBean subclasses.
            if (instance instanceof AbstractDynamicMBean) {
                ((AbstractDynamicMBean) instance).setMBeanInfo(beanInfo);
            }
        }

        return instance;
    }

    public String getEqid() {
        return eqid;
    }

    /**
     * Set the equipment id for which this factory should create
     * instances, and load the impl repository of that equipment
     *
     * @param eqid
     */
    public void setEqId(String eqid) {
        this.eqid = eqid;

        // A null id clears eqid and any impl repository loaded for an earlier id.
        if (this.eqid != null) {
            //Look up the impl repository for this equipment id
            ConfigManager confmgr = ConfigManager.Default.lookup();
            ConfigTypeManager typemgr = confmgr.getTypeManager("mbeanimpl");
            implRep = typemgr.getContainer(this.eqid, true);
        } else {
            implRep = null;
        }
    }
}
