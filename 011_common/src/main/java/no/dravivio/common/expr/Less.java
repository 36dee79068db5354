package no.dravivio.common.expr;

/**
 * True when the left operand is less than the right one.
 */
public class Less extends Relation {

	private static final long serialVersionUID = 39566934L;

	public Less(Expression left, Expression right) {
		super(left, right);
	}

	protected boolean holds(int cmp) {
		return cmp < 0;
	}

	public void accept(ExpVisitor visitor) {
		visitor.visit(this);
	}

	protected String getOperator() {
		return "<";
	}
}
