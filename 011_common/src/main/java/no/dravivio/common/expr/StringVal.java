package no.dravivio.common.expr;

import java.util.Map;

/**
 * A text constant, written in single or double quotes.
 */
public class StringVal extends Value {

	private static final long serialVersionUID = 8417358305426413090L;

	private final String value;

	public StringVal(String value) {
		this.value = value;
	}

	public Object evaluate(Map vars) {
		return value;
	}

	public void accept(ExpVisitor visitor) {
		visitor.visit(this);
	}

	/**
	 * @return the text in single quotes, a quote inside doubled
	 */
	public String toString() {
		return "'" + value.replace("'", "''") + "'";
	}
}
