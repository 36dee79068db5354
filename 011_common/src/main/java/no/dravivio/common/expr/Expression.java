package no.dravivio.common.expr;

import java.util.Date;
import java.util.Map;

import no.dravivio.common.javacc.ParseException;
import no.dravivio.common.util.Duration;
import no.dravivio.common.val.AxxValue;

/**
 * A node of an expression tree, evaluated against a map of variable values. Expressions are
 * written like SQL conditions: <code>Severity &gt;= 3 AND (NE = 'x' OR Source = 'y')</code>.
 * <p>
 * Grammar (keywords in any case):
 * <pre>
 * or       := and ( (OR | ||) and )*
 * and      := not ( (AND | &amp;&amp;) not )*
 * not      := (NOT | !) not | relation
 * relation := sum ( (= | == | != | &lt;&gt; | &lt; | &lt;= | &gt; | &gt;=) sum | IN '(' sum ( ',' sum )* ')' )?
 * sum      := product ( (+ | -) product )*
 * product  := unary ( (* | /) unary )*
 * unary    := - unary | '(' or ')' | 'text' | "text" | number | TRUE | FALSE | name
 * </pre>
 * A number without a fraction is an Integer, or a Long when too big; with a fraction a Double. A
 * name starts with a letter or '_' and may hold letters, digits, '_', '.' and ':'. "x IN (a, b)"
 * is read as "x = a OR x = b".
 * </p>
 */
public abstract class Expression implements IWhere {

	private static final long serialVersionUID = -5061498741394214420L;

	/**
	 * Parses an expression.
	 *
	 * @param text the expression
	 * @return the root of the expression tree
	 * @throws ParseException if the text is no expression
	 */
	public static Expression create(String text) throws ParseException {
		return new ExpressionParser(text).parse();
	}

	/**
	 * @param vars values of the variables by name (may be null)
	 * @return the value of the expression
	 */
	public abstract Object evaluate(Map vars);

	/**
	 * @return the value of the expression without variables
	 */
	public Object evaluate() {
		return evaluate(null);
	}

	/**
	 * Evaluates the expression and converts the value to the type of another value, so the two
	 * can be compared: a number or text becomes a number of the same class, a Date, a Duration, a
	 * Boolean or a String; for an AxxValue sample, a copy of the sample holding the value.
	 *
	 * @param sample the value whose type is wanted
	 * @param vars values of the variables by name
	 * @return the converted value, or the value itself when it cannot be converted
	 */
	public Object evaluateConverted(Object sample, Map vars) {
		return convert(evaluate(vars), sample);
	}

	/**
	 * Hands this node to the visitor method of its class.
	 *
	 * @param visitor the visitor
	 */
	public abstract void accept(ExpVisitor visitor);

	/**
	 * @return the expression as text
	 */
	public String getStatement() {
		return toString();
	}

	/**
	 * Converts a value to the type of a sample value; see {@link #evaluateConverted(Object, Map)}.
	 */
	static Object convert(Object value, Object sample) {
		if (null == value || null == sample || sample.getClass().isInstance(value) && !(sample instanceof AxxValue)) {
			return value;
		}
		try {
			if (sample instanceof AxxValue) {
				if (value instanceof AxxValue) {
					return value;
				}
				Object inner = ((AxxValue) sample).getValue();
				AxxValue copy = (AxxValue) ((AxxValue) sample).clone();
				copy.setValue(null == inner ? value : convert(value, inner));
				return copy;
			}
			String text = String.valueOf(value).trim();
			Number num = value instanceof Number ? (Number) value : null;
			if (sample instanceof Integer) {
				return num != null ? Integer.valueOf(num.intValue()) : Integer.valueOf(text);
			} else if (sample instanceof Long) {
				return num != null ? Long.valueOf(num.longValue()) : Long.valueOf(text);
			} else if (sample instanceof Short) {
				return num != null ? Short.valueOf(num.shortValue()) : Short.valueOf(text);
			} else if (sample instanceof Byte) {
				return num != null ? Byte.valueOf(num.byteValue()) : Byte.valueOf(text);
			} else if (sample instanceof Double) {
				return num != null ? Double.valueOf(num.doubleValue()) : Double.valueOf(text);
			} else if (sample instanceof Float) {
				return num != null ? Float.valueOf(num.floatValue()) : Float.valueOf(text);
			} else if (sample instanceof Duration) {
				return new Duration(num != null ? num.longValue() : Long.parseLong(text));
			} else if (sample instanceof Date) {
				return new Date(num != null ? num.longValue() : Long.parseLong(text));
			} else if (sample instanceof Boolean) {
				return Boolean.valueOf(text);
			} else if (sample instanceof String) {
				return String.valueOf(value);
			}
		} catch (RuntimeException e) {
			// not convertible: compared as it is
		}
		return value;
	}

	/**
	 * @param e an operand
	 * @return the operand as written in an expression
	 */
	static String text(Expression e) {
		return e instanceof Variable ? ((Variable) e).getName() : String.valueOf(e);
	}

	/**
	 * @param value a value of an expression
	 * @return true for Boolean.TRUE and for the text "true" in any case
	 */
	static boolean isTrue(Object value) {
		return value instanceof Boolean ? ((Boolean) value).booleanValue() : "true".equalsIgnoreCase(String.valueOf(value));
	}
}
