package no.dravivio.common.expr;

/**
 * An expression node with two operands.
 */
public abstract class BinaryOp extends Expression {

	private static final long serialVersionUID = 3904637468170513417L;

	protected Expression left;
	protected Expression right;

	public BinaryOp(Expression left, Expression right) {
		this.left = left;
		this.right = right;
	}

	public Expression getLeft() {
		return left;
	}

	public Expression getRight() {
		return right;
	}

	/**
	 * @return the operator as written in an expression
	 */
	protected String getOperator() {
		if (this instanceof Add) {
			return "+";
		} else if (this instanceof Sub) {
			return "-";
		} else if (this instanceof Mul) {
			return "*";
		} else if (this instanceof Div) {
			return "/";
		}
		return "=";
	}

	/**
	 * @return the operation in parentheses, e.g. "(Severity >= 3)"
	 */
	public String toString() {
		return "(" + text(left) + " " + getOperator() + " " + text(right) + ")";
	}
}
