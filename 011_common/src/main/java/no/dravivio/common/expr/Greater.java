package no.dravivio.common.expr;

/**
 * True when the left operand is greater than the right one.
 */
public class Greater extends Relation {

	private static final long serialVersionUID = 70932985L;

	public Greater(Expression left, Expression right) {
		super(left, right);
	}

	protected boolean holds(int cmp) {
		return cmp > 0;
	}

	public void accept(ExpVisitor visitor) {
		visitor.visit(this);
	}

	protected String getOperator() {
		return ">";
	}
}
