package no.dravivio.common.expr;

import java.util.Map;

/**
 * The constant TRUE or FALSE.
 */
public class BoolVal extends Value {

	private static final long serialVersionUID = 4668107516914744373L;

	private final Boolean value;

	public BoolVal(boolean value) {
		this.value = Boolean.valueOf(value);
	}

	public Object evaluate(Map vars) {
		return value;
	}

	public void accept(ExpVisitor visitor) {
		visitor.visit(this);
	}

	public String toString() {
		return value.booleanValue() ? "TRUE" : "FALSE";
	}
}
