package no.dravivio.common.val;

/**
 * What a {@link ConstraintFactory} makes its constraint for, e.g. a managed resource.
 */
public interface ConstraintFactoryContext {
}
