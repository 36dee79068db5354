package no.dravivio.common.expr;

/**
 * True when the left operand is greater than or equal to the right one.
 */
public class GreaterEqual extends Relation {

	private static final long serialVersionUID = 73813220L;

	public GreaterEqual(Expression left, Expression right) {
		super(left, right);
	}

	protected boolean holds(int cmp) {
		return cmp >= 0;
	}

	public void accept(ExpVisitor visitor) {
		visitor.visit(this);
	}

	protected String getOperator() {
		return ">=";
	}
}
