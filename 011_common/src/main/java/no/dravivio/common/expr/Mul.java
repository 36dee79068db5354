/*
 * Multiplies two sub-expressions. The left value's type picks Integer, Double or Long arithmetic,
 * and the right value must be a Number converted to that type.
 */
package no.dravivio.common.expr;

import java.util.Map;

public class Mul extends BinaryOp {
	public Mul(Expression left, Expression right) {
		super(left, right);
	}
	
	public Object evaluate(Map vars) {
		Object result = null;
		
		Object lval = left.evaluate(vars);
		Object rval = right.evaluate(vars);
		
		// The right side is narrowed to match the left, so Integer 4 times Double 2.5 gives
		// Integer 4 * 2 = 8.
		if (lval instanceof Integer) {
			result = new Integer(((Integer)lval).intValue() * ((Number)rval).intValue());
		} else if (lval instanceof Double) {
			result = new Double(((Double)lval).doubleValue() * ((Number)rval).doubleValue());
		} else if (lval instanceof Long) { 
			result = new Long(((Long)lval).longValue() * ((Number)rval).longValue());
		} else {
			// A non-numeric or null left value ends evaluation with IllegalArgumentException.
			throw new IllegalArgumentException("Cannot multiply " + lval + " with " + rval);
		}
		
		return result;
	}

	public void accept(ExpVisitor visitor) {
		visitor.visit(this);
	}
}
