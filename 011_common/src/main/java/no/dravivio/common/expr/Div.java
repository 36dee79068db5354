/*
 * Divides the left sub-expression by the right. The left value's type picks Integer, Double or
 * Long arithmetic, and the right value must be a Number, which is converted to that type.
 */
package no.dravivio.common.expr;

import java.util.Map;

public class Div extends BinaryOp {
	public Div(Expression left, Expression right) {
		super(left, right);
	}

	public Object evaluate(Map vars) {
		Object result = null;
		
		Object lval = left.evaluate(vars);
		Object rval = right.evaluate(vars);
		
		// Integer and Long division truncate, so Integer 7 over Double 2.5 becomes 7 / 2 = 3.
		if (lval instanceof Integer) {
			result = new Integer(((Integer)lval).intValue() / ((Number)rval).intValue());
		} else if (lval instanceof Double) {
			result = new Double(((Double)lval).doubleValue() / ((Number)rval).doubleValue());
		} else if (lval instanceof Long) { 
			result = new Long(((Long)lval).longValue() / ((Number)rval).longValue());
		} else {
			// A non-numeric or null left value ends evaluation with IllegalArgumentException.
			throw new IllegalArgumentException("Cannot divide" + lval + " by " + rval);
		}
		
		return result;
	}

	public void accept(ExpVisitor visitor) {
		visitor.visit(this);
	}
}
