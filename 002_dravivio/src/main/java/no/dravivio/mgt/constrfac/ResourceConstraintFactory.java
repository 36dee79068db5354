package no.dravivio.mgt.constrfac;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import no.dravivio.common.val.AxxValueConstraint;
import no.dravivio.common.val.ConstraintFactory;
import no.dravivio.common.val.ConstraintFactoryContext;
import no.dravivio.common.val.ConstraintRepository;
import no.dravivio.mgt.ManagedResource;

/**
 * A constraint factory (a "factory" of a constraints configuration) whose values come from a
 * managed resource, e.g. the instances of a class on an equipment. The context the constraint is
 * made in must be the resource. With a time to live, a constraint made for a resource is reused
 * for that many seconds.
 */
public abstract class ResourceConstraintFactory implements ConstraintFactory {
    private String constraintId;
    private int timeToLive = 0;
    private final Map parameters = new HashMap();
    private final Map cache = new WeakHashMap();

    /**
     * Makes the constraint for a resource.
     *
     * @param resource   the resource the values come from
     * @param repository the constraint repository of the resource
     */
    public abstract AxxValueConstraint createConstraint(ManagedResource resource, ConstraintRepository repository);

    public AxxValueConstraint createConstraint(ConstraintFactoryContext context) {
        if (!(context instanceof ManagedResource)) {
            throw new IllegalArgumentException("Constraint " + constraintId + " needs a managed resource as context");
        }
        ManagedResource resource = (ManagedResource) context;
        if (timeToLive > 0) {
            synchronized (cache) {
                Object[] cached = (Object[]) cache.get(resource);
                if (cached != null && ((Long) cached[0]).longValue() > System.currentTimeMillis()) {
                    return (AxxValueConstraint) ((AxxValueConstraint) cached[1]).clone();
                }
            }
        }
        AxxValueConstraint result = createConstraint(resource, resource.getConstraintRepository());
        if (timeToLive > 0 && result != null) {
            synchronized (cache) {
                long expiry = System.currentTimeMillis() + timeToLive * 1000L;
                cache.put(resource, new Object[] {Long.valueOf(expiry), result.clone()});
            }
        }
        return result;
    }

    public String getConstraintId() {
        return constraintId;
    }

    public void setConstraintId(String constraintId) {
        this.constraintId = constraintId;
    }

    /**
     * @param seconds how long a constraint made is reused; 0 to make it anew each time
     */
    public void setTimeToLive(int seconds) {
        this.timeToLive = seconds;
    }

    public void addParameterValue(String name, String value) {
        parameters.put(name, value);
    }

    /**
     * @return the parameter's value given in the configuration, or null
     */
    public String getParameterValue(String name) {
        return (String) parameters.get(name);
    }
}
