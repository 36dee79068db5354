package no.dravivio.common.val;

import java.util.Collection;

import no.dravivio.common.config.ContId;

/**
 * The constraints of a container (e.g. of an equipment type), by constraint id.
 */
public interface ConstraintRepository {

    /**
     * @return id of the container
     */
    public ContId getId();

    /**
     * @param constraintId a constraint id
     * @return a copy of the constraint, or one made by its factory; null when there is none
     */
    public AxxValueConstraint getConstraint(String constraintId);

    /**
     * @param id a constraint id
     * @return as {@link #getConstraint(String)}
     */
    public Object get(Object id);

    /**
     * @return the constraints
     */
    public Collection getConstraints();
}
