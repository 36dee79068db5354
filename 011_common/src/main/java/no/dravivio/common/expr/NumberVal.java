package no.dravivio.common.expr;

import java.util.Map;

/**
 * A number constant: an Integer, a Long or a Double.
 */
public class NumberVal extends Value {

	private static final long serialVersionUID = -2519361398265014711L;

	private final Number value;

	public NumberVal(Number value) {
		this.value = value;
	}

	public Object evaluate(Map vars) {
		return value;
	}

	public void accept(ExpVisitor visitor) {
		visitor.visit(this);
	}

	public String toString() {
		return String.valueOf(value);
	}
}
