package no.dravivio.common.expr;

import java.util.Map;

/**
 * True when both operands are true; the right one is not evaluated when the left one is false.
 */
public class And extends BinaryOp {

	private static final long serialVersionUID = -1203557393651012944L;

	public And(Expression left, Expression right) {
		super(left, right);
	}

	public Object evaluate(Map vars) {
		return Boolean.valueOf(isTrue(left.evaluate(vars)) && isTrue(right.evaluate(vars)));
	}

	public void accept(ExpVisitor visitor) {
		visitor.visit(this);
	}

	protected String getOperator() {
		return "AND";
	}
}
