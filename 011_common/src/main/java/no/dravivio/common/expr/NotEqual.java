package no.dravivio.common.expr;

import java.util.Map;

/**
 * True when the operands differ, by the rules of {@link Equal}.
 */
public class NotEqual extends BinaryOp {

	private static final long serialVersionUID = 1620943512402934826L;

	public NotEqual(Expression left, Expression right) {
		super(left, right);
	}

	public Object evaluate(Map vars) {
		return Boolean.valueOf(!((Boolean) new Equal(left, right).evaluate(vars)).booleanValue());
	}

	public void accept(ExpVisitor visitor) {
		visitor.visit(this);
	}

	protected String getOperator() {
		return "!=";
	}
}
