package no.dravivio.common.expr;

import java.util.Map;

/**
 * True when either operand is true; the right one is not evaluated when the left one is true.
 */
public class Or extends BinaryOp {

	private static final long serialVersionUID = 6634370553404707851L;

	public Or(Expression left, Expression right) {
		super(left, right);
	}

	public Object evaluate(Map vars) {
		return Boolean.valueOf(isTrue(left.evaluate(vars)) || isTrue(right.evaluate(vars)));
	}

	public void accept(ExpVisitor visitor) {
		visitor.visit(this);
	}

	protected String getOperator() {
		return "OR";
	}
}
