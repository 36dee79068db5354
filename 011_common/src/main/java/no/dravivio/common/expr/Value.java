package no.dravivio.common.expr;

/**
 * A leaf of an expression tree: a constant or a variable.
 */
public abstract class Value extends Expression {

	private static final long serialVersionUID = -2790573170652937101L;
}
