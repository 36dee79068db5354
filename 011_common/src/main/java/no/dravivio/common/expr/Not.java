package no.dravivio.common.expr;

import java.util.Map;

/**
 * True when its operand is not true.
 */
public class Not extends Expression {

	private static final long serialVersionUID = -4514640563209312930L;

	private final Expression operand;

	public Not(Expression operand) {
		this.operand = operand;
	}

	public Expression getOperand() {
		return operand;
	}

	public Object evaluate(Map vars) {
		return Boolean.valueOf(!isTrue(operand.evaluate(vars)));
	}

	public void accept(ExpVisitor visitor) {
		visitor.visit(this);
	}

	public String toString() {
		return "NOT " + text(operand);
	}
}
