package no.dravivio.common.val;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.Globals;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.as.ServiceProfile;
import no.dravivio.common.config.ConfigContainerImpl;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.config.ConfigTypeManager;
import no.dravivio.common.config.ContId;

import org.apache.log4j.Logger;

/**
 * Concrete implementation of the ConstraintRepository interface
 * This implementation loads constraints from XML definitions.
 */
public class ConstraintRepositoryImpl extends ConfigContainerImpl implements ConstraintRepository {

    /**
     * Default constraint repository, used when no repository could be looked up.
     */
    private static ConstraintRepositoryImpl defaultCon = null;

    /** Cached repositories based on given type. */
    private static Map<String, ConstraintRepository> cachedRepositories = new HashMap<String, ConstraintRepository>();

    /** Logger for the class. */
    private static Logger log = Logger.getLogger("common.val.ConstraintRepositoryImpl");

    /** ThreadLocal holding the current factory context. */
    private static ThreadLocal<ConstraintFactoryContext> currentContext = new ThreadLocal<ConstraintFactoryContext>();

    private static final String PROP_CR_DEFAULT = "ConstraintRepository.Default";

	private static final String CR_DEFAULT_NAME = "DEFAULT";

    /**
     * Initialisation method for setting the default repository.
     *
     * @param                    rep    instance to use as default.
     */
    public static void setDefaultRepository(ConstraintRepositoryImpl rep) {
        defaultCon = rep;
    }

    /**
     * method for returning the repository of the default container.
     * @return ConstraintRepository instance.
     */
    public static ConstraintRepository getInstance() {
		// Calls with no argument resolve the container name in the same way as a null type.
		return getInstance(resolveDefaultContainer());
    }

    /**
     * Method for resolving default repository container for the application default (runner)
     * @return                              default container from profile, or "DEFAULT" without a profile
     */
	private static String resolveDefaultContainer() {
        // The profile property comes first, then the profile name. Without a profile the name is
        // "DEFAULT".
        String default_rep = null;
        ServiceProfile sp = ApplicationRunner.getCurrentProfile();
        if (sp != null) default_rep = sp.getProperty(PROP_CR_DEFAULT);
        if (default_rep == null) default_rep = (sp == null ? CR_DEFAULT_NAME : sp.getName());
		return default_rep;
	}

    /**
     * Method for retreiving appropriate constraint repository
     * based on type of element id.
     */
	public static ConstraintRepository getInstance(ContId id) {
        // A null id falls back to the default container.
        if (id == null) return getInstance();
		return getInstance(id.toString());
	}

    /**
     * Method for retreiving appropriate constraint repository
     * based on type of element id.
     * Repositories are cached per type; falls back to the default repository if needed
     */
    public static synchronized ConstraintRepository getInstance(String neType) {
        // Cache lookups and the lazy creation of the default run under the class lock.
        if (neType == null) neType = resolveDefaultContainer();
        ConstraintRepository result = cachedRepositories.get(neType);
        // Only containers found through the ConfigManager are cached. A fallback to the default is
        // not cached, so a later call tries the lookup again.
        if (result == null) {
            ServiceLocator sl = ServiceLocator.getInstance();
            if (sl != null) {
                ConfigManager confmgr = (ConfigManager) sl.lookup("ConfigManager", false);
                if (confmgr != null) {
                    ConfigTypeManager typemgr = null;
                    try {
                        typemgr = confmgr.getTypeManager("constraints");
                    } catch (Throwable e) {
                       log.error("Getting type manager for " + neType, e);
                    }
                    // If getTypeManager failed, typemgr is null and this call throws. That is
                    // logged and leaves result null, so the default is used.
                    try {
                        result = (ConstraintRepository) typemgr.getContainer(neType, true);
                        cachedRepositories.put(neType, result);
                    } catch (Throwable e) {
                       log.error("Getting constr. container for " + neType, e);
                    }
                }
            }
        }

        // If result is still null use the default repository
        if (result == null) {
            log.warn("Used default constr. rep. for " + neType);
            if (defaultCon == null) {
                // A default created here is empty until constraints are added to it.
                defaultCon = new ConstraintRepositoryImpl();
            }
            result = defaultCon;
        }
    	return result;
    }

    /** Holds the factory context for this object at instance level. */
    private ConstraintFactoryContext factoryContext;

    /**
     * Constructor creating a new empty ConstraintRepository loading the ConstraintOverrideResolver.
     */
    public ConstraintRepositoryImpl() {
        super();
        // Includes read into this container are resolved through the override resolver.
        setEntityResolver(new ConstraintOverrideResolver());
    }

    /**
     * set the factory context.
     * @param factoryContext ConstraintFactoryContext for this repository instance
     */
    public void setFactoryContext(final ConstraintFactoryContext factoryContext) {
        this.factoryContext = factoryContext;
    }

    /**
     * get the factory context for this repository instance.
     * @return current factory context.
     */
    public ConstraintFactoryContext getFactoryContext() {
        return factoryContext;
    }

    /**
     * Get the constraint with the supplied id.
     * If the object found in the repository is a ConstraintFactory,
     * one instance of AxxConstraint will be returned, making use
     * of the current factory context.
     * If the object found is a AxxConstraint object, a clone will
     * be returned.
     * @param constraintId Id of the constraint.
     * @return AxxConstraint with the supplied id.
     * @see no.dravivio.common.config.ContId
     */
    public AxxValueConstraint getConstraint(final String constraintId) {
    	// Only the outermost call on a thread installs this repository's context. Nested calls,
    	// such as a factory looking up another constraint, see the outer context, and only the
    	// call that set the context clears it in finally.
    	boolean contextSet = false;
        try {
            if (currentContext.get() == null) {
                currentContext.set(factoryContext);
                contextSet = true;
            }

            AxxValueConstraint constraint = null;

            Object item = super.get(constraintId);

            if (item instanceof ConstraintFactory) {
                ConstraintFactory factory = (ConstraintFactory) item;

                ConstraintFactoryContext factoryContext = currentContext.get();
                if (factoryContext != null) {
                    constraint = createFactoryConstraint(factory, factoryContext);
                } else {
                    log.warn("Tried to execute constraint factory in container " + getId()
                            + " without factory context");
                }
            } else {
                // An absent id returns null. A stored object that is not a constraint throws
                // ClassCastException to the caller.
                constraint = (AxxValueConstraint) item;

                AxxValueConstraint clone = null;
                if (constraint != null) {
                    // Callers get a clone, so setting the container id on it leaves the stored
                    // constraint unchanged.
                    clone = (AxxValueConstraint) constraint.clone();
                    clone.setContainerId(new ContId(getId().getId()));
                    constraint = clone;
                }
            }
            if (constraint != null) {
                // The container id is also set on constraints built by a factory.
                constraint.setContainerId(new ContId(getId().getId()));
            }
            return constraint;
        } finally {
        	if (contextSet) {
        		currentContext.set(null);
        	}
        }
    }

    /**
     * Executes a ConstraintFactory and creates an AxxConstraint object.
     * @param  factory        ConstraintFactory to use for creating con
     * @param                    factoryContext    context of execution
     * @return the newly create AxxConstraint object.
     */
    private AxxValueConstraint createFactoryConstraint(final ConstraintFactory factory,
            final ConstraintFactoryContext factoryContext) {
        AxxValueConstraint constraint = factory.createConstraint(factoryContext);
        if (constraint != null) {
            // Factory results are marked dynamic to set them apart from stored, cloned
            // constraints.
            constraint.setDynamic(true);
        }
        return constraint;
    }

    /**
     * method for getting a constrain identified by id.
     * Result may be cloned instance.
     * @param id    id of the constraint needed
     * @return cloned instance of constraint requested
     */
    public Object get(final Object id) {
        // A key that is not a String throws ClassCastException.
        return getConstraint((String) id);
    }

    /**
     * Adds a new AxxValueConstraint to this repository.
     * @param con constraint to be added.
     */
    public void addConstraint(final AxxValueConstraint con) {
        // Constraints and factories are keyed by their constraint id.
        super.add(con.getConstraintId(), con);
    }

    /**
     * Adds a new ConstraintFactory to this repository.
     * @param factory factory to be added.
     */
    public void addConstraintFactory(final ConstraintFactory factory) {
        super.add(factory.getConstraintId(), factory);
    }

    /**
     * Returns all the constraints in the repository.
     * @return all the values in the repository.
     */
    public Collection getConstraints() {
        return values();
    }

    public void load(InputStream is) throws Exception {
        // This method always throws.
        throw new RuntimeException("deprecated");
    }

    /**
     * load all *.constraints.xml files found in the config root.
     *
     */
    public void loadDefault() {
        try {
            File f = new File(Globals.configRoot);
            String[] files = f.list();
            // f.list() returns null when the config root is not a directory. The loop then throws,
            // and the catch prints the stack trace.
            for (int i = 0; i < files.length; i++) {
                // Only names with this suffix match: "ne.constraints.xml" is included, but a file
                // named just "constraints.xml" is not.
                if (files[i].endsWith(".constraints.xml")) {
                    String path = f.getPath() + "/" + files[i];
                    InputStream in = new FileInputStream(path);
                    try {
                        load(in);
                    } finally {
                        in.close();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
